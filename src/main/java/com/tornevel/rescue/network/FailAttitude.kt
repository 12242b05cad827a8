/*
 * Ways successOr handles a failed result other than a 401.
 */
package com.tornevel.rescue.network

enum class FailAttitude {
    LOG,
    TOAST,
    IGNORE,
    NULL
}
