/*
 * Lets the user pick a vehicle model for a brand, factory and series from the launching intent,
 * and returns the chosen model as the activity result. onCreate reads the three extras, then
 * initView starts a UI coroutine that awaits requestModels and only then attaches the filled
 * adapter. The adapter tells header rows from model rows by whether the wrapper holds a model.
 */
package com.tornevel.rescue.module.vehicle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tornevel.rescue.R
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.ResultActivity
import com.tornevel.rescue.base.asyncUI
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.rescue.VehicleModel
import com.tornevel.rescue.network.wait

import java.io.Serializable

import kotlinx.coroutines.Deferred

class ChooseModelActivity : ResultActivity() {

    lateinit var brand:String
    private lateinit var factory: String
    lateinit var series: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        // All three extras are read before initView runs, because requestModels passes brand,
        // factory and series to the service.
        brand = intent.getStringExtra(BRAND)
        factory = intent.getStringExtra(FACTORY)
        series = intent.getStringExtra(SERIES)
        setContentView(R.layout.activity_choose_model)
        initView()
    }

    private fun initView() = launchUI {
        findViewById<ImageView>(R.id.backIv).setOnClickListener { finish() }
        val view = findViewById<RecyclerView>(R.id.recyclerView)
        view.layoutManager = LinearLayoutManager(this@ChooseModelActivity)
        val adapter = Adapter()
        val deferred = requestModels()
        // The adapter is attached only after await returns, so the list stays empty until the
        // request completes.
        adapter.refreshAll(deferred.await())
        view.adapter = adapter
    }

    // Flattens the grouped models into a header row per group followed by one row per market year.
    internal fun requestModels(): Deferred<MutableList<VehicleModelWrapper>> {
        return asyncUI {
            val list = ArrayList<VehicleModelWrapper>()
            RescueService.getModels(brand, factory, series).wait(FailAttitude.TOAST).forEach { (t, u) ->
                list.add(VehicleModelWrapper(null, t))
                u.forEach {
                    // Each market-year entry k to i becomes its own row: a copy of the model with
                    // year set to k and modelId set to i. For example, a group whose one model
                    // lists two years yields one header and two rows.
                    it.marketYear.forEach { (k, i) ->
                        list.add(VehicleModelWrapper(it.copy(year = k, modelId = i), ""))
                    }
                }
            }
            list
        }
    }

    private inner class Adapter : RecyclerAdapter<VehicleModelWrapper>() {

        override fun getItemViewType(position: Int): Int {
            // A null model marks a header added in requestModels, and every other wrapper is a
            // model row.
            return if (getItem(position).vehicleModel == null) TYPE_HEAD else TYPE_BODY
        }

        override fun createView(parent: ViewGroup, viewType: Int): View {
            return if (viewType == TYPE_HEAD) {
                LayoutInflater.from(this@ChooseModelActivity).inflate(R.layout.item_choose_title, parent, false)
            } else {
                LayoutInflater.from(this@ChooseModelActivity).inflate(R.layout.item_model, parent, false)
            }
        }

        override fun View.bindView(data: VehicleModelWrapper, position: Int) {
            if (getItemViewType(position) == TYPE_HEAD) {
                findViewById<TextView>(R.id.chooseTitleTv).text = data.title
            } else {
                findViewById<TextView>(R.id.modelTv).text = data.vehicleModel!!.modelName
                setOnClickListener {
                    // Only brand and series are written onto the model before it is returned, and
                    // factory is not set on it.
                    data.vehicleModel?.apply {
                        this.brand = this@ChooseModelActivity.brand
                        series = this@ChooseModelActivity.series
                    }
                    returnResult(data.vehicleModel as Serializable)
                }

            }
        }
    }

    /**
     * Header wrappers carry a null model and the group title, while model wrappers carry an empty
     * title.
     */
    class VehicleModelWrapper(val vehicleModel: VehicleModel?, val title: String)

    companion object {
        const val BRAND = "brand"
        const val FACTORY = "factory"
        const val SERIES = "series"
        /**
         * View type codes shared by getItemViewType, createView and bindView.
         */
        private val TYPE_HEAD = 0
        private var TYPE_BODY = 1
    }
}
