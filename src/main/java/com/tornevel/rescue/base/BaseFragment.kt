/*
 * Base fragment that forwards resume, pause and destroy to the TaskBinder hooks, each after the
 * Fragment superclass call; its loading methods only write log lines unless a subclass overrides
 * them.
 */
package com.tornevel.rescue.base

import androidx.fragment.app.Fragment
import timber.log.Timber

abstract class BaseFragment : Fragment(), TaskBinder {
    override val tasks = mutableListOf<TaskBinder.JobWrapper>()


    override var loadingShowing = false

    /**
     * it should be overrided for show specified loading view
     */
    override fun showLoading() {
        Timber.i("show loading")
    }

    override fun dismissLoading() {
        Timber.i("dismiss loading")
    }

    override fun onResume() {
        super.onResume()
        binderResume()
    }

    override fun onPause() {
        super.onPause()
        binderPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        binderDestroy()
    }
}
