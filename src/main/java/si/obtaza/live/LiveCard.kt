package si.obtaza.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The per-Mac live card: a silent, promoted notification with a progress bar
 * and the pet as its tracker.
 */
object LiveCard {
    private const val DONE_MS = 10 * 60_000L
    /** How long a live card stays up without a new update. */
    private const val UP_MS = 30 * 60_000L
    /** Grace for an alert posted beside a live card. */
    private const val ALERT_BESIDE_MS = 2 * 60_000L
    private const val PREFS = "qoop-live"

    /** Channel of the per-Mac card. */
    const val LIVE = "status"

    const val ALERTS = "alerts"

    /** Group prefix of a mac's card. */
    const val CARD = "live."

    const val DONE = "done"
    private const val OLD_LIVE = "live"

    /**
     * Creates the live channel, drops the old one, and lets AlertCard
     * register its own channels.
     */
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.deleteNotificationChannel(OLD_LIVE)
        nm.createNotificationChannel(
            NotificationChannel(LIVE, "Live status", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "What your agents are doing, on the lock screen"
                setShowBadge(false)
                // Sound and vibration are fixed when the channel is first created, so this channel
                // stays silent.
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
        AlertCard.channels(nm)
    }

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The macs with a card now; cards for removed macs disappear. */
    fun setMacs(ctx: Context, keys: List<String>) {
        // On the first call nothing is stored, so no mac is ended.
        val previous = prefs(ctx).getStringSet("macs", null) ?: emptySet()
        prefs(ctx).edit().putStringSet("macs", keys.toSet()).apply()
        // Macs no longer listed lose their card and its state.
        for (gone in previous - keys.toSet()) end(ctx, gone)
    }

    /**
     * Cancels one mac's card and clears its seq, dismissal and pending ask.
     */
    fun end(ctx: Context, m: String) {
        val manager = NotificationManagerCompat.from(ctx)
        // Only the live id is cancelled here. last.$m stays, but draw refuses unlisted macs, so
        // again() posts nothing for it.
        manager.cancel(id(m)) // row, the live id
        prefs(ctx).edit()
            .remove("seq.$m")
            .remove("dismissed.$m")
            .remove("ask.$m")
            .apply()
    }

    fun id(m: String) = m.hashCode() // live and done post under one id

    /** Posts this mac's card from a push. */
    fun show(ctx: Context, data: Map<String, String>) {
        // This runs on every push so the channel exists before posting. Recreating an existing
        // channel keeps the user's settings for it.
        channels(ctx)
        val mac = data["m"] ?: return
        // Without a terminal event this stays the plain card.
        val ev = data["ev"]?.takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        val live = draw(ctx, mac, data, ev)
        // The draw result sets the alert's grace, so an alert gets ALERT_BESIDE_MS only when the
        // card itself was posted.
        if (ev != null) alert(ctx, mac, ev, live) else AlertCard.tidy(ctx)
    }

    /** Redraws the last card stored for this mac, with a note. */
    fun again(ctx: Context, m: String, note: String) {
        // The return inside runCatching leaves again() itself, so a missing stored card and
        // unreadable JSON both post nothing.
        val replay = runCatching { JSONObject(prefs(ctx).getString("last.$m", null) ?: return) }.getOrNull() ?: return
        // Stored values come back as strings. again bypasses the seq check and storing, and with
        // no event the title comes from line().
        draw(ctx, m, replay.keys().asSequence().associateWith { replay.optString(it) }, null, note, again = true)
    }

    /**
     * `true` when the card was posted, so an alert can ride beside it.
     */
    private fun draw(
        ctx: Context, mac: String, data: Map<String, String>, ev: JSONObject?,
        transientNote: String? = null, again: Boolean = false,
    ): Boolean {
        val prefs = prefs(ctx)
        // Macs not stored by setMacs are never drawn, so a push that arrives before its mac is
        // listed posts nothing and returns false.
        if (mac !in (prefs.getStringSet("macs", null) ?: emptySet())) return false

        // Repeated or out-of-order updates are dropped.
        if (!again) {
            // A missing or unparseable seq drops the update. An unseen mac reads as 0, so the
            // first accepted seq must be at least 1.
            val seq = data["seq"]?.toLongOrNull() ?: return false
            val shown = prefs.getLong("seq.$mac", 0)
            if (seq <= shown) return false
            // Kept so again() can redraw it.
            prefs.edit().putLong("seq.$mac", seq).putString("last.$mac", JSONObject(data).toString()).apply()
        }

        // Alert cards for states that have cleared go.
        listOfNotNull(
            "$mac.b".takeIf { (data["blocked"]?.toIntOrNull() ?: 0) == 0 },
            "$mac.f".takeIf { (data["failed"]?.toIntOrNull() ?: 0) == 0 },
        ).takeIf { it.isNotEmpty() }?.let { AlertCard.cancel(ctx, it) }

        // A blocked event stores its ask, or clears the old one.
        val state = ev?.takeIf { it.optString("reason") == "blocked" }
        if (state != null) {
            if (state.optBoolean("ask")) prefs.edit().putString("ask.$mac", state.toString()).apply()
            else prefs.edit().remove("ask.$mac").apply()
        }
        // Nothing is blocked, so no ask can be answered.
        if ((data["blocked"]?.toIntOrNull() ?: 0) == 0) prefs.edit().remove("ask.$mac").apply()
        // The stored ask counts only while this update names the same blocked terminal.
        val ask = prefs.getString("ask.$mac", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.takeIf { e ->
                if (ev != null) {
                    // at must match too, so an older ask for the same terminal stops counting once
                    // a newer blocked event arrives.
                    ev.optString("reason") == "blocked" &&
                        e.optInt("terminal") == ev.optInt("terminal") &&
                        e.optInt("workspace") == ev.optInt("workspace") &&
                        e.optLong("at") == ev.optLong("at")
                } else {
                    data["r"] == "blocked" &&
                        e.optString("terminal") == data["t"] &&
                        e.optString("workspace") == data["w"]
                }
            }

        // A run the user swiped away stays away.
        val completedRun = data["run"].orEmpty()
        val dismissedRun = prefs.getString("dismissed.$mac", null)
        // The seq and last card are already stored at this point, so an update for a dismissed run
        // still advances seq. Example: dismissed "r7" with run "r7" is dropped; run "r8", or no
        // run, clears the dismissal and posts.
        if (completedRun.isNotEmpty() && dismissedRun == completedRun) {
            return false
        }
        if (dismissedRun != null) prefs.edit().remove("dismissed.$mac").apply()

        val working = data["working"]?.toIntOrNull() ?: 0
        val blocked = data["blocked"]?.toIntOrNull() ?: 0
        val failed = data["failed"]?.toIntOrNull() ?: 0
        // A mac with only failures is not live: it gets the failed colour and title but the
        // finished card's short timeout.
        val live = working > 0 || blocked > 0
        val worst = when {
            blocked > 0 -> "blocked"
            failed > 0 -> "failed"
            !live -> DONE
            else -> "working"
        }
        // A blank name or title is left out. If both are blank the text is empty.
        val body = listOf(data["name"] ?: "", data["title"] ?: "")
            .filter(String::isNotBlank).joinToString( " · ")
        val now = SystemClock.elapsedRealtime()

        // The pet, drawn from its cell grid, is the large icon and the bar's tracker.
        val token = runCatching { pet(data["pet"]) }.getOrNull()
        val icon = token?.let(IconCompat::createWithBitmap)
        val b = NotificationCompat.Builder(ctx, LIVE)
            .setSmallIcon(R.drawable.ic_live)
            .setLargeIcon(token)
            .setContentTitle(
                ev?.let(::news)
                    ?: line(worst, blocked, failed, working)
            )
            .setContentText(body)
            .setStyle(bar(blocked, failed, working, live, icon))
            .setColor(ink(worst))
            .setShowWhen(false)
            .setGroup("$CARD$mac")
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(
                open(
                    ctx,
                    mac,
                    ev?.let {
                        // With an event, the card opens that event's terminal. Otherwise open
                        // reads only w, t and r from the push data.
                        mapOf(
                            "w" to it.optString("workspace"),
                            "t" to it.optString("terminal"),
                            "r" to it.optString("reason"),
                        )
                    } ?: data,
                ),
            )
        // Answer buttons while a matching ask is pending.
        if (ask != null && blocked > 0) {
            // While an answer for this ask is being sent, the buttons are withheld so it cannot be
            // sent twice.
            if (AlertCard.busy("$CARD$mac", ask.optLong("at").toString())) {
                b.setSubText("Sending") // a repeated tap names what is happening
            } else {
                b.addAction(AlertCard.button("Yes", answer(ctx, mac, ask, "yes")))
                b.addAction(AlertCard.reply(ctx, AlertCard.Answer(
                    mac, ask.optString("workspace"), ask.optString("terminal"), "blocked",
                    "$CARD$mac", ask.optLong("at"), true, null, id(mac),
                ), "No, and say what", "No, and tell it what to do differently", "no"))
            }
        }
        // A replay note replaces any "Sending" subtext.
        if (transientNote != null) b.setSubText(transientNote)

        // Only live cards carry a delete intent, so swiping a finished card records no dismissal.
        if (live) {
            b.setOngoing(true)
                .setRequestPromotedOngoing(true)
                .setShortCriticalText(
                    when {
                        // This shows the count for the worst state. The failed count appears only
                        // while something still works and nothing is blocked.
                        blocked > 0 -> "$blocked"
                        failed > 0 -> "$failed"
                        else -> "$working"
                    },
                )
                .setTimeoutAfter(UP_MS)
                .setDeleteIntent(dismiss(ctx, mac, completedRun, now))
        } else {
            b.setTimeoutAfter(DONE_MS)
        }

        val manager = NotificationManagerCompat.from(ctx)
        // These checks return false before posting, so an alert posted after a refused card gets
        // no grace.
        if (!manager.areNotificationsEnabled()) return false
        manager.getNotificationChannel(LIVE)?.let { c ->
            if (c.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return try {
            manager.notify(id(mac), b.build())
            true
        } catch (e: SecurityException) {
            false // runtime grant revoked between the check and the post
        }
    }

    /** Title naming the agent and what happened to it. */
    private fun news(ev: JSONObject): String {
        val workspace = ev.optString("name").ifBlank { "An agent" }
        return when (ev.optString("reason")) {
            "blocked" -> "$workspace needs you"
            "failed" -> "$workspace failed"
            else -> "$workspace finished"
        }
    }

    private fun alert(ctx: Context, mac: String, ev: JSONObject, beside: Boolean) {
        val blocked = ev.optString("reason") == "blocked"
        val failed = ev.optString("reason") == "failed"
        val title = if (blocked) "An agent is waiting for you"
            else if (failed) "An agent failed" else "An agent finished"
        val notify = if (blocked) "waits" else if (failed) "failed" else "done"
        // Without an explicit quiet flag, only a done event is quiet.
        val quiet = if (ev.has("quiet")) ev.optBoolean("quiet") else (ev.optString("reason") == "done")
        val json = JSONObject()
            .put("m", mac)
            .put("w", ev.optInt("workspace"))
            .put("t", ev.optInt("terminal"))
            .put("r", ev.optString("reason"))
        AlertCard.show(
            ctx, mapOf(
            "qoro" to json.toString(), "tag" to "$mac.${if (blocked) "b" else if (failed) "f" else "d"}",
            "notify" to notify, "channel" to AlertCard.channel(notify, quiet),
            "title" to ev.optString("name"), "body" to title, "public" to title,
        ), 0L, if (beside) ALERT_BESIDE_MS else 0L)
    }

    /** Deep link that answers the pending ask from a card button. */
    private fun answer(ctx: Context, mac: String, ev: JSONObject, c: String): PendingIntent {
        val uri = Uri.Builder().scheme("qoop").authority("answer")
            .appendQueryParameter("m", mac)
            .appendQueryParameter("w", ev.optString("workspace"))
            .appendQueryParameter("t", ev.optString("terminal"))
            .appendQueryParameter("a", ev.optString("at"))
            .appendQueryParameter("c", c)
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Yes uses id(mac)+1, and any other answer uses id(mac)+2, keeping both apart from the
        // open intent, which uses id(mac).
        return PendingIntent.getActivity(
            ctx, id(mac) + if (c == "yes") 1 else 2, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Fixed colour for each state. */
    fun ink(worst: String) = Color.parseColor(
        when (worst) {
            "blocked" -> "#FF8700"
            "failed" -> "#D700D7"
            "working" -> "#00AFFF"
            else -> "#00AF5F"
        },
    )

    /**
     * Draws the pet's cells, 12 pixels each, centred on a dark rounded tile.
     */
    private fun pet(json: String?): Bitmap? {
        json ?: return null
        val cells = runCatching { JSONArray(json) }.getOrNull() ?: return null
        // At most 64 cells on a grid no larger than 16 by 16 keeps the bitmap at most 16*12+48 =
        // 240 pixels square.
        if (cells.length() == 0 || cells.length() > 64) return null
        // A cell is [x, y, w, h, hex].
        var w = 0; var h = 0
        for (i in 0 until cells.length()) {
            val c = cells.getJSONArray(i)
            w = maxOf(w, c.getInt(0) + c.getInt(2))
            h = maxOf(h, c.getInt(1) + c.getInt(3))
        }
        if (w > 16 || h > 16) return null
        // Example: a figure 10 wide and 8 high gives edge 168, x0 (168-120)/2 = 24 and y0
        // (168-96)/2 = 36.
        val edge = maxOf(w, h) * 12 + 48 // padding around the figure
        val bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = Color.parseColor("#0F0F11") // dark backing
        canvas.drawRoundRect(RectF(0f, 0f, edge.toFloat(), edge.toFloat()), 12f * 2, 12f * 2, paint)
        val x0 = (edge - w * 12) / 2f; val y0 = (edge - h * 12) / 2f
        for (i in 0 until cells.length()) {
            val cell = cells.getJSONArray(i)
            // An unreadable colour paints white.
            paint.color = runCatching { Color.parseColor(cell.getString(4)) }.getOrNull() ?: Color.WHITE
            val x = x0 + cell.getInt(0) * 12; val y = y0 + cell.getInt(1) * 12
            canvas.drawRect(x, y, x + cell.getInt(2) * 12, y + cell.getInt(3) * 12, paint)
        }
        return bitmap
    }

    fun open(ctx: Context, m: String, data: Map<String, String>): PendingIntent {
        val uri = Uri.Builder().scheme("qoop").authority("pushed")
            .appendQueryParameter("m", m)
            .appendQueryParameter("w", data["w"] ?: "")
            .appendQueryParameter("t", data["t"] ?: "")
            .appendQueryParameter("r", data["r"] ?: "")
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            ctx, id(m), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Reports a swipe of the live card back to [dismissed]. */
    private fun dismiss(ctx: Context, mac: String, run: String, postedAt: Long): PendingIntent {
        val intent = Intent(ctx, DismissReceiver::class.java)
            .putExtra("m", mac).putExtra("run", run).putExtra("postedAt", postedAt)
        // FLAG_UPDATE_CURRENT refreshes run and postedAt on every live redraw, so the swipe window
        // is measured from the last update, not the first post.
        return PendingIntent.getBroadcast(
            ctx, id(mac), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun dismissed(ctx: Context, m: String, run: String, postedAt: Long) {
        // Only a swipe well before the timeout counts; later the card went by itself.
        if (run.isEmpty() || SystemClock.elapsedRealtime() - postedAt >= UP_MS - 60_000L) return
        prefs(ctx).edit().putString("dismissed.$m", run).apply()
    }

    private fun line(worst: String, blocked: Int, failed: Int, working: Int) = when (worst) {
        "blocked" -> if (blocked > 1) "$blocked of us need you" else "One of us needs you"
        "failed" -> if (failed > 1) "$failed of us failed" else "Something failed"
        "working" -> "On it, $working working"
        else -> "All done"
    }

    private fun bar(
        blocked: Int, failed: Int, working: Int,
        live: Boolean, icon: IconCompat?,
    ): NotificationCompat.ProgressStyle {
        // Each live segment is as long as its count, in blocked, failed, working order, and
        // progress is their sum, so the bar is always full. Example: 1 blocked and 3 working give
        // an orange segment of 1 and a blue one of 3, with progress 4.
        val segments = if (live) listOf(
            blocked to "blocked", failed to "failed", working to "working",
        ).filter { it.first > 0 } else listOf(1 to if (failed > 0) "failed" else DONE)
        return NotificationCompat.ProgressStyle()
            .setStyledByProgress(false)
            .setProgressSegments(
                segments.map {
                    NotificationCompat.ProgressStyle.Segment(it.first).setColor(ink(it.second))
                },
            )
            .setProgress(segments.sumOf { it.first })
            .also { if (icon != null) it.setProgressTrackerIcon(icon) }
    }
}
