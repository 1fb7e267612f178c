// Stand-in for React Native's headless JS task service (it needs React Native's JavaScript engine,
// which runs on no JVM): a task runs as far as a JVM can, so its name and data are logged and it ends
// at once; the service stops itself when no task is left.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.facebook.react.jstasks.HeadlessJsTaskConfig

abstract class HeadlessJsTaskService : Service() {
  private val tasks = mutableSetOf<Int>()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent)
    if (config == null) {
      if (tasks.isEmpty()) stopSelf()
      return START_NOT_STICKY
    }
    val id = nextTask++
    tasks += id
    // No JavaScript runs here, so the task has done all it can.
    Log.i(TAG, "Task ${config.taskKey} #$id with ${config.data}")
    onHeadlessJsTaskFinish(id)
    return START_REDELIVER_INTENT
  }

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  open fun onHeadlessJsTaskFinish(taskId: Int) {
    tasks -= taskId
    if (tasks.isEmpty()) stopSelf()
  }

  override fun onDestroy() {
    super.onDestroy()
    wakeLock?.takeIf { it.isHeld }?.release()
  }

  companion object {
    private const val TAG = "HeadlessJsTaskService"
    private var nextTask = 1
    private var wakeLock: PowerManager.WakeLock? = null

    /** Keeps the CPU on until the service that runs the task is done. */
    @JvmStatic
    fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      wakeLock = context.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        .apply { setReferenceCounted(false); acquire() }
    }
  }
}
