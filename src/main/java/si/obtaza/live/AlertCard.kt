package si.obtaza.live

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import org.json.JSONArray
import org.json.JSONObject

/**
 * Alert notifications for agents: one card per alert, grouped per agent and loudness under a
 * summary, with inline answer actions.
 */
object AlertCard {

  /**
   * Cards are posted with id 0 under their own tag, and summaries with this id under the group
   * name. tidy and cancel rely on that split.
   */
  private const val SUMMARY_ID = 1
  /**
   * Key of the typed text in a reply action's RemoteInput results.
   */
  const val WORDS = "words"

  /** The route the user currently has open in the app. */
  @Volatile var front = ""

  /**
   * Records the place open in the app from its qoop URI, whose first route segment is the authority:
   * "qoop://inbox?view=board" gives "/inbox?view=board".
   */
  @JvmName("setFrontUri")
  fun setFront(qoopUri: String) { front = "/" + qoopUri.substringAfter("://") }

  // (kind, channel name, channel description).
  private val KINDS = listOf(
    Triple("waits", "Waits on you", "An agent waits on you"),
    Triple("failed", "Failed", "An agent failed"),
    Triple("qass_now", "qass card, now", "A question qass asks you now"),
    Triple("qass_later", "qass card, later", "A question qass asks you for later"),
    Triple("done", "Done", "An agent finished"),
    Triple("started", "New agent started", "A new agent started"),
    Triple("schedule_ran", "Schedule ran", "A schedule ran"),
    Triple("new_device", "New device", "A device was added to your account"),
  )

  // Answers being sent, with the notification as it was shown before "Sending" replaced it.
  private class Pending(
    val tag: String, val at: String, val ntag: String?, val nid: Int, val shown: Notification, val words: String?,
  )
  private val pending = mutableListOf<Pending>()

  private const val NOT_SENT = "Not sent. Try again, or tap to open"

  /** kind × sound → channel id. */
  fun channel(kind: String, quiet: Boolean): String = when {
    // These two ids are also the loud and quiet defaults that show falls back to.
    kind == "waits" && !quiet -> "alerts"
    kind == "done" && quiet -> "done"
    else -> kind + if (quiet) "_silent" else "_sound"
  }

  /** Creates every alert channel, with and without sound. */
  fun channels(nm: NotificationManager) {
    for ((kind, name, about) in KINDS) for (quiet in listOf(false, true)) {
      // A new device gets only a loud channel.
      if (kind == "new_device" && quiet) continue
      val id = channel(kind, quiet)
      val importance = if (quiet) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH
      val ch = NotificationChannel(id, if (quiet) "$name, silent" else name, importance).apply {
        description = about + if (quiet) ". No sound." else ". With sound, over other apps."
      }
      // KINDS lists "waits" first, so the loud "alerts" channel already exists when "failed"
      // reaches this lookup, even on a first run.
      val alerts = nm.getNotificationChannel("alerts")
      // A new failed_sound channel starts from the settings of the shared alerts channel.
      if (id == "failed_sound" && nm.getNotificationChannel(id) == null && alerts != null) {
        // Only a failed_sound that does not exist yet takes these values. The lower importance
        // wins, so a user who turned "alerts" down is not made louder.
        ch.importance = minOf(importance, alerts.importance)
        ch.setSound(alerts.sound, alerts.audioAttributes)
        ch.enableVibration(alerts.shouldVibrate())
      }
      nm.createNotificationChannel(ch)
    }
  }

  /** Stores the agents' display names, a JSON object keyed by m. */
  fun names(ctx: Context, json: String) { LiveCard.prefs(ctx).edit().putString("names", json).apply() }

  /**
   * Null when no names are stored, the JSON does not parse, or the name is empty. The summary then
   * has no subtext.
   */
  private fun nameOf(ctx: Context, m: String): String? {
    return runCatching {
      val s = LiveCard.prefs(ctx).getString("names", null) ?: return null
      JSONObject(s).optString(m)
    }.getOrNull()?.takeIf { it.isNotEmpty() }
  }

