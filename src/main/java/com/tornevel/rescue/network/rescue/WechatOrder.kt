/*
 * Models an order record paired with the payment-request fields (app and partner ids, prepay id,
 * nonce, timestamp, signature) that come with it.
 */
package com.tornevel.rescue.network.rescue

data class WechatOrder(
    val order: Order,
    val orderInfo: OrderInfo
) {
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

    data class OrderInfo(
        val appId: String,
        val nonceStr: String,
        val package_: String,
        val partnerId: String,
        val paySign: String,
        val prepayId: String,
        val timeStamp: String
    )
}
