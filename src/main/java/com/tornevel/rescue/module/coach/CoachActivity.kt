/*
 * Displays a fixed layout and adds nothing beyond inflating it on creation.
 */
package com.tornevel.rescue.module.coach

import android.os.Bundle
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity

class CoachActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coach)
    }
}
