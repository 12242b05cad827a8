/*
 * Runs coroutines in GlobalScope and registers them with a TaskBinder implementer, so its
 * lifecycle hooks can prune or cancel them and a shared loading indicator can follow them. Each
 * launch or async helper wraps the block to report exceptions. For loading tasks the wrapper also
 * calls notifyDismissLoading after the job completes, and the helper then hands the job to
 * putTask, which may show loading. The state shared by all of them is loadingShowing and tasks,
 * guarded by the tasks list's lock. Implementers supply both, plus showLoading and dismissLoading.
 */
package com.tornevel.rescue.base

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 粘性任务，生命周期回调
 * 将异步任务和生命周期用继承的方式关联
 */
interface TaskBinder {

  /**
   * Tracks whether showLoading has been called without a matching dismissLoading, so each is
   * called once per showing period.
   */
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
    // Drops jobs that have finished or been cancelled, and returns true only if at least one was
    // removed.
    return synchronized(tasks) {
      tasks.removeAll {
        it.job.isCancelled || it.job.isCompleted
      }
    }
  }

  fun binderDestroy() = synchronized(tasks) {
    // Cancels every tracked job without removing it; the list is pruned only by binderResume.
    tasks.forEach {
      it.job.cancel(CancellationException("life circle"))
    }
  }

  fun putTask(task: Job, withLoading: Boolean, requestCode: Int? = null) {
    // A task is recorded, and loading is considered, only when requestCode is null.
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
      // For example, with two loading tasks the first to finish leaves a count of 1, so loading
      // stays; the second leaves 0 and dismisses it.
      if (withLoadingTaskCount == 0) {
        dismissLoading()
        loadingShowing = false
      }
    }
  }

}

fun TaskBinder.launch(
    withLoading: Boolean = false, block: suspend CoroutineScope.() -> Unit
): Job {
  // GlobalScope ties the job to no caller scope, so binderDestroy is what cancels it.
  val task = GlobalScope.launch(Dispatchers.Default, block = block.launchSurrounded(this, withLoading))
  putTask(task, withLoading)
  return task
}

fun TaskBinder.launchIO(
    withLoading: Boolean = false, block: suspend CoroutineScope.() -> Unit
): Job {
  val task = GlobalScope.launch(Dispatchers.IO, block = block.launchSurrounded(this, withLoading))
  putTask(task, withLoading)
  return task
}

fun TaskBinder.launchUI(
    withLoading: Boolean = false, block: suspend CoroutineScope.() -> Unit
): Job {
  val task = GlobalScope.launch(Dispatchers.Main, block = block.launchSurrounded(this, withLoading))
  putTask(task, withLoading)
  return task
}

fun (suspend CoroutineScope.() -> Unit).launchSurrounded(
    taskBinder: TaskBinder,
    withLoading: Boolean
): suspend CoroutineScope.() -> Unit = {
  try {
    this@launchSurrounded.invoke(this)
  } catch (e: Exception) {
    reportException(e)
    e.printStackTrace()
  } finally {
    // Runs on success, failure and cancellation, so loading is always re-evaluated when a loading
    // task ends: once the task has completed, so that it no longer counts as active.
    if (withLoading) coroutineContext[Job]!!.invokeOnCompletion { taskBinder.notifyDismissLoading() }
  }
}

fun <T> TaskBinder.async(
    withLoading: Boolean = false, block: suspend CoroutineScope.() -> T
): Deferred<T> {
  val task = GlobalScope.async(Dispatchers.Default, block = block.asyncSurrounded(this, withLoading))
  putTask(task, withLoading)
  return task
}

fun <T> TaskBinder.asyncIO(
    withLoading: Boolean = false, block: suspend CoroutineScope.() -> T
): Deferred<T> {
  val task = GlobalScope.async(Dispatchers.IO, block = block.asyncSurrounded(this, withLoading))
  putTask(task, withLoading)
  return task
}

fun <T> TaskBinder.asyncUI(
    withLoading: Boolean = false, block: suspend CoroutineScope.() -> T
): Deferred<T> {
  val task = GlobalScope.async(Dispatchers.Main, block = block.asyncSurrounded(this, withLoading))
  putTask(task, withLoading)
  return task
}

fun <T> (suspend CoroutineScope.() -> T).asyncSurrounded(
    taskBinder: TaskBinder, withLoading: Boolean
): suspend CoroutineScope.() -> T {
  return {
    try {
      this@asyncSurrounded.invoke(this)
    } catch (e: Exception) {
      reportException(e)
      e.printStackTrace()
      // Rethrown so the Deferred completes exceptionally and callers of await see the failure.
      throw e
    } finally {
      if (withLoading) coroutineContext[Job]!!.invokeOnCompletion { taskBinder.notifyDismissLoading() }
    }
  }
}

/**
 * Receives CancellationException too, since both wrappers catch every Exception.
 */
fun reportException(e: Exception) {
  // 是否expected的cancellation导致的异常（比如粘性任务协程的手动cancel或在activity的destroy钩子中cancel）
  val expectedCancellation = e is CancellationException
}
