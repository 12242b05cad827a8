/*
 * Subclasses the push SDK's service unchanged, giving the app its own service class.
 */
package com.tornevel.rescue.service.push

class PushService : com.igexin.sdk.PushService()
