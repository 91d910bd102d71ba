/*
 * Stand-in for React Native's ReactHost, which can't run on the JVM (its runtime needs native
 * libraries built for Android devices and a JavaScript bundle). Starting it makes the React context
 * and the native modules of every package; callNativeMethod is what the JavaScript side's
 * `NativeModules.<module>.<method>(...)` call does: it reaches the module's @ReactMethod with a
 * promise that records how it settled.
 */
package com.facebook.react

import android.content.Context

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private val nativeModules = LinkedHashMap<String, NativeModule>()

  private var reactContext: ReactApplicationContext? = null

  /** The component that the running surface shows, and whether it renders with fabric. */
  var mainComponentName: String? = null
    private set

  var fabricEnabled: Boolean = false
    private set

  fun start(mainComponentName: String, fabricEnabled: Boolean) {
    this.mainComponentName = mainComponentName
    this.fabricEnabled = fabricEnabled
    if (reactContext != null) return
    val reactContext = ReactApplicationContext(context)
    packages
        .flatMap { it.createNativeModules(reactContext) }
        .associateByTo(nativeModules) { it.getName() }
    this.reactContext = reactContext
  }

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  /** JavaScript numbers arrive as doubles and objects as maps, as over the real bridge. */
  fun callNativeMethod(moduleName: String, methodName: String, vararg args: Any?): PromiseImpl {
    val module = checkNotNull(getNativeModule(moduleName)) { "No native module $moduleName" }
    val method =
        module.javaClass.methods.single {
          it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        }
    val promise = PromiseImpl()
    // Always appends a promise, so only methods whose last parameter is a Promise can be called
    // here.
    method.invoke(module, *args.map(::fromJavaScript).toTypedArray(), promise)
    return promise
  }

  /**
   * Lists pass through unconverted, while the real bridge hands arrays over as ReadableArray.
   */
  private fun fromJavaScript(value: Any?): Any? =
      when (value) {
        is Number -> value.toDouble()
        is Map<*, *> ->
            JavaOnlyMap().apply { value.forEach { (key, item) -> put(key as String, fromJavaScript(item)) } }
        else -> value
      }
}
