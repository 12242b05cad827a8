package com.tornevel.rescue.module.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment

/**
 * One guide page: the image fills the page. The image id is kept in the arguments, so a page
 * rebuilt by the pager after a restore shows the same image.
 */
class GuideFragment : Fragment() {

    /**
     * Unset reads as 0, and setImageResource(0) shows no image.
     */
    @get:DrawableRes
    var imageResource: Int
        get() = arguments?.getInt("imageResource") ?: 0
        set(value) {
            // Replaces the whole arguments Bundle. Set it before the fragment is added, because
            // Fragment refuses new arguments once its state is saved.
            arguments = Bundle().apply { putInt("imageResource", value) }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ImageView(inflater.context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(imageResource)
        }
    }
}
