/*
 * Exposes an Expo module named QoopLive whose functions mostly pass their arguments, plus the
 * React context, to LiveCard or AlertCard; when no React context exists, those context-dependent
 * calls are skipped.
 */
package si.obtaza.live

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class QoopLiveModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("QoopLive")

    Function("channels") {
      // Returns the result of LiveCard.channels, or null when the React context is missing.
      appContext.reactContext?.let { LiveCard.channels(it) }
    }

    Function("setMacs") { macs: List<String> ->
      appContext.reactContext?.let { LiveCard.setMacs(it, macs) }
    }

    Function("end") { mac: String ->
      appContext.reactContext?.let { LiveCard.end(it, mac) }
    }

    Function("draws") {
      // Always returns true without consulting other code.
      return@Function true
    }

    Function("setFront") { qoopUri: String ->
      AlertCard.setFront(qoopUri)
      appContext.reactContext?.let { AlertCard.tidy(it) }
    }

    Function("cancel") { tags: List<String> ->
      appContext.reactContext?.let {
        AlertCard.cancel(it, tags)
      }
    }

    Function("setNames") { names: String ->
      appContext.reactContext?.let { AlertCard.names(it, names) }
    }
  }
}
