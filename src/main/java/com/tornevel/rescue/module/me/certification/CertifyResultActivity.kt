/*
 * Shows the outcome of identity certification, picking the image, texts and retry button from one
 * boolean extra stored under KEY. On success the retry button is hidden. On failure it is shown,
 * and a tap on it opens TakePhotosActivity and closes this screen.
 */
package com.tornevel.rescue.module.me.certification

import android.os.Bundle
import android.view.View

import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity

import kotlinx.android.synthetic.main.activity_certify_result.*

import org.jetbrains.anko.startActivity

class CertifyResultActivity : BaseActivity() {
    companion object {
        /**
         * DetectionFaceActivity passes the outcome under this extra name, with true or false.
         */
        const val KEY = "success"
    }

    /**
     * Read once, on first access. A missing extra counts as failure, so the retry branch is shown.
     */
    private val success by lazy { intent.getBooleanExtra(KEY, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certify_result)
        backIv.setOnClickListener { finish() }
        if (success) {
            contentIv.setImageResource(R.drawable.certify_result_success)
            statusTv.text = "认证提交成功！"
            tipTv.text = "将在1个工作日内反馈认证结果"
            readyBtn.visibility = View.GONE
        } else {
            contentIv.setImageResource(R.drawable.certify_result_failed)
            statusTv.text = "很遗憾，认证未成功"
            tipTv.text = "提交信息可能有误，核实后可重新申请"
            readyBtn.visibility = View.VISIBLE
            readyBtn.setOnClickListener {
                startActivity<TakePhotosActivity>()
                // Finishing here keeps the failed result screen off the back stack once the retry
                // flow starts.
                finish()
            }
        }
    }

}
