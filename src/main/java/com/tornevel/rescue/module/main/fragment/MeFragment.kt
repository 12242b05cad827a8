/*
 * Backs the "me" profile screen: each row of the inflated layout opens another screen, the header
 * shows the user data held in UserStore, and one row binds or unbinds WeChat. On every resume it
 * reloads the rescue record for the default vehicle and redraws the header. The bind and unbind
 * coroutines first change the server, then write the new user data to UserStore, then call
 * refresh, so the header always reads from UserStore. The "my rescue" row reads the rescueInfo
 * that the latest resume fetched. The hosting screen pushes the counters through setMung and
 * setMessageCount, which need the view to exist.
 */
package com.tornevel.rescue.module.main.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseFragment
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.loadAvatar
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.device.DevicesActivity
import com.tornevel.rescue.module.louie.video.local.LocalVideosActivity
import com.tornevel.rescue.module.me.AboutUsActivity
import com.tornevel.rescue.module.me.ContactUsActivity
import com.tornevel.rescue.module.me.MessagesActivity
import com.tornevel.rescue.module.me.ModifyInfoActivity
import com.tornevel.rescue.module.me.ResetPasswordActivity
import com.tornevel.rescue.module.me.privacy.PrivacySettingActivity
import com.tornevel.rescue.module.rescue.RescueHistoryActivity
import com.tornevel.rescue.module.rescue.RescueInfoActivity
import com.tornevel.rescue.module.rescue.dto.RescueInfo
import com.tornevel.rescue.module.vehicle.VehicleActivity
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.ui.WebViewActivity
import com.tornevel.rescue.wxapi.WxInfo

import kotlinx.android.synthetic.main.fragment_me.view.*
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

import org.jetbrains.anko.startActivity

class MeFragment : BaseFragment() {

    /**
     * Null when there is no default vehicle, when the request failed, or while the request started
     * on resume is still pending; gotoRescue treats null like an illegal record.
     */
    private var rescueInfo: RescueInfo? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //修改密码
        requireView().modifyPasswordTv.singleClick {
            context?.startActivity<ResetPasswordActivity>()
        }

        //联系我们
        requireView().contactUsTv.singleClick {
            context?.startActivity<ContactUsActivity>()
        }

        //用户协议
        requireView().agreementTv.singleClick {
            WebViewActivity.startAgreement(requireContext())
        }

        //隐私政策
        requireView().privacyTv.singleClick {
            context?.startActivity<PrivacySettingActivity>()
        }

        //关于我们
        requireView().aboutUsTv.singleClick {
            context?.startActivity<AboutUsActivity>()
        }


        //车辆管理
        requireView().vehicleGroup.singleClick {
            context?.startActivity<VehicleActivity>()
        }

        //设备管理
        requireView().deviceGroup.singleClick {
            context?.startActivity<DevicesActivity>()
        }

        //我的救援
        requireView().rescueGroup.singleClick {
            gotoRescue()
        }

        //个人信息
        requireView().userView.singleClick {
            context?.startActivity<ModifyInfoActivity>()
        }

        //消息入口
        requireView().msgIv.singleClick {
            context?.startActivity<MessagesActivity>()
        }