  /** One agent's card, posted into its group beneath the summary. */
  fun show(ctx: Context, data: Map<String, String>, sentMs: Long, timeoutMs: Long = 0) {
    LiveCard.channels(ctx)
    // An alert is dropped if it lacks a tag, a parseable "qoro" object, or an m inside that
    // object.
    val tag = data["tag"]?.takeIf { it.isNotEmpty() } ?: return
    val blob = runCatching { JSONObject(data["qoro"] ?: "") }.getOrNull() ?: return
    val m = blob.optString("m").takeIf { it.isNotEmpty() } ?: return
    val target = mapOf("w" to blob.optString("w"), "t" to blob.optString("t"), "r" to blob.optString("r"))
    // The terminal session the agent runs in, matched against the open pane.
    val session = data["session"] ?: ""
    // No alert when the user already has this place open.
    if (inFront(m, session, target)) return
    val nm = ctx.getSystemService(NotificationManager::class.java)
    val kind = data["channel"] ?: ""
    // "done" counts as quiet although it has no "_silent" suffix.
    val quiet = kind == "done" || kind.endsWith("_silent")

    // The channel the message names, if it exists here; otherwise the quiet or loud default.
    val id = if (kind.isNotEmpty() && nm.getNotificationChannel(kind) != null) kind
             else if (quiet) "done" else "alerts"

    val title = data["title"] ?: ""
    val subtitle = data["subtitle"] ?: ""
    val message = data["body"] ?: ""
    val body: CharSequence = when {
      // Subtitle in bold, the message on the next line.
      subtitle.isNotEmpty() && message.isNotEmpty() ->
        SpannableStringBuilder(subtitle).apply {
          // The span is set before the message is appended, so only the subtitle is bold.
          setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
          append("\n"); append(message)
        }
      // An empty subtitle shows the message alone, and an empty message shows the subtitle alone.
      subtitle.isEmpty() -> message
      else -> subtitle
    }
    val color = LiveCard.ink(state(data["notify"] ?: ""))
    // Quiet and loud alerts of one agent go into separate groups.
    val group = "alerts.$m." + if (quiet) "quiet" else "loud"

    // What the lock screen shows instead of the full card.
    val publicCard = NotificationCompat.Builder(ctx, id)
      .setSmallIcon(R.drawable.ic_live)
      .setColor(color)
      .setContentText(data["public"]?.takeIf { it.isNotEmpty() } ?: message)
      .build()

    val b = NotificationCompat.Builder(ctx, id)
      .setSmallIcon(R.drawable.ic_live)
      .setColor(color)
      .setContentTitle(title.takeIf { it.isNotEmpty() })
      .setContentText(subtitle.ifEmpty { message })
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setGroup(group)
      .setAutoCancel(true)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(publicCard)
      .setContentIntent(LiveCard.open(ctx, m, target))
      .setDeleteIntent(gone(ctx, tag))

    if (timeoutMs > 0) b.setTimeoutAfter(timeoutMs)

    // The alert's own time when it carries one, else the send time in seconds.
    val at = data["at"]?.toLongOrNull()
    // at is in seconds, for example sentMs 12_345 gives 12. exact records whether at came from the
    // alert itself. tag doubles as ntag with nid 0, matching how the card is posted.
    val a = Answer(m, target["w"] ?: "", target["t"] ?: "", target["r"] ?: "", tag,
                   at ?: (sentMs / 1000), at != null, tag, 0, session)
    when (data["category"]) {
      "menu" -> {
        b.addAction(button("Yes", act(ctx, a, "yes")))
        val program = data["program"] ?: ""
        b.addAction(reply(ctx, a, "No, and say what", "No, and tell ${programName(program)} what to do differently", "no"))
      }
      "card" -> card(ctx, b, a, data["card"] ?: "")
    }
    // A new card under this tag supersedes any answer still sending for the old one, so unsent
    // must not bring the old card back.
    replaced(tag, 0)
    val built = b.build()
    post(ctx, tag, 0, built)
    // The group summary; only the children alert.
    val summary = NotificationCompat.Builder(ctx, id)
      .setSmallIcon(R.drawable.ic_live)
      .setColor(color)
      .setGroup(group)
      .setGroupSummary(true)
      .setSubText(nameOf(ctx, m))
      .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
      .setAutoCancel(true)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setContentIntent(LiveCard.open(ctx, m, mapOf("w" to "0", "t" to "0", "r" to "question")))
      .build()
    post(ctx, group, SUMMARY_ID, summary)
    // keep spares the summary just posted, because the card above may not yet show in
    // activeNotifications.
    tidy(ctx, keep = group)
  }

  /// The first two options become buttons; the rest are offered as choices of the reply in words.
  private fun card(ctx: Context, b: NotificationCompat.Builder, a: Answer, json: String) {
    val o = runCatching { JSONObject(json) }.getOrNull() ?: return
    val options = o.optJSONArray("options") ?: JSONArray()
    val opts = (0 until options.length()).mapNotNull { options.optJSONObject(it) }
      .map { it.optString("key") to it.optString("label") }
    // Only the first two options become buttons. Entries that are not objects are skipped, and a
    // missing key or label becomes "".
    for ((key, label) in opts.take(2)) b.addAction(button(label, act(ctx, a, "option", key, json)))
    // Every answer carries the whole card JSON, and the reply offers the remaining labels as
    // choices.
    b.addAction(reply(ctx, a, "Answer in words", "Answer in words", "words", opts.drop(2).map { it.second }, json))
  }

