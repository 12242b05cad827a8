package com.tornevel.rescue.base

import android.content.Intent
import java.io.Serializable

/**
 * A screen started through BaseActivity.startForResultAsync, which reads what it returns under
 * "commonKey".
 */
abstract class ResultActivity : BaseActivity() {

    fun returnResult(result: Serializable) {
        // The key must match what startForResultAsync reads, and the value must be Serializable to
        // travel in the Intent.
        setResult(RESULT_OK, Intent().putExtra("commonKey", result))
        finish()
    }
}
