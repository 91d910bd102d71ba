/*
 * Stand-in for React Native's ReactApplicationContext, which can't run on the JVM: the
 * application's context, as the native modules see it.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext)
