// Stand-in for the Expo module runtime's Module (expo-modules-core runs on no JVM): the base of a
// native module that AppContext loads, with the app context it runs in and its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Hands an event to JavaScript, that is to AppContext's listener. */
  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.emit(this, name, body)
}
