// Stand-in for React Native's headless JS task config (see HeadlessJsTaskService): which task to run,
// with what data.
package com.facebook.react.jstasks

class HeadlessJsTaskConfig(
  val taskKey: String, val data: Map<String, Any?>, val timeout: Long, val isAllowedInForeground: Boolean,
)
