/*
 * Handles reminder broadcasts. It reads every known extra, trimming strings and defaulting missing
 * ones to empty, 0 or false, then picks one of three outcomes. Alarm-mode task reminders start
 * AlarmService in the foreground and open AlarmActivity. Daily reminders post a notification and
 * ask TaskReminderContract to schedule the next occurrence. Every other broadcast posts a task
 * notification built by buildTaskNotificationBody. Notifications go through showNotification,
 * which ensures the shared channel exists and attaches a tap intent to the launch activity when
 * there is one.
 */
package com.dallarel.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.dallarel.app.R

/**
 * Holds no state; everything it needs comes from the intent extras.
 */
class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val taskId = intent.getStringExtra(TaskReminderContract.EXTRA_TASK_ID)?.trim().orEmpty()
    val reminderId = intent.getStringExtra(TaskReminderContract.EXTRA_REMINDER_ID)?.trim().orEmpty()
    val taskTitle = intent.getStringExtra(TaskReminderContract.EXTRA_TASK_TITLE)?.trim().orEmpty()
    val taskTimeLabel = intent.getStringExtra(TaskReminderContract.EXTRA_TASK_TIME_LABEL)?.trim().orEmpty()
    val mode = intent.getStringExtra(TaskReminderContract.EXTRA_MODE)?.trim().orEmpty()
    val minutesBefore = intent.getIntExtra(TaskReminderContract.EXTRA_MINUTES_BEFORE, 0)
    val title = intent.getStringExtra(TaskReminderContract.EXTRA_TITLE)?.trim().orEmpty()
    val body = intent.getStringExtra(TaskReminderContract.EXTRA_BODY)?.trim().orEmpty()
    val repeatDaily = intent.getBooleanExtra(TaskReminderContract.EXTRA_REPEAT_DAILY, false)
    val hour = intent.getIntExtra(TaskReminderContract.EXTRA_HOUR, 0)
    val minute = intent.getIntExtra(TaskReminderContract.EXTRA_MINUTE, 0)

    // A broadcast carrying neither id is ignored.
    if (taskId.isBlank() && reminderId.isBlank()) {
      return
    }

    // Alarm handling needs a taskId. An alarm-mode intent with only a reminderId falls through to
    // the later branches.
    if (mode == TaskReminderContract.MODE_ALARM && taskId.isNotBlank()) {
      val foregroundIntent = Intent(context, AlarmService::class.java).apply {
        putExtra(TaskReminderContract.EXTRA_TASK_ID, taskId)
        putExtra(TaskReminderContract.EXTRA_TASK_TITLE, taskTitle)
        putExtra(TaskReminderContract.EXTRA_TASK_TIME_LABEL, taskTimeLabel)
        putExtra(TaskReminderContract.EXTRA_MINUTES_BEFORE, minutesBefore)
      }
      // ContextCompat uses startForegroundService on API 26+ and startService below it.
      ContextCompat.startForegroundService(context, foregroundIntent)

      val activityIntent = Intent(context, AlarmActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        putExtra(TaskReminderContract.EXTRA_TASK_ID, taskId)
        putExtra(TaskReminderContract.EXTRA_TASK_TITLE, taskTitle)
        putExtra(TaskReminderContract.EXTRA_TASK_TIME_LABEL, taskTimeLabel)
        putExtra(TaskReminderContract.EXTRA_MINUTES_BEFORE, minutesBefore)
      }

      // NEW_TASK is mandatory because a BroadcastReceiver context is not an Activity.
      context.startActivity(activityIntent)
      return
    }

    if (repeatDaily && reminderId.isNotBlank()) {
      // The "daily-" prefix keeps the daily notification key apart from task keys, which are the
      // raw taskId. The raw title and body are passed on below, so the defaults are applied again
      // at each firing.
      showNotification(
        context,
        "daily-$reminderId",
        title.ifBlank { "یادآوری روزانه" },
        body.ifBlank { "یادآوری جدیدی از راهمون داری." },
      )

      // Schedule the next daily occurrence.
      TaskReminderContract.scheduleDailyReminder(
        context,
        reminderId,
        title,
        body,
        hour,
        minute,
      )
      return
    }

    // Reached by notification-mode task reminders and by any broadcast not handled above.
    val notificationTitle = "یادآوری کار"
    val notificationBody = buildTaskNotificationBody(
      taskTitle = taskTitle,
      taskTimeLabel = taskTimeLabel,
      minutesBefore = minutesBefore,
    )

    showNotification(context, taskId, notificationTitle, notificationBody)
  }

  private fun buildTaskNotificationBody(
    taskTitle: String,
    taskTimeLabel: String,
    minutesBefore: Int,
  ): String {
    // For minutesBefore 15 the lead includes the count 15. For 0 or a negative value it uses the
    // due-now sentence instead.
    val lead = if (minutesBefore > 0) {
      "$minutesBefore دقیقه تا زمان انجام «$taskTitle» باقی مانده"
    } else {
      "زمان انجام «$taskTitle» فرا رسیده است"
    }

    if (taskTimeLabel.isBlank()) {
      return lead
    }

    // With a label of 09:30 the result is the lead, then " • ", then 09:30.
    return "$lead • $taskTimeLabel"
  }

  private fun showNotification(
    context: Context,
    notificationKey: String,
    title: String,
    body: String,
  ) {
    // Runs on every notification, so the channel exists even if no earlier code created it.
    ensureChannel(context)

    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val pendingIntent = launchIntent?.let {
      PendingIntent.getActivity(
        context,
        TaskReminderContract.requestCode("$notificationKey-open"),
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    val builder = NotificationCompat.Builder(context, TaskReminderContract.CHANNEL_REMINDER)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setAutoCancel(true)

    if (pendingIntent != null) {
      builder.setContentIntent(pendingIntent)
    }

    val notification = builder.build()

    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Reusing a key replaces the earlier notification with that ID.
    notificationManager.notify(TaskReminderContract.notificationId(notificationKey), notification)
  }

  private fun ensureChannel(context: Context) {
    // Channels exist only from API 26; older versions use the builder priority alone.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val channel = NotificationChannel(
      TaskReminderContract.CHANNEL_REMINDER,
      "Task reminders",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "Dallarel task reminder notifications"
    }

    notificationManager.createNotificationChannel(channel)
  }
}
