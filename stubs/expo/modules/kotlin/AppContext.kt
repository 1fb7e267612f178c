// Stand-in for the Expo module runtime (expo-modules-core runs on no JVM): it loads the modules that
// expo-module.config.json names, as an Expo app registers its own modules, and plays the JavaScript
// side: it calls a module's functions by name with arguments as JavaScript passes them, settles the
// promises of async functions, hands sent events to a listener and runs OnDestroy.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.reflect.KType

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  /** Receives each event a module sends: the module's name, the event's name and its body. */
  var onEvent: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> }

  private val modules = mutableMapOf<String, Pair<Module, ModuleDefinitionData>>()

  /** Loads the modules that the config's "android" part lists. */
  fun load(config: File = File("expo-module.config.json")): AppContext {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    return this
  }

  /** A synchronous Function's result; a failure throws, as it does in JavaScript. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val f = find(module, function)
    check(!f.async) { "$function is async" }
    return f.body(convert(f.types, args), null)
  }

  /** An AsyncFunction's promise, once settled. */
  fun callAsync(module: String, function: String, vararg args: Any?): Settled {
    val f = find(module, function)
    check(f.async) { "$function is not async" }
    val promise = Settled()
    try {
      f.body(convert(f.types, args), promise)
    } catch (e: CodedException) {
      promise.reject(e.code, e.message, e)
    }
    return promise.await()
  }

  fun emit(module: Module, name: String, body: Map<String, Any?>?) {
    val from = modules.entries.first { it.value.first === module }.key
    onEvent(from, name, body)
  }

  /** Runs every module's OnDestroy, as the host does when the app goes. */
  fun destroy() {
    for ((_, definition) in modules.values) definition.onDestroy.forEach { it() }
    modules.clear()
  }

  private fun find(module: String, function: String) = modules[module]?.second?.functions?.get(function)
    ?: throw IllegalArgumentException("No function $module.$function")

  private fun convert(types: List<KType>, args: Array<out Any?>): List<Any?> {
    require(types.size == args.size) { "Expected ${types.size} arguments, got ${args.size}" }
    return types.zip(args) { type, arg -> convert(type, arg) }
  }

  /** JavaScript's numbers are doubles, its arrays lists and a Uint8Array a list of bytes. */
  private fun convert(type: KType, value: Any?): Any? = when (type.classifier) {
    Int::class -> (value as Number).toInt()
    Long::class -> (value as Number).toLong()
    ByteArray::class -> value as? ByteArray ?: (value as List<*>).map { (it as Number).toByte() }.toByteArray()
    List::class -> (value as List<*>).map { convert(type.arguments[0].type!!, it) }
    else -> value
  }

  /** A promise that JavaScript awaits. */
  class Settled : Promise {
    private val done = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) {
      if (done.count == 0L) return
      this.value = value
      done.countDown()
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      if (done.count == 0L) return
      this.code = code
      this.message = message
      done.countDown()
    }

    fun await(): Settled = apply { check(done.await(30, TimeUnit.SECONDS)) { "The promise never settled" } }
  }
}
