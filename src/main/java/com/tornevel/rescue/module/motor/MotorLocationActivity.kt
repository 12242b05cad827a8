/*
 * Shows the vehicle's location screen: a map and a card handed to MotorManager, plus entries that
 * open the fence and emergency-call screens. The MapView gets onCreate before MotorManager is
 * built in initView. Each onResume then asks the manager to update, so returning from either child
 * screen refreshes it.
 */
package com.tornevel.rescue.module.motor

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import com.amap.api.maps.MapView
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.extension.singleClick
import com.tornevel.rescue.module.main.fragment.home.manager.MotorManager
import org.jetbrains.anko.startActivity

class MotorLocationActivity : BaseActivity() {

    /**
     * Null until initView; onCreate always runs before onResume, so update is reached on the first
     * resume too.
     */
    private var motorManager: MotorManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_motor_location)
        findViewById<MapView>(R.id.mapView)?.onCreate(savedInstanceState)
        initView()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView)?.onResume()
        motorManager?.update()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    private fun initView() {
        setStatusBarDark()
        findViewById<ImageView>(R.id.backIv).singleClick {
            finish()
        }
        findViewById<LinearLayout>(R.id.motorFenceGroup).singleClick {
            startActivity<MotorFenceActivity>()
        }
        findViewById<LinearLayout>(R.id.motorEcallGroup).singleClick {
            startActivity<MotorEcallActivity>()
        }
        // Built after the MapView's onCreate, since it receives that same map view along with the
        // card view.
        motorManager = MotorManager(
                this,
                findViewById(R.id.cardView),
                findViewById(R.id.mapView)
        )
    }

}
