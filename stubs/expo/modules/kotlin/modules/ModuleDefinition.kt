// Stand-in for the Expo module runtime's module definition DSL (expo-modules-core runs on no JVM):
// what a module declares in definition(), in the forms that this project's modules use.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** One function: its parameters' types, and a body that takes the converted arguments. */
class FunctionDefinition(val types: List<KType>, val async: Boolean, val body: (List<Any?>, Promise?) -> Any?)

class ModuleDefinitionData(val name: String, val functions: Map<String, FunctionDefinition>, val onDestroy: List<() -> Unit>)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, FunctionDefinition>()
  private val onDestroy = mutableListOf<() -> Unit>()

  fun Name(name: String) { this.name = name }

  /** The events that the module sends; AppContext hands on whatever it sends. */
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) {}

  fun <R> Function(name: String, body: () -> R) = add(name, FunctionDefinition(emptyList(), false) { _, _ -> body() })

  // An extension ranks below the member above, so a lambda without parameters takes that one.
  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0) -> R) =
    add(name, FunctionDefinition(listOf(typeOf<P0>()), false) { a, _ -> body(a[0] as P0) })

  inline fun <reified P0, reified P1, R> Function(name: String, noinline body: (P0, P1) -> R) =
    add(name, FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>()), false) { a, _ -> body(a[0] as P0, a[1] as P1) })

  /** Its result resolves the promise; Unit resolves it with no value. */
  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, FunctionDefinition(listOf(typeOf<P0>()), true) { a, p -> p!!.resolve(body(a[0] as P0).takeIf { it != Unit }) })

  /** It settles the trailing promise itself. */
  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1, Promise) -> Unit) =
    add(name, FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>()), true) { a, p -> body(a[0] as P0, a[1] as P1, p!!) })

  fun OnDestroy(body: () -> Unit) { onDestroy += body }

  fun add(name: String, function: FunctionDefinition) { functions[name] = function }

  fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
