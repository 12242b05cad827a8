/*
 * Loads images into an ImageView from a URL via Glide, from a local file by direct decoding, or as
 * an avatar with a placeholder.
 */
package com.tornevel.rescue.extension

import android.graphics.BitmapFactory
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.tornevel.rescue.R

import java.io.File

fun ImageView.loadUrl(url: String?) {
    Glide.with(context)
            .load(url)
            .into(this)
}

fun ImageView.loadFile(file: File?) {
    file?.let {
        // A null or missing file leaves the current image unchanged.
        if (it.exists()) {
            setImageBitmap(BitmapFactory.decodeFile(it.absolutePath))
        }
    }
}

fun ImageView.loadAvatar(url: String?) {
    if (url == null) {
        setImageResource(R.drawable.icon_avatar_placeholder)
    } else {
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.icon_avatar_placeholder)
                .into(this)
    }
}
