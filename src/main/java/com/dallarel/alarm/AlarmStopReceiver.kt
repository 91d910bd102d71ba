/*
 * Ends a ringing alarm when the stop action of AlarmService's notification arrives: a broadcast
 * with that action becomes a stopService call, and a broadcast with any other action returns
 * without doing anything.
 */
package com.dallarel.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the stop action of AlarmService's notification. Stopping the service ends the alarm,
 * since its onDestroy stops sound and vibration.
 */
class AlarmStopReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != TaskReminderContract.ACTION_STOP) {
      return
    }

    context.stopService(Intent(context, AlarmService::class.java))
  }
}
