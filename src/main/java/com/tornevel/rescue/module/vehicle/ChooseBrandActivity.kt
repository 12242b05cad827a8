/*
 * Shows a brand list grouped under letter headers and returns the vehicle model the user then
 * picks. initView runs in a UI coroutine: it awaits the brand request, sorts brands by brandPy,
 * inserts a title row before each initial-letter group, and wires the fast index view to scroll to
 * those rows. Tapping a brand calls chooseSeries, which opens ChooseSeriesActivity and suspends
 * until a Bundle arrives under its request code.
 */
package com.tornevel.rescue.module.vehicle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.ResultActivity
import com.tornevel.rescue.base.asyncUI
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.loadUrl
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.Brand
import com.tornevel.rescue.network.rescue.RescueService
import com.tornevel.rescue.network.rescue.VehicleModel
import com.tornevel.rescue.ui.FastIndexView
import kotlinx.android.synthetic.main.activity_choose_brand.*
import kotlinx.android.synthetic.main.item_brand.view.*
import kotlinx.android.synthetic.main.item_choose_title.view.*
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.anko.startActivityForResult
import timber.log.Timber

class ChooseBrandActivity : ResultActivity() {

    /**
     * A null brand marks a header row whose title is a letter; brand rows carry their own initial
     * as title so the index lookup can match them.
     */
    class BrandWrapper(val brand: Brand?, val title: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_choose_brand)
        initView()
    }

    private fun initView() = launchUI {

        findViewById<ImageView>(R.id.backIv).setOnClickListener {
            finish()
        }

        recyclerView.layoutManager = LinearLayoutManager(this@ChooseBrandActivity)
        val adapter = Adapter()

        val brands = RescueService.getBrands()
        val attitude = FailAttitude.TOAST
        val result = brands.await()
        // a failed request is reported as the attitude says
        val brandList: List<Brand> = if (result.success) {
            result.data
        } else {
            // Unauthorized responses sign the user out and end the coroutine whatever the attitude
            // is.
            if (result.unauthorized) {
                App.signout()
                throw Exception(result.message)
            }
            when (attitude) {
                FailAttitude.LOG -> {
                    Timber.i(result.message)
                    throw Exception(result.message)
                }
                // With TOAST fixed above, a failed request shows a toast and throws, so the
                // adapter is never attached.
                FailAttitude.TOAST -> {
                    App.toast(result.message)
                    throw Exception(result.message)
                }
                FailAttitude.IGNORE -> List::class.java.newInstance() as List<Brand>
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }

        // first entry of every initial letter
        val heads = ArrayList<BrandWrapper>()

        // Sorting by uppercased brandPy keeps each letter contiguous, and each brandPy must be
        // non-empty for substring(0, 1). Example: aodi, baoma, benchi get titles A, B, B.
        brandList
            .sortedBy { item -> item.brandPy.toUpperCase() }
            .map { brand -> BrandWrapper(brand, brand.brandPy.substring(0, 1).toUpperCase()) }
            .toMutableList()
            .let { list ->
                list.asSequence()
                    .reduce { acc, brandWrapper ->
                        if (acc.title != brandWrapper.title) heads.add(brandWrapper)
                        // Returning the current element makes the next step compare neighbours, so
                        // heads gets the first brand of each new letter (baoma in the example).
                        return@reduce brandWrapper
                    }
                // The very first brand never differs from a predecessor, so it is added as the
                // head of the first group, giving [aodi, baoma].
                heads.add(0, list.first())
                list
            }
            .also { data ->
                // a title row goes in front of each letter group
                for (brandWrapper in heads) {
                    // indexOf is looked up again after each insert because earlier headers shift
                    // positions; the example becomes [A, aodi, B, baoma, benchi].
                    data.add(data.indexOf(brandWrapper), BrandWrapper(null, brandWrapper.title))
                }
            }
            .let { data ->
                adapter.refreshAll(data)
            }
        recyclerView.adapter = adapter

        // The header row precedes its group, so the first title match scrolls to the header; a
        // letter with no brands gives -1 and nothing moves.
        findViewById<FastIndexView>(R.id.indexView).setOnIndexChangeListener { word ->
            ((recyclerView.adapter as Adapter).getDataSource().indexOfFirst { brand ->
                word == brand.title
            }).let { index ->
                if (index != -1) (recyclerView.layoutManager as LinearLayoutManager?)?.scrollToPositionWithOffset(index, 0)
            }
        }
    }

    fun chooseSeries(brand: Brand) = launchUI {
        asyncUI<VehicleModel?> {
            // Incrementing the shared counter gives each launch its own request code to key the
            // waiting deferred.
            val requestCode = BaseActivity.COMMON_REQUEST_CODE++
            startActivityForResult<ChooseSeriesActivity>(requestCode,
                "brand" to brand.brandName)

            val deferred = CompletableDeferred<Bundle?>()
            requestArray.put(requestCode, deferred)
            // The coroutine suspends until the deferred under this code is completed; a null
            // Bundle or missing value yields null and only a log line.
            return@asyncUI deferred.await()
                ?.getSerializable("commonKey") as VehicleModel?
        }.await()?.also { vehicleModel ->
            vehicleModel.brandUrl = brand.brandImg
            returnResult(vehicleModel)
        } ?: Timber.i("没有选择")
    }

    inner class Adapter : RecyclerAdapter<BrandWrapper>() {
        override fun getItemViewType(position: Int): Int {
            return when {
                // Type 0 is a header row, type 1 a brand row.
                getItem(position).brand == null -> 0
                else -> 1
            }
        }

        override fun createView(parent: ViewGroup, type: Int): View {
            return when(type) {
                0 -> LayoutInflater.from(this@ChooseBrandActivity)
                    .inflate(R.layout.item_choose_title, parent, false)
                else -> LayoutInflater.from(this@ChooseBrandActivity)
                    .inflate(R.layout.item_brand, parent, false)
            }
        }

        override fun View.bindView(data: BrandWrapper, position: Int) {
            when(getItemViewType(position)) {
                0 -> {
                    chooseTitleTv.text = data.title
                }
                else -> {
                    // Safe to unwrap because type 1 is chosen only when brand is non-null.
                    val brand = data.brand!!
                    brandLogoIv.loadUrl(brand.brandImg)
                    brandNameTv.text = brand.brandName
                    setOnClickListener {
                        chooseSeries(brand)
                    }
                }
            }
        }

        fun getDataSource(): List<BrandWrapper> {
            return data
        }
    }
}
