/*
 * Checks how pushes become cards: the live card that sums up a mac's terminals, alerts shown
 * beside it, alert cards grouped under summaries with their answers, the channel each lands on,
 * and pushes that are dropped or handed on. Every test sends data through Host.push as FCM would
 * and reads what NotificationManager shows. macs lists mac1 before each test, after Host has reset
 * AlertCard, since live pushes for an unlisted mac are dropped.
 */
package si.obtaza.live

import android.app.Notification
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PushTest : Host() {
  /**
   * A blocked event with ask for workspace 1, terminal 2, used by the answer test.
   */
  private val ask = """{"reason":"blocked","name":"Home","workspace":1,"terminal":2,"at":100,"ask":true}"""

  @Before
  fun macs() = LiveCard.setMacs(app, listOf("mac1"))

  @Test
  fun liveCardShowsTheWorstStateWithTheCountsAndThePet() {
    // One blocked among two working gives the blocked title and color, and the pet gives the card
    // its large icon.
    live("mac1", 1, "working" to "2", "blocked" to "1", "name" to "Home", "title" to "Fix tests",
      "pet" to """[[0,0,2,2,"#ff0000"]]""")
    val n = liveCard()!!
    assertEquals(LiveCard.LIVE, n.channelId)
    assertEquals("One of us needs you", n.title())
    assertEquals("Home · Fix tests", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(Color.parseColor("#FF8700"), n.color)
    // The progress maximum is the count of terminals: 2 working plus 1 blocked.
    assertEquals(3, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    assertNotNull(n.getLargeIcon())
    // The card is ongoing while a terminal is working or blocked; an all-done card is not, as
    // liveCardTitles checks.
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
  }

  @Test
  fun liveCardTitles() {
    live("mac1", 1, "failed" to "2")
    assertEquals("2 of us failed", liveCard()!!.title())
    // With failed and working mixed, the title names no count.
    live("mac1", 2, "working" to "1", "failed" to "1")
    assertEquals("Something failed", liveCard()!!.title())
    // A push with no counts reads as all done.
    live("mac1", 3)
    assertEquals("All done", liveCard()!!.title())
    assertTrue(liveCard()!!.flags and Notification.FLAG_ONGOING_EVENT == 0)
  }

  @Test
  fun repeatedOlderOrUnnumberedUpdatesAndUnlistedMacsAreDropped() {
    live("mac1", 5, "working" to "1")
    // The same seq 5 again, an older seq 4 and a push with no seq are all dropped, so the title
    // still comes from the first push.
    live("mac1", 5, "blocked" to "1")
    live("mac1", 4, "blocked" to "1")
    push("kind" to "live", "m" to "mac1", "blocked" to "1")
    assertEquals("On it, 1 working", liveCard()!!.title())
    // mac2 isn't listed, so its push shows nothing.
    live("mac2", 1, "working" to "1")
    assertNull(liveCard("mac2"))
  }

  @Test
  fun blockedEventWithAskAddsAnswersWhileTheSameTerminalIsBlocked() {
    live("mac1", 1, "blocked" to "1", "ev" to ask)
    assertEquals("Home needs you", liveCard()!!.title())
    assertEquals(listOf("Yes", "No, and say what"), liveCard()!!.labels())
    // r, w and t name the terminal the ask was about, so the answers stay.
    live("mac1", 2, "blocked" to "1", "r" to "blocked", "w" to "1", "t" to "2")
    assertEquals(2, liveCard()!!.actions.size)
    // Another terminal is blocked now, and the answers go.
    live("mac1", 3, "blocked" to "1", "r" to "blocked", "w" to "1", "t" to "3")
    assertNull(liveCard()!!.actions)
    // Once the terminal stops being blocked, the same terminal blocking again doesn't bring the
    // old answers back.
    live("mac1", 4, "working" to "1")
    live("mac1", 5, "blocked" to "1", "r" to "blocked", "w" to "1", "t" to "2")
    assertNull(liveCard()!!.actions)
  }

  @Test
  fun liveEventPostsAnAlertBesideItUntilTheStateClears() {
    // The failed event posts its own alert, tagged with the mac and f, on the channel that
    // AlertCard.channel picks for failed.
    live("mac1", 1, "failed" to "1", "working" to "1", "ev" to """{"reason":"failed","name":"Home","workspace":1,"terminal":2}""")
    val beside = card("mac1.f")!!
    assertEquals("Home", beside.title())
    assertEquals(AlertCard.channel("failed", false), beside.channelId)
    // It times out after two minutes.
    assertEquals(2 * 60_000L, beside.timeoutAfter)
    // With no failed count left, the alert is taken down.
    live("mac1", 2, "working" to "1")
    assertNull(card("mac1.f"))
  }

  @Test
  fun alertCardIsGroupedUnderASummaryWithMenuAnswers() {
    // A silent channel puts the card in the quiet group, and the program's name goes into the
    // reply label.
    alert("q1", "channel" to "waits_silent", "title" to "Home", "body" to "Run it?", "category" to "menu", "program" to "codex")
    val n = card("q1")!!
    assertEquals("Home", n.title())
    assertEquals("waits_silent", n.channelId)
    assertEquals("alerts.mac1.quiet", n.group)
    assertEquals(listOf("Yes", "No, and say what"), n.labels())
    assertEquals("No, and tell Codex what to do differently", n.action("No, and say what").remoteInputs[0].label)
    // The summary is the card tagged with the group's name, with id 1.
    assertTrue(card("alerts.mac1.quiet", 1)!!.flags and Notification.FLAG_GROUP_SUMMARY != 0)
  }

  @Test
  fun cardOptionsBecomeTwoButtonsAndTheRestReplyChoices() {
    // Four options: the first two become buttons and the others the choices of the typed reply.
    val options = """{"options":[{"key":"a","label":"A"},{"key":"b","label":"B"},{"key":"c","label":"C"},{"key":"d","label":"D"}]}"""
    alert("q1", "category" to "card", "card" to options)
    val n = card("q1")!!
    assertEquals(listOf("A", "B", "Answer in words"), n.labels())
    assertEquals(listOf("C", "D"), n.action("Answer in words").remoteInputs[0].choices.map(CharSequence::toString))
  }

  @Test
  fun unknownChannelFallsBackToTheLoudOrQuietDefault() {
    // An unknown id ending in _sound falls back to alerts, one ending in _silent to done; a known
    // id is kept.
    alert("a", "channel" to "nope_sound")
    alert("b", "channel" to "nope_silent")
    alert("c", "channel" to "failed_sound")
    assertEquals("alerts", card("a")!!.channelId)
    assertEquals("done", card("b")!!.channelId)
    assertEquals("failed_sound", card("c")!!.channelId)
  }

  @Test
  fun badAlertsAreDropped() {
    // No tag, qoro that isn't JSON, and qoro without m.
    push("kind" to "alert", "qoro" to """{"m":"mac1"}""")
    push("kind" to "alert", "tag" to "t", "qoro" to "not json")
    push("kind" to "alert", "tag" to "t", "qoro" to """{"w":"1"}""")
    assertTrue(nm.activeNotifications.isEmpty())
  }

  @Test
  fun otherPushesGoToTheExpoHandler() {
    // A kind other than live or alert is shown from its title and body.
    push("kind" to "news", "title" to "Update", "body" to "Version 2 is out")
    val n = nm.activeNotifications.single().notification
    assertEquals("Update", n.title())
    assertEquals("Version 2 is out", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
  }
}
