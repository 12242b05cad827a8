/*
 * A product record with name, price, year and a String productId.
 */
package com.tornevel.rescue.network.rescue

data class EcallProduct(
    val createTime: String,
    val updateTime: String,
    val name: String,
    val price: Double,
    val productId: String,
    val year: Int
)
