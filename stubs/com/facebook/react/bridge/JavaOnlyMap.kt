/* Stand-in for React Native's JavaOnlyMap, which can't run on the JVM: a map held in Java alone. */
package com.facebook.react.bridge

class JavaOnlyMap : WritableMap {
  private val values = HashMap<String, Any?>()

  internal fun put(key: String, value: Any?) {
    values[key] = value
  }

  override fun getString(name: String): String? = values[name] as String?

  override fun getDouble(name: String): Double =
      (values[name] ?: throw NoSuchElementException("No key $name")) as Double

  override fun putString(key: String, value: String?) = put(key, value)

  override fun putDouble(key: String, value: Double) = put(key, value)
}
