package si.obtaza.live

import android.content.Intent

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Headless task that sends an interactive answer.
 */
class AnswerService : HeadlessJsTaskService() {

  companion object {
    const val TASK = "QoopAnswer"
    private const val TIMEOUT_MS = 30_000L
  }

  // Answers in flight.
  private var running = 0

  /**
   * No extras means no task is started and the counter stays unchanged.
   */
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val extras = intent?.extras ?: return null
    running++
    return HeadlessJsTaskConfig(TASK, Arguments.fromBundle(extras), TIMEOUT_MS, true)
  }

  override fun onHeadlessJsTaskFinish(taskId: Int) {
    // Clamped at zero so an unmatched finish cannot drive the count negative.
    running = maxOf(0, running - 1)
    // Once no task is left, reset whatever still shows "Sending…".
    if (running == 0) AlertCard.unsent(this)
    super.onHeadlessJsTaskFinish(taskId)
  }
}
