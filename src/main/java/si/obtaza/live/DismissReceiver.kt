package si.obtaza.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Notification deleted via swipe or the clear-all button.
 *
 * Alert cards tidy their group; live cards report the dismissal.
 */
class DismissReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    // An alert dismissal carries "gone" and takes precedence; the return skips the live-card path.
    intent.getStringExtra("gone")?.let { tag ->
      AlertCard.tidy(ctx, listOf(tag))
      return
    }
    val m = intent.getStringExtra("m") ?: return
    LiveCard.dismissed(ctx, m, intent.getStringExtra("run") ?: "",
      intent.getLongExtra("postedAt", 0L))
  }
}
