/*
 * Lets the user view and edit their stored profile. refresh copies the user held by UserStore into
 * the views, and save sends the edited fields to RescueService, then stores the reply. Changing
 * the avatar is a chain across methods: modifyAvatar opens ImagePicker and waits on
 * pickImageCompletable, onActivityResult passes the picked file to the cropper and then completes
 * that deferred with the cropped Uri or null, and the result is uploaded and stored. The gender
 * and birthday choices only change their labels until save reads them back.
 */
package com.tornevel.rescue.module.me

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.esafirm.imagepicker.features.ImagePicker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.getStatement
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.module.me.certification.TakePhotosActivity
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.rescue.UserInfo
import com.tornevel.rescue.network.successOr
import com.tornevel.rescue.store.UserStore
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

import org.jetbrains.anko.startActivity

import timber.log.Timber

class ModifyInfoActivity : BaseActivity() {
    // Completed from onActivityResult with the cropped image, or null when picking or cropping
    // fails or is cancelled
    var pickImageCompletable: CompletableDeferred<Uri?>? = null
    /**
     * One lazily built picker is reused by every birthday dialog, so it reopens on the last chosen
     * date; maxDate set to the creation time keeps future dates out.
     */
    private val birthdayPicker by lazy {
        DatePicker(this).apply {
            maxDate = System.currentTimeMillis()
        }
    }

