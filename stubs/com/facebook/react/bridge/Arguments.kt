// Stand-in for React Native's Arguments, whose native maps don't load on the JVM: a task's data as a
// plain map.
package com.facebook.react.bridge

import android.os.Bundle

object Arguments {
  @JvmStatic
  @Suppress("DEPRECATION")
  fun fromBundle(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }
}
