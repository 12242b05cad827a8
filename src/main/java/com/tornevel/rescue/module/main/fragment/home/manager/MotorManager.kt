/*
 * Drives the home screen's motorcycle card and the fence overlay on the given map. It wires the
 * card's buttons to detail screens and shows a default state. It then loads the default vehicle's
 * fence setting and fence info from RescueService and writes them into both the card views and a
 * FenceMapManager. The last Voltage passed to update is kept, and together with the fence's out
 * flag it decides whether a warning row is shown. Each update call, including the one made after
 * dismissing the warning, reloads the fence data, while hide only hides the card.
 */
package com.tornevel.rescue.module.main.fragment.home.manager

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.amap.api.maps.MapView
import com.tornevel.rescue.R
import com.tornevel.rescue.base.TaskBinder
import com.tornevel.rescue.base.asyncIO
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.dateTimeFormatWithoutYear
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.battery.Voltage
import com.tornevel.rescue.module.motor.MotorEcallActivity
import com.tornevel.rescue.module.motor.MotorFenceActivity
import com.tornevel.rescue.module.motor.MotorLocationActivity
import com.tornevel.rescue.module.motor.manager.FenceMapManager
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.toResult
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.store.UserStore
import com.tornevel.rescue.util.LonLat
import com.tornevel.rescue.util.MapUtil

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

/*
 * 摩托车相关
 * */