        // 视频相册入口
        if (UserStore.loadSupportVideo()) {
            requireView().albumGroup.visibility = View.VISIBLE
            requireView().albumGroup.singleClick {
                context?.startActivity<LocalVideosActivity>()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // getRescueInfo only launches its coroutine and returns, so refresh runs at once without
        // waiting for the rescue request.
        getRescueInfo()
        refresh()
    }

    private fun refresh() {
        val userInfo = UserStore.loadUserInfo()
        requireView().avatarIv.loadAvatar(userInfo.avatar)
        requireView().nameTv.text = userInfo.nickName
        // The same row does different things depending on unionId, and setOnClickListener replaces
        // the earlier listener, so each refresh switches it between binding and unbinding.
        if (userInfo.unionId.isNullOrEmpty()) {
            requireView().bindWxStatusTv.text = "未绑定"
            requireView().bindWxTv.setOnClickListener {
                toBindWx()
            }
        } else {
            requireView().bindWxStatusTv.text = "已绑定"
            requireView().bindWxTv.setOnClickListener {
                confirmUnbindWx()
            }
        }

        // An empty idCard counts as not certified; the background and the label are switched
        // together so they always agree.
        if (userInfo.idCard.isEmpty()) {
            requireView().certifyTitleTv.setBackgroundResource(R.drawable.shape_me_certify_no_bg)
            requireView().certifyTitleTv.text = "未认证"
        } else {
            requireView().certifyTitleTv.setBackgroundResource(R.drawable.shape_me_certify_yes_bg)
            requireView().certifyTitleTv.text = "已认证"
        }
    }

    /**
     * Runs on each resume, so the cached rescueInfo follows the current default vehicle. Without a
     * default vehicle it toasts and clears the earlier rescueInfo.
     */
    private fun getRescueInfo() = launchUI {
        val defaultVehicle = UserStore.loadBinding().defaultVehicle
        if (defaultVehicle == null) {
            App.toast("车辆竟然为空？")
            rescueInfo = null
            return@launchUI
        }
        val result = RescueService.getRescueInfo(defaultVehicle.vehicleId).await()
        // A failed request also clears the field, so a record from an earlier vehicle is not kept.
        rescueInfo = if (result.success) {
            result.data
        } else {
            null
        }
    }

    private fun toBindWx(): Job = launchUI {
        // The coroutine waits here until App.wechatLogin completes the deferred; completing it
        // with null counts as a failed login.
        val deferred = CompletableDeferred<WxInfo?>()
        App.wechatLogin(deferred)
        val wxInfo = deferred.await()
        if (wxInfo == null) {
            App.toast("微信登录失败")
            return@launchUI
        } else {
            val result = RescueService.bindWechat(wxInfo.unionId, wxInfo.nickName, wxInfo.avatar).await()
            // An unauthorized result signs the user out, and any other failure shows the server
            // message; both throw, so the local user data is not changed.
            if (!result.success) {
                if (result.unauthorized) {
                    App.signout()
                    throw Exception(result.message)
                }
                App.toast(result.message)
                throw Exception(result.message)
            }
        }
        // The WeChat nickname and avatar replace the local ones, so refresh shows them without
        // fetching the profile again.
        val userInfo = UserStore.loadUserInfo()
        userInfo.unionId = wxInfo.unionId
        userInfo.nickName = wxInfo.nickName
        userInfo.avatar = wxInfo.avatar
        UserStore.saveUserInfo(userInfo)
        refresh()
    }

    private fun toUnBindWx(): Job = launchUI {
        val userInfo = UserStore.loadUserInfo()
        // With no stored unionId there is nothing to unbind, so no request is sent.
        val unionId = userInfo.unionId ?: return@launchUI
        val result = RescueService.unBindWechat(unionId).await()
        if (!result.success) {
            if (result.unauthorized) {
                App.signout()
                throw Exception(result.message)
            }
            App.toast(result.message)
            throw Exception(result.message)
        }
        App.toast("解绑成功")
        // Only unionId is cleared; the nickname and avatar taken from WeChat stay.
        userInfo.unionId = null
        UserStore.saveUserInfo(userInfo)
        refresh()
    }

    private fun confirmUnbindWx() {
        context?.let {
            // The unbind request is sent only after the positive button is pressed; cancelling
            // leaves the binding as it is.
            MaterialDialog.Builder(it)
                .title("确定要解绑微信吗？")
                .positiveText("确定")
                .negativeText("取消")
                .onPositive { _, _ ->
                    toUnBindWx()

                }
                .build()
                .show()

        }
    }

    private fun gotoRescue() {
        // A record with illegal = true, or no record at all, opens RescueInfoActivity; a record
        // with illegal = false opens RescueHistoryActivity.
        rescueInfo?.let {
            if (it.illegal) {
                context?.startActivity<RescueInfoActivity>()
            } else {
                context?.startActivity<RescueHistoryActivity>()
            }
        } ?: context?.startActivity<RescueInfoActivity>()
    }

    /**
     * Called from outside the fragment; requireView throws if the view is not created yet or has
     * already been destroyed.
     */
    fun setMung(mung: Int) {
        requireView().mungTv.text = mung.toString()
    }

    fun setMessageCount(msgCount: Int) {
        // Only a count of exactly 0 shows the empty icon; any other value, negative numbers
        // included, shows the icon with messages.
        requireView().msgIv.setImageResource(if (msgCount == 0) {
            R.drawable.icon_message_empty
        } else {
            R.drawable.icon_message_contain
        })
    }
}
