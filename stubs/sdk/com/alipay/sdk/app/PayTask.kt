// Stand-in for Alipay's com.alipay.sdk.app.PayTask. No payment can be made here: payV2 answers
// unpaid (resultStatus "6001", as when the user leaves the payment), unless a test's own call to
// answerPaidForTest(true) has set it to answer paid (resultStatus "9000").
package com.alipay.sdk.app

import android.app.Activity

/**
 * payV2 ignores isShowPayLoading. The Alipay class shows a loading view when it is true.
 */
class PayTask(private val activity: Activity) {

    companion object {
        @Volatile
        private var answerPaid = false

        /** For tests only: makes every later payV2 answer paid (true) or unpaid (false). */
        @JvmStatic
        fun answerPaidForTest(paid: Boolean) {
            answerPaid = paid
        }
    }

    /** Answers the payment of [orderInfo]: resultStatus, memo and result (the order string paid, or ""). */
    fun payV2(orderInfo: String?, isShowPayLoading: Boolean): Map<String, String> =
        if (answerPaid) {
            mapOf("resultStatus" to "9000", "memo" to "", "result" to orderInfo.orEmpty())
        } else {
            mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "")
        }
}