  /** A plain action button that needs the device unlocked. */
  fun button(label: String, pi: PendingIntent): NotificationCompat.Action =
    NotificationCompat.Action.Builder(0, label, pi).setAuthenticationRequired(true).build()

  /** An inline reply action; choices are offered as suggestions for the typed words. */
  fun reply(ctx: Context, a: Answer, label: String, hint: String, verb: String, choices: List<String> = emptyList(), card: String = ""): NotificationCompat.Action {
    val input = RemoteInput.Builder(WORDS).setLabel(hint)
    if (choices.isNotEmpty()) input.setChoices(choices.toTypedArray())
    return NotificationCompat.Action.Builder(0, label, act(ctx, a, verb, reply = true, card = card))
      .addRemoteInput(input.build())
      .setAllowGeneratedReplies(false)
      .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
      .setShowsUserInterface(false)
      .setAuthenticationRequired(true)
      .build()
  }

  /** Display name of the coding program; an empty one reads "it". */
  private fun programName(p: String) = when (p) {
    "" -> "it"
    "claude" -> "Claude"
    "gemini" -> "Gemini"
    "codex" -> "Codex"
    "opencode" -> "OpenCode"
    else -> p.replaceFirstChar { it.uppercase() }
  }

  /** Fires when the user dismisses the card. Keyed on "gone|tag" so it does not collide with the answer intents. */
  private fun gone(ctx: Context, tag: String): PendingIntent =
    PendingIntent.getBroadcast(ctx, "gone|$tag".hashCode(),
      Intent(ctx, DismissReceiver::class.java).putExtra("gone", tag),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  /**
   * The request code hashes tag, verb and option key, so each button of a card gets its own
   * PendingIntent. FLAG_UPDATE_CURRENT lets a repost refresh the extras in place.
   */
  private fun act(ctx: Context, a: Answer, act: String, key: String = "", card: String = "", reply: Boolean = false): PendingIntent =
    PendingIntent.getBroadcast(ctx, "${a.tag}|$act|$key".hashCode(),
      Intent(ctx, AnswerReceiver::class.java)
        .putExtra("m", a.m).putExtra("w", a.w).putExtra("t", a.t).putExtra("r", a.r)
        .putExtra("tag", a.tag).putExtra("at", a.at.toString()).putExtra("exact", if (a.exact) "1" else "")
        .putExtra("act", act).putExtra("key", key).putExtra("card", card)
        .putExtra("ntag", a.ntag).putExtra("nid", a.nid).putExtra("session", a.session),
      // A reply must be mutable so the system can add the typed words; everything else stays immutable.
      (if (reply) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or PendingIntent.FLAG_UPDATE_CURRENT)

  /** Maps an alert kind to the live card state whose colour it uses. */
  private fun state(kind: String) = when (kind) {
    "failed" -> "failed"
    "done" -> "done"
    "started", "schedule_ran" -> "working"
    else -> "blocked"
  }

  /**
   * Whether the app is in the foreground with the place this alert is about already open.
   */
  private fun inFront(m: String, session: String, target: Map<String, String>): Boolean {
    val mine = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(mine)
    // In the background every alert is shown.
    if (mine.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return false
    // "/inbox?view=board" gives path "/inbox" and query "view=board"; without "?" the query is
    // empty.
    val (path, query) = front.split("?", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    // While the app is in the foreground, a done alert is never shown, whatever route is open.
    if (target["r"] == "done") return true
    // Questions are seen in the inbox, unless it is shown as a board.
    if (target["r"] == "question") return path.endsWith("/inbox") && !Regex("(^|&)view=board(&|$)").containsMatchIn(query)
    // Otherwise only the agent's own terminal pane counts.
    if (session.isNotEmpty()) {
      // The leading slash makes the first part empty: "/terminal/a%20b/s1/3" splits to "",
      // "terminal", "a%20b", "s1", "3". Agent and session are URL-decoded; the pane part is
      // compared as is.
      val s = path.split("/")
      return s.size == 5 && s[1] == "terminal" && Uri.decode(s[2]) == m
        && Uri.decode(s[3]) == session && s[4] == target["t"]
    }
    // Without a session, only done and question alerts can be suppressed.
    return false
  }

  fun post(ctx: Context, tag: String?, id: Int, n: Notification) {
    val nm = NotificationManagerCompat.from(ctx)
    // With notifications off or the permission missing, the card is dropped without error.
    if (!nm.areNotificationsEnabled()) return   // denied: drop it, never crash
    try { nm.notify(tag, id, n) } catch (_: SecurityException) {}
  }

  /** Takes down the cards with these tags and drops their pending answers. */
  fun cancel(ctx: Context, tags: List<String>) {
    synchronized(pending) { pending.removeAll { it.tag in tags } }
    val nm = NotificationManagerCompat.from(ctx)
    for (tag in tags) nm.cancel(tag, 0)
    // Cancelled cards are passed as gone because activeNotifications may still list them.
    tidy(ctx, gone = tags)
  }

  /**
   * Cancels alert group summaries that have no cards left, apart from the group in keep.
   * Cards with a tag in gone count as already removed.
   */
  fun tidy(ctx: Context, gone: List<String> = emptyList(), keep: String? = null) {
    val all = runCatching { ctx.getSystemService(NotificationManager::class.java)
      .activeNotifications.toList() }.getOrDefault(emptyList())
    fun isSummary(n: Notification) = n.flags and Notification.FLAG_GROUP_SUMMARY != 0
    val posts = all.filterNot { isSummary(it.notification) || (it.id == 0 && (it.tag ?: "") in gone) }
    val live = posts.mapNotNull { it.notification.group }.toSet()
    // Stale means an alert summary (id SUMMARY_ID, tag starting "alerts.") whose group has no card
    // left.
    val stale = all.filter { isSummary(it.notification) && it.id == SUMMARY_ID
      && (it.tag ?: "").startsWith("alerts.") && it.tag != keep && (it.tag ?: "") !in live }
    val nm = NotificationManagerCompat.from(ctx)
    for (s in stale) nm.cancel(s.tag, s.id)
  }

  fun busy(tag: String, at: String) = synchronized(pending) { pending.any { it.tag == tag && it.at == at } }

  /**
   * Marks an answer as being sent: remembers the shown notification and reposts it without its
   * actions, with "Sending" and the typed words.
   */
  fun sending(ctx: Context, tag: String, at: String, ntag: String?, nid: Int, words: String?) {
    // Nothing is recorded once the card is no longer shown.
    val shown = runCatching { ctx.getSystemService(NotificationManager::class.java)
      .activeNotifications.firstOrNull { it.tag == ntag && it.id == nid }?.notification
    }.getOrNull() ?: return   // the card is no longer shown
    // The card as shown is kept so unsent can restore it with its actions.
    synchronized(pending) { pending.add(Pending(tag, at, ntag, nid, shown, words)) }
    runCatching {
      // The builder adopts the notification it recovers, and build() keeps its buttons when none are
      // set, so it recovers a copy without them: the card cannot be answered twice while sending, and
      // the card kept for unsent keeps its buttons. setOnlyAlertOnce keeps the repost silent.
      val n = Notification.Builder.recoverBuilder(ctx, shown.clone().apply { actions = null }).setSubText("Sending")
        .setOnlyAlertOnce(true)
      if (words != null) n.setRemoteInputHistory(arrayOf<CharSequence>(words))
      n.build()
    }.getOrNull()?.let { post(ctx, ntag, nid, it) }
  }

  /** The notification was replaced, so its pending answer no longer applies. */
  fun replaced(ntag: String?, nid: Int) {
    synchronized(pending) { pending.removeAll { it.ntag == ntag && it.nid == nid } }
  }

  /** Reports pending answers (all, or those for one tag) as not sent on cards still shown. */
  fun unsent(ctx: Context, only: String? = null) {
    val back = synchronized(pending) {
      // Filtered and removed under one lock, so each pending answer is reported at most once.
      val b = pending.filter { only == null || it.tag == only }; pending.removeAll(b); b
    }
    val active = runCatching { ctx.getSystemService(NotificationManager::class.java)
      .activeNotifications.toList() }.getOrDefault(emptyList())
    for (p in back) for (s in active) {   // only cards that are still shown
      if (!(s.tag == p.ntag && s.id == p.nid)) continue
      // Live cards are handed to LiveCard with the "live." prefix stripped.
      if (p.tag.startsWith("live.")) { LiveCard.again(ctx, p.tag.removePrefix("live."), NOT_SENT); break }
      runCatching {
        // Built from the card as it was before "Sending", so the buttons come back along with the
        // note.
        val n = Notification.Builder.recoverBuilder(ctx, p.shown)
          .setSubText(NOT_SENT)
          .setOnlyAlertOnce(true)
        if (p.words != null) n.setRemoteInputHistory(arrayOf<CharSequence>(p.words))
        n.build()
      }.getOrNull()?.let { post(ctx, p.ntag, p.nid, it) }
      break
    }
  }

  data class Answer(
    val m: String, val w: String, val t: String, val r: String,
    val tag: String, val at: Long, val exact: Boolean,
    val ntag: String?, val nid: Int, val session: String = "",
  )
}
