/*
 * Pairs an order record, holding amount, state, product, user and timestamps, with a separate
 * orderInfo string.
 */
package com.tornevel.rescue.network.rescue

data class AlipayOrder(
    val order: Order,
    val orderInfo: String
){
    data class Order(
        val createTime: String,
        val orderId: Long,
        val payType: String,
        val productId: Long,
        val state: Int,
        val totalAmount: Double,
        val updateTime: String,
        val userId: String
    )
}
