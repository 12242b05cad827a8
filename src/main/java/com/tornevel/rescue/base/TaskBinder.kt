package com.tornevel.rescue.base

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * 粘性任务，生命周期回调
 * 将异步任务和生命周期用继承的方式关联
 */
interface TaskBinder {

  var loadingShowing: Boolean
  val tasks: MutableList<JobWrapper>

  class JobWrapper(
      val job: Job,
      val withLoading: Boolean,
      val requestCode: Int?
  )

  fun dismissLoading()

  fun showLoading()

  fun binderPause() {
  }

  fun binderResume(): Boolean {
    // Drops finished or cancelled jobs so the list does not grow across pauses; returns true if
    // any were removed.
    return tasks.removeAll {
      it.job.isCancelled || it.job.isCompleted
    }
  }

  fun binderDestroy() {
    tasks.forEach {
      // Cancels every tracked job, finished ones included; cancelling a completed job has no
      // effect.
      it.job.cancel(CancellationException("life circle"))
    }
  }

  fun putTask(task: Job, withLoading: Boolean, requestCode: Int? = null) {
    // Only tasks without a requestCode are tracked; a task with one is neither stored, cancelled
    // on destroy nor allowed to show loading.
    if (requestCode == null) {
      tasks.add(JobWrapper(task, withLoading, requestCode))
      if (withLoading) notifyShowLoading()
    }
  }

  fun notifyShowLoading() {
    if (!loadingShowing) {
      // 检测正在加载（需要）显示loading的任务数
      val withLoadingTaskCount = tasks.count { it.withLoading && it.job.isActive }
      if (withLoadingTaskCount >= 1) {
        showLoading()
        loadingShowing = true
      }
    }
  }

  fun notifyDismissLoading() {
    if (loadingShowing) {
      val withLoadingTaskCount = tasks.count { it.withLoading && it.job.isActive }
      // The finishing task is still active while its finally block runs, so a count of 1 means
      // only itself remains; dismiss then.
      if (withLoadingTaskCount <= 1) {
        dismissLoading()
        loadingShowing = false
      }
    }
  }

}
