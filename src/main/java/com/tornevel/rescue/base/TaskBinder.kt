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
    return synchronized(tasks) {
      tasks.removeAll {
        it.job.isCancelled || it.job.isCompleted
      }
    }
  }

  fun binderDestroy() = synchronized(tasks) {
    tasks.forEach {
      // Cancels every tracked job, finished ones included; cancelling a completed job has no
      // effect.
      it.job.cancel(CancellationException("life circle"))
    }
  }

  fun putTask(task: Job, withLoading: Boolean, requestCode: Int? = null) {
    // Only tasks without a requestCode are tracked; a task with one is neither stored, cancelled
    // on destroy nor allowed to show loading.
    if (requestCode == null) synchronized(tasks) {
      tasks.add(JobWrapper(task, withLoading, requestCode))
      if (withLoading) notifyShowLoading()
    }
  }

  // Tasks end on any thread: the count and the flag change together, under the tasks' lock.
  fun notifyShowLoading() = synchronized(tasks) {
    if (!loadingShowing) {
      // 检测正在加载（需要）显示loading的任务数
      val withLoadingTaskCount = tasks.count { it.withLoading && it.job.isActive }
      if (withLoadingTaskCount >= 1) {
        showLoading()
        loadingShowing = true
      }
    }
  }

  fun notifyDismissLoading() = synchronized(tasks) {
    if (loadingShowing) {
      // Called once a loading task has completed, so only the tasks still running are counted.
      val withLoadingTaskCount = tasks.count { it.withLoading && it.job.isActive }
      if (withLoadingTaskCount == 0) {
        dismissLoading()
        loadingShowing = false
      }
    }
  }

}
