/*
 * Stand-in for the Expo Modules API's Module and ModuleDefinition (expo-modules-core cannot be
 * built here): the members this project calls, plus call(), which does what the JavaScript side
 * does when it calls a module function by name.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun call(name: String, vararg args: Any?): Any? = definition().functions.getValue(name)(args.toList())
}

class ModuleDefinitionData(val functions: Map<String, (List<Any?>) -> Any?>)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  // The host registers modules by class here, so the name is not kept.
  fun Name(@Suppress("UNUSED_PARAMETER") name: String) = Unit

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <R, P0> Function(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }

  fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }

  fun build() = ModuleDefinitionData(functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
