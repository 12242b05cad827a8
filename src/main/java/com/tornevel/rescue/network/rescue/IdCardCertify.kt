/*
 * Holds a nullable boolean result from a certification response.
 */
package com.tornevel.rescue.network.rescue

data class IdCardCertify(
    val result: Boolean?
)
