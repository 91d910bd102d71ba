/*
 * Exposes reminder scheduling to React Native JavaScript. Each @ReactMethod checks its arguments,
 * then settles its Promise with resolve(null) or with reject and an error code. Pending intents,
 * the channel ID and the daily scheduling are left to TaskReminderContract. One-off task reminders
 * are registered with AlarmManager as RTC_WAKEUP alarms. When a permission is missing, the module
 * opens the matching system settings screen and rejects at once instead of waiting for the user.
 * showReminderPreview either posts a notification directly or sends a synthetic payload through
 * scheduleTaskReminder.
 */
package com.dallarel.alarm

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.dallarel.app.R

/**
 * Holds only the ReactApplicationContext, used both as the Android Context and for its package
 * name and resources.
 */
class AlarmModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AlarmModule"

  @ReactMethod
  fun scheduleTaskReminder(payload: ReadableMap, promise: Promise) {
    val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // JavaScript numbers arrive as doubles, so the lines below truncate them: a minutesBefore of
    // 10.9 becomes 10, and triggerAt is epoch milliseconds as a Long.
    val taskId = payload.getString("taskId")?.trim()
    val taskTitle = payload.getString("taskTitle")?.trim().orEmpty()
    val taskTimeLabel = payload.getString("taskTimeLabel")?.trim().orEmpty()
    val mode = payload.getString("mode")?.trim().orEmpty()
    val minutesBefore = payload.getDouble("minutesBefore").toInt()
    val triggerAt = payload.getDouble("triggerAt").toLong()

    if (taskId.isNullOrEmpty()) {
      promise.reject("TASK_ID_REQUIRED", "Task reminder requires a taskId.")
      return
    }

    // A trigger at or before now is rejected. Before rejecting, it still asks TaskReminderContract
    // to cancel whatever is scheduled for this taskId.
    if (triggerAt <= System.currentTimeMillis()) {
      TaskReminderContract.cancelScheduledReminder(reactContext, taskId)
      promise.reject("TRIGGER_IN_PAST", "Reminder time has already passed.")
      return
    }

    if (mode != TaskReminderContract.MODE_ALARM && mode != TaskReminderContract.MODE_NOTIFICATION) {
      promise.reject("INVALID_MODE", "Reminder mode must be alarm or notification.")
      return
    }

    // Checked for both modes, because notification mode shows a notification when it fires.
    if (!TaskReminderContract.canShowNotifications(reactContext)) {
      openAppNotificationSettings()
      promise.reject("NOTIFICATION_PERMISSION_REQUIRED", "Please allow notifications for Dallarel first.")
      return
    }

    // Only alarm mode insists on the exact-alarm permission. Notification mode on API S+ without
    // it continues and takes the inexact branch below.
    if (
      mode == TaskReminderContract.MODE_ALARM &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      !alarmManager.canScheduleExactAlarms()
    ) {
      openExactAlarmSettings()
      promise.reject("EXACT_ALARM_PERMISSION_REQUIRED", "Please allow exact alarms for Dallarel first.")
      return
    }

    // Cancelling before building the new PendingIntent means a rescheduled task goes through the
    // same cancel-then-set sequence every time.
    TaskReminderContract.cancelScheduledReminder(reactContext, taskId)

    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent. Apps targeting
    // API S+ must state mutability, hence FLAG_IMMUTABLE.
    val pendingIntent = TaskReminderContract.buildReminderPendingIntent(
      reactContext,
      taskId,
      taskTitle,
      taskTimeLabel,
      mode,
      minutesBefore,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // Fall back to an inexact alarm when exact alarms are not permitted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
      // Exact timing needs no permission before API S, and the exact-alarm permission from S on.
      alarmManager.setExactAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        triggerAt,
        pendingIntent,
      )
    } else {
      // Reached only in notification mode, since alarm mode without exact-alarm permission was
      // rejected above. The system may deliver this alarm later than triggerAt.
      alarmManager.setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        triggerAt,
        pendingIntent,
      )
    }

    promise.resolve(null)
  }

  @ReactMethod
  fun cancelTaskReminder(taskId: String, promise: Promise) {
    // The bridge types taskId as a non-null String, so only blank text needs rejecting here.
    if (taskId.isBlank()) {
      promise.reject("TASK_ID_REQUIRED", "Task reminder requires a taskId.")
      return
    }

    TaskReminderContract.cancelScheduledReminder(reactContext, taskId)
    promise.resolve(null)
  }

  @ReactMethod
  fun scheduleDailyReminder(payload: ReadableMap, promise: Promise) {
    // Same double-to-Int truncation as in scheduleTaskReminder; out-of-range values are clamped
    // further down rather than rejected.
    val reminderId = payload.getString("reminderId")?.trim()
    val title = payload.getString("title")?.trim().orEmpty()
    val body = payload.getString("body")?.trim().orEmpty()
    val hour = payload.getDouble("hour").toInt()
    val minute = payload.getDouble("minute").toInt()

    if (reminderId.isNullOrEmpty()) {
      promise.reject("REMINDER_ID_REQUIRED", "Daily reminder requires an id.")
      return
    }

    if (!TaskReminderContract.canShowNotifications(reactContext)) {
      openAppNotificationSettings()
      promise.reject("NOTIFICATION_PERMISSION_REQUIRED", "Please allow notifications for Dallarel first.")
      return
    }

    // Clears any existing schedule for this reminderId before a new one is set up.
    TaskReminderContract.cancelDailyReminder(reactContext, reminderId)

    // Blank title or body gets fixed default text. The clamps turn hour 25 into 23 and minute -7
    // into 0.
    TaskReminderContract.scheduleDailyReminder(
      reactContext,
      reminderId,
      title.ifBlank { "یادآوری روزانه" },
      body.ifBlank { "یادآوری جدیدی از راهمون داری." },
      hour.coerceIn(0, 23),
      minute.coerceIn(0, 59),
    )

    promise.resolve(null)
  }

  @ReactMethod
  fun cancelDailyReminder(reminderId: String, promise: Promise) {
    if (reminderId.isBlank()) {
      promise.reject("REMINDER_ID_REQUIRED", "Daily reminder requires an id.")
      return
    }

    TaskReminderContract.cancelDailyReminder(reactContext, reminderId)
    promise.resolve(null)
  }

  @ReactMethod
  fun showReminderPreview(mode: String, promise: Promise) {
    val trimmedMode = mode.trim()

    // The mode is compared after trimming, so " alarm " is accepted.
    if (trimmedMode != TaskReminderContract.MODE_ALARM && trimmedMode != TaskReminderContract.MODE_NOTIFICATION) {
      promise.reject("INVALID_MODE", "Preview mode must be alarm or notification.")
      return
    }

    // Notification preview skips AlarmManager and the permission checks, posting straight away.
    if (trimmedMode == TaskReminderContract.MODE_NOTIFICATION) {
      showImmediateNotificationPreview()
      promise.resolve(null)
      return
    }

    // The fixed taskId "preview-alarm" makes each new preview go through cancelScheduledReminder
    // for the same id. The two-second lead keeps triggerAt ahead of the past-time check.
    val payload = Arguments.createMap().apply {
      putString("taskId", "preview-alarm")
      putString("taskTitle", "نمونه آلارم راهمون")
      putString("taskTimeLabel", "چند ثانیه دیگر")
      putString("mode", TaskReminderContract.MODE_ALARM)
      putDouble("minutesBefore", 0.0)
      putDouble("triggerAt", (System.currentTimeMillis() + 2_000L).toDouble())
    }

    // The same promise is passed on, so the permission rejections of scheduleTaskReminder also
    // apply to the alarm preview.
    scheduleTaskReminder(payload, promise)
  }

  private fun showImmediateNotificationPreview() {
    val notificationManager =
      reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Creating a channel whose ID already exists does not reset its importance, so repeating this
    // call costs nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        TaskReminderContract.CHANNEL_REMINDER,
        "Task reminders",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Dallarel task reminder notifications"
      }
      notificationManager.createNotificationChannel(channel)
    }

    // getLaunchIntentForPackage can return null. The notification then simply has no tap action.
    val launchIntent = reactContext.packageManager.getLaunchIntentForPackage(reactContext.packageName)
    val pendingIntent = launchIntent?.let {
      PendingIntent.getActivity(
        reactContext,
        TaskReminderContract.requestCode("preview-notification-open"),
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    val builder = NotificationCompat.Builder(reactContext, TaskReminderContract.CHANNEL_REMINDER)
      .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setLargeIcon(BitmapFactory.decodeResource(reactContext.resources, R.mipmap.ic_launcher))
      .setContentTitle("نمونه اعلان راهمون")
      .setContentText("این فقط یک اعلان تستی برای بررسی ظاهر یادآور محلی است.")
      .setStyle(
        NotificationCompat.BigTextStyle().bigText(
          "این فقط یک اعلان تستی برای بررسی ظاهر یادآور محلی است."
        )
      )
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setAutoCancel(true)

    pendingIntent?.let(builder::setContentIntent)

    // The key is constant, so each preview reuses the ID that TaskReminderContract derives from
    // it.
    notificationManager.notify(
      TaskReminderContract.notificationId("preview-notification"),
      builder.build(),
    )
  }

  /**
   * Called only from the API S+ branch of scheduleTaskReminder. The package: URI targets this
   * app's own settings page.
   */
  private fun openExactAlarmSettings() {
    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
      data = Uri.parse("package:${reactContext.packageName}")
      // NEW_TASK is required because the activity is started from an application context rather
      // than an Activity.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    reactContext.startActivity(intent)
  }

  private fun openAppNotificationSettings() {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
      // EXTRA_APP_PACKAGE selects this app's page in notification settings.
      putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    reactContext.startActivity(intent)
  }
}
