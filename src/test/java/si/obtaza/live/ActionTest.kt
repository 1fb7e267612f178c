/*
 * Checks what the app does when the user acts on its notification cards: answer buttons, typed
 * replies, swipes and taps. Each test posts a card through Host's push helpers, finds it with card
 * or liveCard, and fires one of its PendingIntents with fire, which idles the main looper so the
 * receiver has run before the asserts. An answer works in two steps: the receiver marks the card
 * Sending and asks Android for AnswerService, then runAnswerService plays Android starting that
 * service, after which the card reads as not sent.
 */
package si.obtaza.live

import android.app.Notification
import android.app.RemoteInput
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

class ActionTest : Host() {
  /**
   * The sub-text is where these tests read a card's sending state.
   */
  private fun Notification.subText() = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()

  /** Android starting the service that the receiver asked for, which runs the headless task. */
  private fun runAnswerService(): Intent {
    // Takes the oldest service start from Robolectric's queue, so each call consumes one; with
    // none queued it is null and the next line fails.
    val started = shadowOf(app).nextStartedService
    assertEquals(AnswerService::class.java.name, started.component!!.className)
    // Hands the receiver's intent to the service as Android would, with no flags and start id 1.
    Robolectric.buildService(AnswerService::class.java, started).create().startCommand(0, 1)
    return started
  }

  /**
   * Fills in the typed words under the action's remote inputs, as the system does when the user
   * replies from the card.
   */
  private fun words(action: Notification.Action, text: String) = Intent().also {
    RemoteInput.addResultsToIntent(action.remoteInputs, it, Bundle().apply { putCharSequence(AlertCard.WORDS, text) })
  }

  @Test
  fun answerShowsSendingRunsTheTaskAndComesBackUnsent() {
    alert("q1", "category" to "menu", "session" to "s1", "at" to "77")
    fire(card("q1")!!.action("Yes").actionIntent)
    assertEquals("Sending", card("q1")!!.subText())
    assertNull(card("q1")!!.actions)
    val started = runAnswerService()
    // Mac, workspace, terminal and reason come from the qoro JSON that Host.alert sends; text is
    // empty because Yes carries no words.
    val fields = listOf("m", "w", "t", "r", "tag", "at", "exact", "act", "key", "card", "session", "text")
    assertEquals(listOf("mac1", "1", "2", "blocked", "q1", "77", "1", "yes", "", "", "s1", ""),
      fields.map { started.getStringExtra(it) })
    // No JavaScript answers here, so the task ends without the card being taken down.
    assertEquals("Not sent. Try again, or tap to open", card("q1")!!.subText())
    // The buttons come back, so the user can try again.
    assertEquals(listOf("Yes", "No, and say what"), card("q1")!!.labels())
  }

  @Test
  fun repeatedTapWhileSendingIsIgnored() {
    alert("q1", "category" to "menu")
    val yes = card("q1")!!.action("Yes").actionIntent
    fire(yes)
    // The second tap lands while the card still reads Sending.
    fire(yes)
    assertNotNull(shadowOf(app).nextStartedService)
    // Only the first tap asked for a service.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun typedReplyIsSentWithItsWords() {
    alert("q1", "category" to "menu")
    val no = card("q1")!!.action("No, and say what")
    fire(no.actionIntent, words(no, "use tabs"))
    assertEquals("use tabs", runAnswerService().getStringExtra("text"))
  }

  @Test
  fun answerThatMayNotStartTheServiceIsNotSentAndHoldsNoWakeLock() {
    alert("q1", "category" to "menu")
    // Ends the service that earlier tests left running, which releases the wake lock they took.
    Robolectric.buildService(AnswerService::class.java).create().destroy()
    // Throws as Android does when an app in the background may not start a service.
    val background = object : ContextWrapper(app) {
      override fun startService(service: Intent?): ComponentName? = throw IllegalStateException("Not allowed to start service")
    }
    // Calls the receiver directly with that context, using the Intent that the Yes PendingIntent
    // wraps.
    AnswerReceiver().onReceive(background, shadowOf(card("q1")!!.action("Yes").actionIntent).savedIntent)
    assertEquals("Not sent. Try again, or tap to open", card("q1")!!.subText())
    // Passes whether no wake lock was made at all or the last one is released.
    assertNotEquals(true, ShadowPowerManager.getLatestWakeLock()?.isHeld)
  }

  @Test
  fun liveCardReplyIsRedrawnByTheLiveCardWhenNotSent() {
    LiveCard.setMacs(app, listOf("mac1"))
    // The ev asks about workspace 1, terminal 2, the terminal that r, w and t name as blocked, so
    // the live card offers answers.
    live("mac1", 1, "blocked" to "1", "r" to "blocked", "w" to "1", "t" to "2",
      "ev" to """{"reason":"blocked","workspace":1,"terminal":2,"at":100,"ask":true}""")
    val no = liveCard()!!.action("No, and say what")
    fire(no.actionIntent, words(no, "stop"))
    assertEquals("Sending", liveCard()!!.subText())
    // The answer names the live card's tag rather than an alert tag.
    assertEquals("live.mac1", runAnswerService().getStringExtra("tag"))
    assertEquals("Not sent. Try again, or tap to open", liveCard()!!.subText())
    assertEquals(2, liveCard()!!.actions.size)
  }

  @Test
  fun swipingTheLastAlertTidiesItsSummary() {
    alert("q1")
    alert("q2")
    val deleted = card("q1")!!.deleteIntent
    // Cancelling the card plays the swipe; firing the delete intent afterwards is what the app
    // sees.
    nm.cancel("q1", 0)
    fire(deleted)
    // q2 still shows, so the summary, tagged alerts.mac1.loud with id 1, stays.
    assertNotNull(card("alerts.mac1.loud", 1))
    nm.cancel("q2", 0)
    // The same delete intent fires again; with no alert left the summary goes.
    fire(deleted)
    assertNull(card("alerts.mac1.loud", 1))
  }

  @Test
  fun swipedRunStaysAwayUntilAnotherRun() {
    LiveCard.setMacs(app, listOf("mac1"))
    live("mac1", 1, "working" to "1", "run" to "r1")
    val deleted = liveCard()!!.deleteIntent
    nm.cancelAll()
    fire(deleted)
    // A newer update of the same run r1 stays hidden; only a new run brings the card back.
    live("mac1", 2, "working" to "2", "run" to "r1")
    assertNull(liveCard())
    live("mac1", 3, "working" to "2", "run" to "r2")
    assertNotNull(liveCard())
  }

  @Test
  fun swipeNearTheTimeoutIsNotADismissal() {
    LiveCard.setMacs(app, listOf("mac1"))
    live("mac1", 1, "working" to "1", "run" to "r1")
    val deleted = liveCard()!!.deleteIntent
    // Moves the main looper's clock 29 minutes on before the swipe; the test expects a delete that
    // late not to count as dismissing the run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
    fire(deleted)
    live("mac1", 2, "working" to "1", "run" to "r1")
    assertNotNull(liveCard())
  }

  @Test
  fun tappingACardOpensItsPlaceInTheApp() {
    alert("q1")
    fire(card("q1")!!.contentIntent)
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    // m, w, t and r come from the qoro JSON in Host.alert.
    assertEquals(Uri.parse("qoop://pushed?m=mac1&w=1&t=2&r=blocked"), opened.data)
    // The package limits the intent to this app.
    assertEquals(app.packageName, opened.`package`)
  }
}
