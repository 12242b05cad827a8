/*
 * Lets the user pick a vehicle series for the brand passed in the launching intent, then opens a
 * model chooser and passes its pick back to the caller. onCreate reads the brand and sets a
 * default OK result before building the screen. initView loads rows through requestSeries, which
 * turns the service's factory-to-series maps into header and body rows for the inner Adapter.
 * Tapping a body row runs chooseModel, which starts ChooseModelActivity and waits on a
 * CompletableDeferred stored in requestArray under a fresh request code.
 */
package com.tornevel.rescue.module.vehicle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.ResultActivity
import com.tornevel.rescue.base.asyncUI
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.rescue.VehicleModel
import com.tornevel.rescue.network.successOr

import java.util.ArrayList

import kotlinx.coroutines.CompletableDeferred

import org.jetbrains.anko.internals.AnkoInternals

import timber.log.Timber

class ChooseSeriesActivity : ResultActivity() {
    companion object {
        const val BRAND = "brand"
    }

    /**
     * Set in onCreate; requestSeries and chooseModel both read it, so neither may run before
     * onCreate.
     */
    private lateinit var brand :String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        brand = intent.getStringExtra(BRAND)
        // Default result, so leaving through the back arrow still reports RESULT_OK with an empty
        // Intent.
        setResult(Activity.RESULT_OK, Intent())
        setContentView(R.layout.activity_choose_series)
        initView()
    }

    private fun initView() = launchUI {
        findViewById<ImageView>(R.id.backIv).setOnClickListener { finish() }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this@ChooseSeriesActivity)
        val adapter = Adapter()
        // The coroutine suspends here until the series arrive, and the adapter is attached only
        // after it is filled.
        adapter.refreshAll(requestSeries().await())
        recyclerView.adapter = adapter
    }

    fun requestSeries() = asyncUI {
        val asyncSeries = RescueService.getSeries(brand)
        val series = asyncSeries.await().successOr(FailAttitude.TOAST)

        // Each element maps a factory name to its series names; the entries of every map are
        // gathered into flat in their original order.
        val flatter = series.map { it.entries }
        val flat = ArrayList<Map.Entry<String,List<String>>>()
        for (i in flatter){
            flat.addAll(i)
        }
        // For example, {"F1": ["A", "B"]} becomes head(F1), body(A), body(B); header rows keep
        // empty series and brand strings.
        val map = flat.flatMap { entry ->
            val headList = arrayListOf(SeriesWrapper(SeriesWrapper.TYPE_HEAD,"","",entry.key))
            val bodyList = entry.value.map {
                SeriesWrapper(SeriesWrapper.TYPE_BODY,it, brand,entry.key)
            }
            headList.addAll(bodyList)
            return@flatMap headList
        }

        map.toMutableList()
    }

    fun chooseModel(series : SeriesWrapper) = launchUI {
        val params = arrayOf(BRAND to brand,
                "factory" to series.factory,
                "series" to series.series)
        val deferred  = asyncUI {
            // each request gets its own code; the result bundle arrives through requestArray
            val requestCode = BaseActivity.COMMON_REQUEST_CODE++
            AnkoInternals.internalStartActivityForResult(this@ChooseSeriesActivity,
                    ChooseModelActivity::class.java, requestCode, params)
            val result = CompletableDeferred<Bundle?>()
            requestArray.put(requestCode, result)
            // A null bundle or a missing "commonKey" value produces null.
            return@asyncUI result.await()?.getSerializable("commonKey")
            }
        // A null result means nothing was picked in ChooseModelActivity, so only a non-null model
        // is returned.
        val res = deferred.await() as VehicleModel?
        if (null != res){
            returnResult(res)
        }else{
            Timber.i("没有选择")
        }
    }

    inner class Adapter : RecyclerAdapter<SeriesWrapper>() {
        /**
         * The view type comes straight from the wrapper, and both createView and bindView branch
         * on it.
         */
        override fun getItemViewType(position: Int) = getItem(position).type
        override fun createView(parent: ViewGroup, viewType: Int): View
                = if (viewType == SeriesWrapper.TYPE_HEAD){
            LayoutInflater.from(this@ChooseSeriesActivity).inflate(R.layout.item_choose_title, parent, false)
        } else {
            LayoutInflater.from(this@ChooseSeriesActivity).inflate(R.layout.item_series, parent, false)
        }

        override fun View.bindView(data: SeriesWrapper, position: Int) {
            if (getItemViewType(position) == SeriesWrapper.TYPE_HEAD){
                val titleTv = findViewById<TextView>(R.id.chooseTitleTv)
                titleTv.text = data.factory
            }else{
                val series = findViewById<TextView>(R.id.seriesTv)
                series.text = data.series
                // Only body rows get a click listener; header rows just show the factory name.
                setOnClickListener { chooseModel(data) }
            }
        }
    }

    /**
     * 定义类型用于区分section与item
     */
    data class SeriesWrapper(
            val type : Int,
            val series : String,
            val brand : String,
            val factory : String) {

        companion object {
            /**
             * These values are also used as RecyclerView view types.
             */
            const val TYPE_HEAD = 0
            const val TYPE_BODY = 1
        }
    }
}