class MotorManager(
    private val taskBinder: TaskBinder,
    private val motorCardView: CardView,//摩托车信息卡片
    private val mapView: MapView
) {

    private val fenceMapManager = FenceMapManager(mapView)

    private val context
        get() = motorCardView.context

    /**
     * Fence id from the last fence info load; ignoreFenceOut does nothing while it is null.
     */
    private var fenceId: String? = null

    /**
     * Voltage from the last update call; a null argument clears it, so the update() after
     * dismissing the warning drops any battery-separated state.
     */
    private var voltage: Voltage? = null

    init {

        motorCardView.visibility = View.VISIBLE

        motorCardView.findViewById<LinearLayout>(R.id.motorFenceGroup)
            .singleClick {
                motorCardView.context.startActivity<MotorFenceActivity>()
            }//点击进入围栏详情页面

        motorCardView.findViewById<LinearLayout>(R.id.motorEcallGroup)
            .singleClick {
                motorCardView.context.startActivity<MotorEcallActivity>()
            }//点击进入急救通道详情页

        // The safe call means no click handler is set if this image is not found in the card
        // layout.
        motorCardView.findViewById<ImageView>(R.id.motorLocationDetailIv)
            ?.singleClick {
                motorCardView.context.startActivity<MotorLocationActivity>()
            }

        motorCardView.findViewById<ImageView>(R.id.fenceOutCloseIv)
            .singleClick {
                ignoreFenceOut()
            }

        //设置默认值
        setDefaultUI()

        //获取围栏相关的数据
        getFenceInfo()

    }

    /**
     * Replaces the stored voltage, even with null, then reloads fence data so setFenceOut weighs
     * the new voltage.
     */
    fun update(voltage: Voltage? = null) {
        this.voltage = voltage
        getFenceInfo()
    }

    fun hide() {
        motorCardView.visibility = View.GONE
    }

    private fun setDefaultUI() {
        //默认地址
        motorCardView.findViewById<TextView>(R.id.motorLocationTv).text = "未知"

        setFenceOpened(false)
    }

    /**
     * Both requests are created before either is awaited. The coroutine returns before making any
     * request when there is no default vehicle or it has no id. When toResult gives null for a
     * failed call, that call's block is skipped.
     */
    private fun getFenceInfo() = taskBinder.launchUI {
        val vehicle = UserStore.loadBinding().defaultVehicle ?: return@launchUI
        val vehicleId = vehicle.vehicleId ?: return@launchUI
        val fenceSetting = RescueService.getFenceSetting(vehicleId)
        val fenceInfo = RescueService.getFenceInfo(vehicleId)

        fenceSetting.await()
            .toResult(FailAttitude.TOAST)?.run {
                setFenceOpened(opened)
                fenceMapManager.updateShowRange(opened)
                fenceMapManager.updateRadius(radius.toDouble())
            }

        fenceInfo.await()
            .toResult(FailAttitude.TOAST)?.run {
                fenceId = fence?.id
                fenceMapManager.updateMotorCenter(nowGps?.rawGps?.lonLat)
                fenceMapManager.updateFenceCenter(fence?.lonLat)

                setFenceOut(fence?.out, fence?.outTime)

                //显示卡片标题为具体的位置信息
                motorCardView.findViewById<TextView>(R.id.motorLocationTv).text =
                    latLngToAddress(nowGps?.rawGps?.lonLat).await()

            }
    }

    /**
     * Opened draws green text and a 1dp green outline with 9dp rounded corners on a transparent
     * fill; closed uses grey for both text and outline.
     */
    private fun setFenceOpened(opened: Boolean) {
        val textColor: Int
        val strokeColor: Int
        if (opened) {
            strokeColor = Color.parseColor("#7CE875")
            textColor = Color.parseColor("#7CE875")
        } else {
            strokeColor = Color.parseColor("#BBBBBB")
            textColor = Color.parseColor("#BBBBBB")
        }

        val drawable = GradientDrawable()
        drawable.cornerRadius = context.dip(9).toFloat() // 画框圆角
        drawable.setColor(Color.TRANSPARENT) // 填充背景色
        drawable.setStroke(context.dip(1), strokeColor) // 画框线条宽度,颜色

        val text = if (opened) "围栏已开启" else "围栏未开启"
        motorCardView.findViewById<TextView>(R.id.fenceStatusTv).apply {
            this.text = text
            background = drawable
            setTextColor(textColor)
        }
    }

    /**
     * Battery separation takes priority over the fence flag, so a separated device shows the
     * disconnect warning even when out is false or null. Only out == true shows the drive-out
     * message; otherwise the row is hidden. For example, deviceSeparated=true with out=true shows
     * the disconnect text.
     */
    private fun setFenceOut(out: Boolean?, time: String?) {
        val voltage = this.voltage
        when {
            voltage != null && voltage.deviceSeparated -> {
                fenceMapManager.updateFenceOut(true)
                motorCardView.findViewById<LinearLayout>(R.id.fenceOutRangeGroup).visibility = View.VISIBLE
                motorCardView.findViewById<TextView>(R.id.fenceOutDetailTv).text =
                    "设备与车辆电池断开，请注意防盗"
            }
            out == true -> {
                fenceMapManager.updateFenceOut(true)
                motorCardView.findViewById<LinearLayout>(R.id.fenceOutRangeGroup).visibility = View.VISIBLE
                motorCardView.findViewById<TextView>(R.id.fenceOutDetailTv).text =
                    "您的车辆于${time?.dateTimeFormatWithoutYear()}，驶出电子围栏"
            }
            else -> {
                fenceMapManager.updateFenceOut(false)
                motorCardView.findViewById<LinearLayout>(R.id.fenceOutRangeGroup).visibility = View.GONE
            }
        }
    }

    /**
     * Geocodes off the UI thread through MapUtil, passing latitude before longitude. A null
     * position yields the same "未知" placeholder that setDefaultUI writes, and getFenceInfo awaits
     * this before setting the card title.
     */
    private fun latLngToAddress(lonLat: LonLat?) = taskBinder.asyncIO {
        return@asyncIO if (lonLat != null) {
            MapUtil.getAddressFromLocate(context, lonLat.lat, lonLat.lon)
                .formatAddress
        } else {
            "未知"
        }
    }

    /**
     * Asks the server to close the drive-out notice for the current fence, then calls update()
     * with no voltage, which clears the stored voltage and reloads. The reload runs whatever the
     * close result was, since the toResult value is not used.
     */
    private fun ignoreFenceOut() = taskBinder.launchUI {
        val fenceId = this@MotorManager.fenceId ?: return@launchUI
        RescueService.closeFenceOutNotice(fenceId)
            .await()
            .toResult(FailAttitude.TOAST)

        update()
    }

}
