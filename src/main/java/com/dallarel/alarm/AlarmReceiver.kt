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
 * Handles task reminders, keyed by task_id, and daily reminders, keyed by reminder_id, from a
 * single broadcast.
 */
class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val taskId = intent.getStringExtra("task_id")?.trim().orEmpty()
    val reminderId = intent.getStringExtra("reminder_id")?.trim().orEmpty()
    val taskTitle = intent.getStringExtra("task_title")?.trim().orEmpty()
    val taskTimeLabel = intent.getStringExtra("task_time_label")?.trim().orEmpty()
    val mode = intent.getStringExtra("mode")?.trim().orEmpty()
    val minutesBefore = intent.getIntExtra("minutes_before", 0)
    val title = intent.getStringExtra("title")?.trim().orEmpty()
    val body = intent.getStringExtra("body")?.trim().orEmpty()
    val repeatDaily = intent.getBooleanExtra("repeat_daily", false)
    val hour = intent.getIntExtra("hour", 0)
    val minute = intent.getIntExtra("minute", 0)

    // A broadcast with neither id cannot be attributed to a reminder and is ignored.
    if (taskId.isBlank() && reminderId.isBlank()) {
      return
    }

    // Alarm mode starts the foreground service and the alarm screen instead of posting a
    // notification here.
    if (mode == "alarm" && taskId.isNotBlank()) {
      val foregroundIntent = Intent(context, AlarmService::class.java).apply {
        putExtra("task_id", taskId)
        putExtra("task_title", taskTitle)
        putExtra("task_time_label", taskTimeLabel)
        putExtra("minutes_before", minutesBefore)
      }
      ContextCompat.startForegroundService(context, foregroundIntent)

      val activityIntent = Intent(context, AlarmActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        putExtra("task_id", taskId)
        putExtra("task_title", taskTitle)
        putExtra("task_time_label", taskTimeLabel)
        putExtra("minutes_before", minutesBefore)
      }

      context.startActivity(activityIntent)
      return
    }

    // Each daily reminder fires once and then schedules its next occurrence. Missing hour or
    // minute extras default to 0. Raw title and body are passed on, so blanks get the default text
    // again on the next firing.
    if (repeatDaily && reminderId.isNotBlank()) {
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

    // Everything else is treated as a task notification, keyed by taskId.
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
    // A positive minutesBefore produces the countdown wording, e.g. 15 gives "15 …". Zero or
    // negative produces the due-now wording.
    val lead = if (minutesBefore > 0) {
      "$minutesBefore دقیقه تا زمان انجام «$taskTitle» باقی مانده"
    } else {
      "زمان انجام «$taskTitle» فرا رسیده است"
    }

    if (taskTimeLabel.isBlank()) {
      return lead
    }

    // The time label is appended after a bullet only when it is present.
    return "$lead • $taskTimeLabel"
  }

  private fun showNotification(
    context: Context,
    notificationKey: String,
    title: String,
    body: String,
  ) {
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

    val builder = NotificationCompat.Builder(context, "dallarel_task_reminder")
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
    notificationManager.notify(TaskReminderContract.notificationId(notificationKey), notification)
  }

  /**
   * This runs before every notification, so the channel exists even when the app has not opened
   * since install.
   */
  private fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val channel = NotificationChannel(
      "dallarel_task_reminder",
      "Task reminders",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "Dallarel task reminder notifications"
    }

    notificationManager.createNotificationChannel(channel)
  }
}
