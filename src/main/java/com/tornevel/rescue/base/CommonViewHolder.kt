/*
 * RecyclerView holder that only keeps the row's root view for binding.
 */
package com.tornevel.rescue.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CommonViewHolder (var contentView: View): RecyclerView.ViewHolder(contentView){
}
