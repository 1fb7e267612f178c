package si.obtaza.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.RemoteInput

import com.facebook.react.HeadlessJsTaskService

/**
 * Handles an answer given from an alert notification: marks the card as
 * sending, then hands the answer to the headless answer task.
 */
class AnswerReceiver : BroadcastReceiver() {
  /**
   * Marking the card as sending before the task starts makes a repeated tap hit the busy check and
   * return.
   */
  override fun onReceive(ctx: Context, intent: Intent) {
    val tag = intent.getStringExtra("tag") ?: return
    val at = intent.getStringExtra("at") ?: ""
    if (AlertCard.busy(tag, at)) return  // a send is already in flight
    val remote = RemoteInput.getResultsFromIntent(intent)
    val text = remote?.getCharSequence("words")?.toString()
    AlertCard.sending(ctx, tag, at, intent.getStringExtra("ntag"),
      intent.getIntExtra("nid", 0), text)

    val service = Intent(ctx, AnswerService::class.java)
    // Every key is forwarded, and missing ones become empty strings, so the task always receives
    // the same set of fields.
    for (key in listOf("m", "w", "t", "r", "tag", "at", "exact", "act", "key", "card", "session")) {
      service.putExtra(key, intent.getStringExtra(key) ?: "")
    }
    service.putExtra("text", text ?: "")
    // startService throws IllegalStateException when the app may not start a background service.
    try {
      ctx.startService(service)
      // Keep the CPU on while the task is handed off; taken only once the service, which releases it, is started.
      HeadlessJsTaskService.acquireWakeLockNow(ctx)
    } catch (e: IllegalStateException) {
      // Couldn't start the task — don't leave the card showing "Sending…".
      AlertCard.unsent(ctx, tag)
    }
  }
}
