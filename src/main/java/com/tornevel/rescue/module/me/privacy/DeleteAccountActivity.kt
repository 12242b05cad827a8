/*
 * Shows an account-deletion screen. The back icon closes it, and the delete button opens a confirm
 * dialog whose positive action calls deleteAccount. That method launches a coroutine through
 * launchUI and awaits the server's deleteAccount call. On success it signs the user out through
 * App.signout; on failure it throws, which skips that final sign-out.
 */
package com.tornevel.rescue.module.me.privacy

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import kotlinx.coroutines.Job
import timber.log.Timber

class DeleteAccountActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)

        initView()
    }

    private fun initView() {
        val backIv = findViewById<ImageView>(R.id.backIv)
        backIv.singleClick {
            finish()
        }

        val deleteBtn = findViewById<Button>(R.id.deleteBtn)
        deleteBtn.singleClick {
            showConfirmDialog()
        }
    }

    private fun showConfirmDialog() {
        MaterialDialog.Builder(this)
            .content("确定要注销账号吗？")
            .negativeText("取消")
            .positiveText("确认")
            .onPositive { _, _ ->
                deleteAccount()
            }.build().show()
    }

    private fun deleteAccount(): Job = launchUI(true) {
        val result = RescueService.deleteAccount().await()
        val attitude = FailAttitude.TOAST
        if (result.success) {
            result.data
        } else {
            // A failed request aborts here, so the user is only signed out after a successful deletion
            if (result.unauthorized) {
                // An unauthorized response also signs the user out before throwing, so in that
                // case the session is cleared even though the deletion failed.
                App.signout()
                throw Exception(result.message)
            }
            when (attitude) {
                FailAttitude.LOG -> {
                    Timber.i(result.message)
                    throw Exception(result.message)
                }
                FailAttitude.TOAST -> {
                    // With attitude fixed to TOAST, a failure shows the message to the user and
                    // then throws, which stops the body before App.signout.
                    App.toast(result.message)
                    throw Exception(result.message)
                }
                FailAttitude.IGNORE -> Unit::class.java.newInstance()
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }
        App.signout()
    }

}
