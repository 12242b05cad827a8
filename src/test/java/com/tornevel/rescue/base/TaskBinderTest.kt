package com.tornevel.rescue.base

import com.tornevel.rescue.AppTest
import com.tornevel.rescue.module.me.AboutUsActivity
import com.tornevel.rescue.ui.LoadingDialog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class TaskBinderTest : AppTest() {

    private fun loadingShown() = (ShadowDialog.getLatestDialog() as? LoadingDialog)?.isShowing == true

    /** Loading stays while a loading task is still running when another ends, and goes once both have ended. */
    @Test
    fun loadingGoesOnceEveryLoadingTaskHasEnded() {
        val screen = start(AboutUsActivity::class.java)
        val release = CompletableDeferred<Unit>()
        // Its block ends at once, but the task runs on until its child is released.
        screen.launchIO(withLoading = true) { launch { release.await() } }
        val other = screen.launchIO(withLoading = true) {}
        // The other task has ended, yet loading must still show for the first one.
        waitFor { other.isCompleted && loadingShown() }
        release.complete(Unit)
        waitFor { !loadingShown() }
        // Both tasks are done; none of the recorded jobs may still be active.
        assertTrue(screen.tasks.none { it.job.isActive })
    }
}
