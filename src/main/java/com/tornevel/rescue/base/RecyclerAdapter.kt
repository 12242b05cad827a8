/*
 * Generic list adapter over a mutable data list: subclasses build each row view in createView, and
 * onBindViewHolder fills it by calling the bindView extension on the holder's root view with the
 * item at that position. refreshAll swaps in a new list and redraws every row.
 */
package com.tornevel.rescue.base

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerAdapter<T> : RecyclerView.Adapter<CommonViewHolder>() {

    var data : MutableList<T> = mutableListOf()

    override fun getItemCount() = data.count()

    fun getItem(position: Int): T{
        return data[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        return CommonViewHolder (createView(parent, viewType))
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        holder.contentView.bindView(data[position], position)
    }

    /**
     * Initialize and create view
     */
    abstract fun createView(parent: ViewGroup, viewType: Int) : View

    /**
     * Fill the item view with the data at the given position
     */
    abstract fun View.bindView(data: T, position: Int)

    /**
     * simple way to refresh
     */
    open fun refreshAll(data: MutableList<T>){
        // The list is assigned, not copied, so later changes to the caller's list show on the next
        // bind.
        this.data = data
        notifyDataSetChanged()
    }
}
