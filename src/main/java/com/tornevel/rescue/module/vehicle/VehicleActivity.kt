/*
 * Shows the default bound vehicle from UserStore: brand logo, brand and model names, formatted
 * plate and a certification badge. initView runs in both onCreate and onResume, so changes made in
 * ModifyVehicleActivity appear on return.
 */
package com.tornevel.rescue.module.vehicle

import android.os.Bundle
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.extension.plateNumberFormat
import com.tornevel.rescue.module.vehicle.ui.VehicleCertifyDialog
import com.tornevel.rescue.store.UserStore
import kotlinx.android.synthetic.main.activity_vehicle.*
import org.jetbrains.anko.startActivity

class VehicleActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_vehicle)
        initView()
    }

    override fun onResume() {
        super.onResume()
        initView()
    }

    private fun initView() {
        backIv.setOnClickListener {
            finish()
        }
        editIv.setOnClickListener {
            startActivity<ModifyVehicleActivity>()
        }
        // Every read is null-safe, so with no default vehicle the labels are set to null and show
        // nothing.
        val vehicle = UserStore.loadBinding().defaultVehicle
        vehicleLogoIv.loadUrl(vehicle?.carModel?.brandImg)
        brandTv.text = vehicle?.carModel?.brandName
        modelTv.text = vehicle?.carModel?.saleName
        plateTv.text = vehicle?.plateNum?.plateNumberFormat()
        // A null verified flag counts as unverified. The empty listener in the verified branch
        // replaces a dialog listener set by an earlier initView run.
        if (vehicle?.verified == true) {
            certifyTitleTv.setBackgroundResource(R.drawable.shape_me_certify_yes_vehicle_bg)
            certifyTitleTv.text = "已认证"
            certifyTitleTv.setOnClickListener {

            }
        } else {
            certifyTitleTv.setBackgroundResource(R.drawable.shape_me_certify_no_bg)
            certifyTitleTv.text = "未认证"
            certifyTitleTv.setOnClickListener {
                VehicleCertifyDialog(this).show()
            }
        }
    }
}
