/*
 * Checks the QoopLive functions the app's JavaScript calls: making channels, listing macs, ending
 * a live card, telling the module which place the app shows, cancelling cards and naming
 * summaries. js loads the modules from expo-module.config.json on first use, and call passes
 * arguments as JavaScript would. setFront hides an alert only while the app is in the foreground,
 * which foreground sets on Robolectric's ActivityManager.
 */
package si.obtaza.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Looper
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** QoopLive as the app's JavaScript calls it, through the Expo runtime that loads expo-module.config.json. */
class QoopLiveTest : Host() {
  private val js by lazy { AppContext(app).load() }

  private fun call(function: String, vararg args: Any?) = js.call("QoopLive", function, *args)

  /**
   * A question alert names workspace 0 and terminal 0.
   */
  private fun question(tag: String, vararg data: Pair<String, String>) =
    alert(tag, "qoro" to """{"m":"mac1","w":"0","t":"0","r":"question"}""", *data)

  @Test
  fun channelsMakesTheStatusAndEveryAlertChannelAndDropsTheOldOne() {
    // An old live channel exists beforehand, and channels deletes it.
    nm.createNotificationChannel(NotificationChannel("live", "Live", NotificationManager.IMPORTANCE_LOW))
    call("channels")
    val ids = nm.notificationChannels.map { it.id }.toSet()
    // Sixteen channel ids in all once the old one is gone.
    assertEquals(16, ids.size)
    assertTrue(ids.containsAll(listOf("status", "alerts", "waits_silent", "done", "done_sound", "failed_sound", "new_device_sound")))
    assertFalse("live" in ids || "new_device_silent" in ids)
    assertNull(nm.getNotificationChannel("status").sound)
  }

  @Test
  fun newFailedChannelIsNoLouderThanTheAlertsChannel() {
    // The user had lowered alerts; the new failed_sound takes that lower importance.
    nm.createNotificationChannel(NotificationChannel("alerts", "Waits on you", NotificationManager.IMPORTANCE_LOW))
    call("channels")
    assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("failed_sound").importance)
  }

  @Test
  fun macNoLongerListedLosesItsCardAndState() {
    call("setMacs", listOf("mac1", "mac2"))
    live("mac1", 1, "working" to "1")
    // mac2 reaches seq 7; once unlisted and listed again, its seq 1 is shown, so its last seq was
    // forgotten.
    live("mac2", 7, "working" to "1")
    call("setMacs", listOf("mac1"))
    assertNull(liveCard("mac2"))
    call("setMacs", listOf("mac1", "mac2"))
    live("mac2", 1, "working" to "1")
    assertNotNull(liveCard("mac2"))
    call("end", "mac1")
    assertNull(liveCard("mac1"))
  }

  @Test
  fun alertsAboutThePlaceOpenInTheAppAreNotShown() {
    foreground(true)
    // With the inbox open a question alert is hidden, but not when the inbox shows its board view.
    call("setFront", "qoop://inbox")
    question("q1")
    assertNull(card("q1"))
    call("setFront", "qoop://inbox?view=board")
    question("q1")
    assertNotNull(card("q1"))
    // A terminal view of mac1, session s 1, terminal 2: an alert for that session and terminal is
    // hidden, one for terminal 3 is shown, and one with no session but the same mac and terminal
    // is hidden.
    call("setFront", "qoop://terminal/mac1/s%201/2")
    alert("b1", "session" to "s 1")
    assertNull(card("b1"))
    alert("b2", "session" to "s 1", "qoro" to """{"m":"mac1","w":"1","t":"3","r":"blocked"}""")
    assertNotNull(card("b2"))
    alert("d1", "qoro" to """{"m":"mac1","w":"1","t":"2","r":"done"}""")
    assertNull(card("d1"))
  }

  @Test
  fun inTheBackgroundEveryAlertIsShown() {
    foreground(false)
    call("setFront", "qoop://inbox")
    question("q1")
    assertNotNull(card("q1"))
  }

  @Test
  fun setFrontTidiesSummariesLeftWithoutCards() {
    question("q1")
    // The card goes and leaves its summary behind.
    nm.cancel("q1", 0)
    call("setFront", "qoop://inbox")
    assertNull(card("alerts.mac1.loud", 1))
  }

  @Test
  fun cancelTakesCardsDownAndDropsTheirPendingAnswers() {
    alert("q1", "category" to "menu", "at" to "5")
    // The Yes tap leaves an answer pending for q1 at 5, which cancel drops.
    fire(card("q1")!!.action("Yes").actionIntent)
    call("cancel", listOf("q1"))
    assertNull(card("q1"))
    assertNull(card("alerts.mac1.loud", 1))
    assertFalse(AlertCard.busy("q1", "5"))
  }

  @Test
  fun setNamesNamesTheSummaries() {
    // A JSON string from mac to name; the name becomes the summary's sub-text.
    call("setNames", """{"mac1":"Studio"}""")
    alert("q1")
    assertEquals("Studio", card("alerts.mac1.loud", 1)!!.extras.getString(Notification.EXTRA_SUB_TEXT))
  }

  @Test
  fun draws() = assertEquals(true, call("draws"))
}
