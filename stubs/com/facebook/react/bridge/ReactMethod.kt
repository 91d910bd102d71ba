/* Stand-in for React Native's ReactMethod, which can't run on the JVM: marks what JavaScript may call. */
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
