/*
 * Runs a device settings screen through NVTKitModel. On creation it wires the click handlers and
 * shows both switches as off. It then queries the device status and the firmware version on IO
 * coroutines and posts the results to the views on the UI. The audio and watermark flags are the
 * shared state: each toggle flips its flag, redraws the icons and sends the new value to the
 * device, wrapped between mode changes. Format, factory reset and Wi-Fi changes go through
 * dialogs. Settings are saved when the screen is destroyed.
 */
package com.tornevel.rescue.module.louie

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.ntk.nvtkit.NVTKitModel
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.asyncIO
import com.tornevel.rescue.base.launchIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.asBoolean
import com.tornevel.rescue.extension.singleClick
import kotlinx.coroutines.Job

class LouieSettingActivity : BaseLouieActivity() {

    /**
     * Local copy of the device value, false until the status query returns, which matches the off
     * icon set in initView.
     */
    private var audio = false
    private var watermark = false
    /**
     * The mode set before the status query and restored after every toggle write.
     */
    private val defaultMode = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_louie_setting)
        initView()
    }

    override fun onDestroy() {
        // The save is launched before super.onDestroy and is not awaited.
        launchIO {
            NVTKitModel.devSaveAllSettings()
        }
        super.onDestroy()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backIv).singleClick { finish() }
        findViewById<ImageView>(R.id.wifiSsidIv).singleClick { showWifiSsidDialog() }
        findViewById<ImageView>(R.id.wifiPwdIv).singleClick { showWifiPwdDialog() }
        findViewById<ImageView>(R.id.audioIv).singleClick { switchAudio() }
        findViewById<ImageView>(R.id.watermarkIv).singleClick {
            switchWatermark()
        }
        findViewById<RelativeLayout>(R.id.deviceCleanGroup).singleClick {
            confirmCleanDevice()
        }
        findViewById<RelativeLayout>(R.id.deviceResetGroup).singleClick {
            confirmResetDevice()
        }
        // Both icons start off, and they change only once the status query's UI update runs
        // refresh.
        findViewById<ImageView>(R.id.audioIv).setImageResource(R.drawable.louie_switch_off)
        findViewById<ImageView>(R.id.watermarkIv).setImageResource(R.drawable.louie_switch_off)
        queryDeviceStatus()
    }

    private fun queryDeviceStatus() {
        launchIO {
            // The mode is changed before the status read, and both calls run in order inside one
            // coroutine.
            NVTKitModel.changeMode(defaultMode)
            val map = NVTKitModel.qryDeviceStatus()
            val audioStatus = map["2007"]
            val watermarkStatus = map["2008"]
            // If asBoolean yields null, the flag falls back to false, so a missing or unparsable
            // entry shows as off.
            audio = audioStatus.toString().asBoolean() ?: false
            watermark = watermarkStatus.toString().asBoolean() ?: false
            // The icons are views, so they are redrawn on the main thread, like the version label.
            launchUI { refresh() }
        }
        // The version query runs in its own coroutine, so its label and the switch icons can
        // update in either order.
        launchIO {
            val version = NVTKitModel.qryFWVersion()
            launchUI {
                findViewById<TextView>(R.id.versionTv).text = version
            }
        }
    }

    private fun refresh() {
        // refresh only reads the flags, so callers must change them first.
        findViewById<ImageView>(R.id.audioIv).setImageResource(if (audio) R.drawable.louie_switch_on else R.drawable.louie_switch_off)
        findViewById<ImageView>(R.id.watermarkIv).setImageResource(if (watermark) R.drawable.louie_switch_on else R.drawable.louie_switch_off)
    }

    private fun switchAudio() {
        // The icon changes at once, before the device call, and the call's result is not read.
        audio = !audio
        refresh()
        launchIO {
            // The device is put in mode 1 for the write, then returned to defaultMode, in sequence
            // within one coroutine.
            NVTKitModel.changeMode(1)
            NVTKitModel.setMovieAudio(audio)
            NVTKitModel.changeMode(defaultMode)
        }
    }

    private fun switchWatermark() {
        watermark = !watermark
        refresh()
        launchIO {
            NVTKitModel.changeMode(1)
            NVTKitModel.setMovieDTOSD(watermark)
            NVTKitModel.changeMode(defaultMode)
        }
    }

    private fun confirmCleanDevice() {
        MaterialDialog.Builder(this)
                .content("确定要格式化设备吗？")
                .positiveText("确定")
                .negativeText("取消")
                .onPositive { dialog, which ->
                    launchIO {
                        // The caches are cleared and the toast is shown only when devFormatStorage
                        // returns non-null.
                        NVTKitModel.devFormatStorage("1")?.let {
                            // The erased files leave the album's cached lists too.
                            Louie.filesResult = null
                            Louie.videos = null
                            Louie.photos = null
                            Louie.events = null
                            App.toast("设备格式化成功")
                        }
                    }
                }.show()
    }

    private fun confirmResetDevice() {
        MaterialDialog.Builder(this)
                .content("确定要恢复出厂设置吗？")
                .positiveText("确定")
                .negativeText("取消")
                .onPositive { dialog, which ->
                    launchIO {
                        // The success toast appears only for a non-null result.
                        NVTKitModel.devSysReset()?.let {
                            App.toast("恢复出厂设置成功")
                        }
                    }
                }.show()
    }

    private fun showWifiSsidDialog() {
        MaterialDialog.Builder(this)
                .title("Wi-Fi名称设置")
                .input("Wi-Fi名称", "") { _, text ->
                    resetWifiSsid(text.toString())
                }.positiveText("确定").negativeText("取消").show()
    }

    private fun showWifiPwdDialog() {
        MaterialDialog.Builder(this)
                .title("Wi-Fi密码设置")
                .input("Wi-Fi密码", "") { _, text ->
                    resetWifiPwd(text.toString())
                }.positiveText("确定").negativeText("取消").show()
    }

    /**
     * The function runs on the UI, awaits the IO call, and treats a null result as failure.
     */
    private fun resetWifiSsid(ssid: String): Job = launchUI {
        val result = asyncIO {
            NVTKitModel.netSetSSID(ssid)
        }.await()
        if (result == null) {
            App.toast("修改 ssid 失败")
        } else {
            App.toast("修改 ssid 成功")
            // A reconnect is started only after a non-null result, in a separate IO coroutine.
            launchIO {
                NVTKitModel.netReConnect()
            }
        }
    }

    private fun resetWifiPwd(pwd: String): Job = launchUI {
        // A 7-character password gets a toast and never reaches the device; an 8-character
        // password goes on to netSetPassword.
        if (pwd.length < 8) {
            App.toast("密码至少8位")
            return@launchUI
        }
        val result = asyncIO {
            NVTKitModel.netSetPassword(pwd)
        }.await()
        if (result == null) {
            App.toast("修改密码失败")
        } else {
            App.toast("修改密码成功")
            launchIO {
                NVTKitModel.netReConnect()
            }
        }
    }
}
