/* Stand-in for React Native's ReactContextBaseJavaModule, which can't run on the JVM. */
package com.facebook.react.bridge

/**
 * Drops the context; React Native's keeps it for getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(
    @Suppress("UNUSED_PARAMETER") reactContext: ReactApplicationContext,
) : NativeModule