    /* [ lifecycle ] ----------------------------------------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_modify_info)
        initView()
    }

    /**
     * A picker result starts the cropper and returns without completing the deferred, so
     * modifyAvatar keeps waiting until the crop result arrives. A crop result completes it with
     * the cropped Uri only on RESULT_OK, and any other result ends the wait with null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val image = ImagePicker.getFirstImageOrNull(data)
            val path = image.path
            CropImage
                .activity(Uri.fromFile(File(path)))
                .setAspectRatio(1, 1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .start(this)
            return
        }
        if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                pickImageCompletable?.complete(result.uri)
            } else {
                pickImageCompletable?.complete(null)
            }
        } else {
            pickImageCompletable?.complete(null)
        }
    }

    /**
     * Runs after onCreate and again on return from the picker, the cropper or TakePhotosActivity.
     * Each run reloads the stored user, so unsaved edits in the fields are replaced by the stored
     * values.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    /* [ initView ] -----------------------------------------------------------------------------*/
    private fun initView() = launchUI {
        refresh()
        findViewById<ImageView>(R.id.backIv).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.saveIv).setOnClickListener { save() }
        findViewById<CircleImageView>(R.id.avatarIv).setOnClickListener { modifyAvatar() }
        findViewById<TextView>(R.id.genderTv).setOnClickListener { modifyGender() }
        findViewById<TextView>(R.id.birthdayTv).setOnClickListener { modifyBirthday() }
        findViewById<TextView>(R.id.certificationTv).setOnClickListener {
            startActivity<TakePhotosActivity>()
        }
        findViewById<Button>(R.id.signoutBtn).setOnClickListener { confirmSignout() }
    }

    /* [ action ] -------------------------------------------------------------------------------*/
    private fun refresh() {
        // Each call reads the user from UserStore, not from the server.
        val userInfo = UserStore.loadUserInfo()
        findViewById<EditText>(R.id.userNameEt).setText(userInfo.nickName)
        findViewById<TextView>(R.id.genderTv).setText(userInfo.gender2Statement())
        findViewById<TextView>(R.id.birthdayTv).setText(userInfo.birthday)
        findViewById<TextView>(R.id.certificationTv).setText(userInfo.realName)
        findViewById<TextView>(R.id.mobileTv).setText(userInfo.mobile)
        // An empty idCard means the user is not certified. Only then can gender and birthday be
        // changed; otherwise both labels are disabled. Either branch replaces the realName text
        // set above with a status label.
        if (userInfo.idCard.isEmpty()) {
            findViewById<TextView>(R.id.certificationTv).setText("未认证")
            findViewById<TextView>(R.id.genderTv).setEnabled(true)
            findViewById<TextView>(R.id.birthdayTv).setEnabled(true)
        } else {
            findViewById<TextView>(R.id.certificationTv).setText("已认证")
            findViewById<TextView>(R.id.genderTv).setEnabled(false)
            findViewById<TextView>(R.id.birthdayTv).setEnabled(false)
        }

        // With an empty avatar URL the image view keeps whatever the layout shows.
        if (userInfo.avatar.isNotEmpty())
            findViewById<CircleImageView>(R.id.avatarIv).loadUrl(userInfo.avatar)
    }

    private fun save() = launchUI {
        val userInfo = UserStore.loadUserInfo()
        // Only nickname, gender and birthday come from the form. realName, avatar, idCard and
        // mobile are resent from the store, and the gender label text is turned back into a value
        // by statement2Gender.
        val ret = RescueService.modifyUserinfo(
            realName = userInfo.realName,
            nickName = findViewById<EditText>(R.id.userNameEt).text.toString(),
            gender = userInfo.statement2Gender(findViewById<TextView>(R.id.genderTv).text.toString()),
            birthday = findViewById<TextView>(R.id.birthdayTv).text.toString(),
            avatar = userInfo.avatar,
            idCard = userInfo.idCard,
            mobile = userInfo.mobile
        )
            .await().successOr(FailAttitude.TOAST)
        // The stored user is replaced with the server's reply only after the request succeeds; on
        // failure successOr stops the coroutine first.
        UserStore.saveUserInfo(ret)
        // Reached only when the request succeeded.
        App.toast("保存成功")
    }

    private fun modifyAvatar() = launchUI {
        ImagePicker.create(this@ModifyInfoActivity).theme(R.style.ThirdTheme).showCamera(true)
            .single().start()
        // The deferred must be assigned before the picker's result is delivered. Otherwise
        // onActivityResult completes the old or null deferred, and the await below keeps waiting.
        pickImageCompletable = CompletableDeferred()
        // Suspends until onActivityResult completes the deferred.
        val uri = pickImageCompletable?.await()
        if (uri == null) {
            Timber.i("获取图片失败")
            return@launchUI
        }
        // As in save, a failed upload stops the coroutine here, and the stored avatar stays as it
        // was.
        val upload =
            RescueService.uploadAvatar(File(uri.path)).await().successOr(FailAttitude.TOAST)
        // Only the avatar field changes locally; save later sends this URL to the server with the
        // other fields.
        val userInfo = UserStore.loadUserInfo().apply { avatar = upload.url }
        UserStore.saveUserInfo(userInfo)
        refresh()
    }

    /**
     * A new sheet is built on each tap. Picking an option only rewrites the label, and cancel
     * leaves it unchanged.
     */
    private fun modifyGender() = launchUI {
        val dialog = BottomSheetDialog(this@ModifyInfoActivity)
        val view =
            LayoutInflater.from(this@ModifyInfoActivity).inflate(R.layout.sheet_choose_gender, null, false)
        view.findViewById<LinearLayout>(R.id.manGroup).setOnClickListener {
            dialog.dismiss()
            findViewById<TextView>(R.id.genderTv).setText("男")
        }
        view.findViewById<LinearLayout>(R.id.womanGroup).setOnClickListener {
            dialog.dismiss()
            findViewById<TextView>(R.id.genderTv).setText("女")
        }

        view.findViewById<LinearLayout>(R.id.cancelGroup).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(view)
        dialog.show()
    }

    private fun modifyBirthday() = launchUI {
        // Only the positive button writes the picker's date to the label; the negative button
        // leaves the current text.
        MaterialDialog
            .Builder(this@ModifyInfoActivity)
            .customView(birthdayPicker, false)
            .positiveText("确定")
            .negativeText("取消")
            .onPositive { dialog, which ->
                findViewById<TextView>(R.id.birthdayTv).setText(birthdayPicker.getStatement())
            }
            .build().show()
    }

    /**
     * Sign-out runs only after the user confirms in this dialog.
     */
    private fun confirmSignout() {
        MaterialDialog
            .Builder(this)
            .content("确定要退出登录吗？")
            .negativeText("取消")
            .positiveText("确认")
            .onPositive { dialog, which -> App.signout() }
            .build()
            .show()
    }
}
