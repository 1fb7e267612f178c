package si.obtaza.live

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Process
import com.google.firebase.messaging.RemoteMessage
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: Android as Robolectric plays it, pushes as FCM hands them on, and the cards shown. */
@RunWith(RobolectricTestRunner::class)
abstract class Host {
  val app: Application get() = RuntimeEnvironment.getApplication()
  val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)

  @Before
  fun fresh() {
    // AlertCard's state lives as long as the process, which Robolectric keeps across tests.
    AlertCard.front = ""
    AlertCard.unsent(app)
  }

  /** A push as Firebase delivers it to the manifest's messaging service. */
  fun push(vararg data: Pair<String, String>, sentMs: Long = 0L) {
    val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) }; putLong("google.sent_time", sentMs) }
    Robolectric.buildService(LiveService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
  }

  fun live(m: String, seq: Int, vararg data: Pair<String, String>) = push("kind" to "live", "m" to m, "seq" to "$seq", *data)

  fun alert(tag: String, vararg data: Pair<String, String>) =
    push("kind" to "alert", "tag" to tag, "qoro" to """{"m":"mac1","w":"1","t":"2","r":"blocked"}""", *data)

  fun card(tag: String?, id: Int = 0): Notification? = nm.activeNotifications.firstOrNull { it.tag == tag && it.id == id }?.notification

  fun liveCard(m: String = "mac1") = card(null, LiveCard.id(m))

  fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

  fun Notification.labels() = actions.orEmpty().map { it.title.toString() }

  fun Notification.action(label: String) = actions.first { it.title == label }

  /** Fires a PendingIntent as the system does when the user taps, and lets the app handle it. */
  fun fire(pi: PendingIntent, fillIn: Intent? = null) {
    pi.send(app, 0, fillIn)
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun foreground(yes: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
    ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
      importance = if (yes) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
    },
  ))
}
