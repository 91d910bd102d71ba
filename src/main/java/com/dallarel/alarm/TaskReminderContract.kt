/*
 * Holds the shared keys and helpers for scheduling, firing and cancelling task reminders and daily
 * reminders through AlarmReceiver. Request codes and notification IDs are derived from string
 * keys, and the "daily-" prefix keeps a daily reminder's values apart from a task with the same
 * id. The two kinds also use different data URIs, which makes their intents distinct under
 * Intent.filterEquals. Each cancel method rebuilds a PendingIntent that matches the scheduled one
 * in component, action, data and request code. Extras play no part in that match, so placeholder
 * values work.
 */
package com.dallarel.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import java.util.Calendar

import kotlin.math.abs

object TaskReminderContract {
    const val ACTION_TRIGGER = "com.dallarel.task_reminder.TRIGGER"
    const val ACTION_STOP = "com.dallarel.task_reminder.STOP"

    const val EXTRA_REMINDER_ID = "reminder_id"
    const val EXTRA_TASK_ID = "task_id"
    const val EXTRA_TASK_TITLE = "task_title"
    const val EXTRA_TASK_TIME_LABEL = "task_time_label"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_MODE = "mode"
    const val EXTRA_MINUTES_BEFORE = "minutes_before"
    const val EXTRA_REPEAT_DAILY = "repeat_daily"
    const val EXTRA_HOUR = "hour"
    const val EXTRA_MINUTE = "minute"

    const val MODE_ALARM = "alarm"
    const val MODE_NOTIFICATION = "notification"

    const val CHANNEL_REMINDER = "dallarel_task_reminder"
    const val CHANNEL_ALARM = "dallarel_task_alarm"

    /**
     * This is a single fixed id, so a new alarm service notification replaces the one already
     * showing.
     */
    const val FOREGROUND_NOTIFICATION_ID = 41000

    private const val REQUEST_CODE_OFFSET = 21000
    private const val NOTIFICATION_ID_OFFSET = 31000

    /**
     * % runs before abs, so abs never sees Int.MIN_VALUE. The result is always 21000..120999, e.g.
     * a hash of -123456 gives 23456 + 21000 = 44456. Different keys can share a code.
     */
    fun requestCode(key: String): Int = abs(key.hashCode() % 100000) + REQUEST_CODE_OFFSET

    /**
     * Uses the same hashing as requestCode, shifted to 31000..130999, so the reminder notification
     * for a given key can be cancelled by recomputing its id.
     */
    fun notificationId(key: String): Int = abs(key.hashCode() % 100000) + NOTIFICATION_ID_OFFSET

    fun buildReminderIntent(
        context: Context,
        taskId: String,
        taskTitle: String,
        taskTimeLabel: String,
        mode: String,
        minutesBefore: Int,
    ): Intent =
        Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_TRIGGER
            // A per-task data URI keeps intents for different tasks distinct under filterEquals,
            // even when their request codes happen to collide.
            data = Uri.parse("dallarel://task-reminder/$taskId")
            putExtra(EXTRA_TASK_ID, taskId)
            putExtra(EXTRA_TASK_TITLE, taskTitle)
            putExtra(EXTRA_TASK_TIME_LABEL, taskTimeLabel)
            putExtra(EXTRA_MODE, mode)
            putExtra(EXTRA_MINUTES_BEFORE, minutesBefore)
        }

    /**
     * The request code depends only on taskId, so rescheduling the same task with
     * FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent rather than creating a
     * second one.
     */
    fun buildReminderPendingIntent(
        context: Context,
        taskId: String,
        taskTitle: String,
        taskTimeLabel: String,
        mode: String,
        minutesBefore: Int,
        flags: Int,
    ): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode(taskId),
            buildReminderIntent(
                context = context,
                taskId = taskId,
                taskTitle = taskTitle,
                taskTimeLabel = taskTimeLabel,
                mode = mode,
                minutesBefore = minutesBefore,
            ),
            flags,
        )

    fun cancelScheduledReminder(context: Context, taskId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The title, label, mode and minutes are placeholders; only the component, action, data
        // URI and request code must match the scheduled intent.
        val pendingIntent = buildReminderPendingIntent(
            context = context,
            taskId = taskId,
            taskTitle = "",
            taskTimeLabel = "",
            mode = MODE_NOTIFICATION,
            minutesBefore = 0,
            flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // This removes the pending alarm, then invalidates the PendingIntent token itself, and
        // finally clears any reminder notification already shown for the task.
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId(taskId))
    }

    fun buildDailyReminderIntent(
        context: Context,
        reminderId: String,
        title: String,
        body: String,
        hour: Int,
        minute: Int,
    ): Intent =
        Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_TRIGGER
            // The daily scheme differs from the task-reminder scheme, so a task and a daily
            // reminder with the same id never match each other.
            data = Uri.parse("dallarel://daily-reminder/$reminderId")
            putExtra(EXTRA_REMINDER_ID, reminderId)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_MODE, MODE_NOTIFICATION)
            putExtra(EXTRA_REPEAT_DAILY, true)
            putExtra(EXTRA_HOUR, hour)
            putExtra(EXTRA_MINUTE, minute)
        }

    /**
     * The "daily-" prefix keeps the request code apart from requestCode(taskId) for a task with an
     * identical id.
     */
    fun buildDailyReminderPendingIntent(
        context: Context,
        reminderId: String,
        title: String,
        body: String,
        hour: Int,
        minute: Int,
        flags: Int,
    ): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode("daily-$reminderId"),
            buildDailyReminderIntent(context, reminderId, title, body, hour, minute),
            flags,
        )

    /**
     * Example: at 14:00:30, hour 9 and minute 0 give tomorrow 09:00:00. Hour 14 and minute 0 also
     * roll to tomorrow, because a target equal to or before now is moved forward one day.
     */
    fun nextDailyTriggerAt(hour: Int, minute: Int): Long {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Seconds are zeroed only on the target, so a target within the current minute counts as
        // past and moves to the next day.
        if (!target.after(now)) {
            target.add(Calendar.DAY_OF_YEAR, 1)
        }
        return target.timeInMillis
    }

    fun scheduleDailyReminder(
        context: Context,
        reminderId: String,
        title: String,
        body: String,
        hour: Int,
        minute: Int,
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = buildDailyReminderPendingIntent(
            context = context,
            reminderId = reminderId,
            title = title,
            body = body,
            hour = hour,
            minute = minute,
            flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // This schedules one RTC_WAKEUP firing at the next occurrence, allowed even during device
        // idle. The intent carries the hour, minute and repeat flag with it.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            nextDailyTriggerAt(hour, minute),
            pendingIntent,
        )
    }

    fun cancelDailyReminder(context: Context, reminderId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Hour, minute, title and body do not take part in matching, so zeros and empty strings
        // locate the scheduled intent.
        val pendingIntent = buildDailyReminderPendingIntent(
            context = context,
            reminderId = reminderId,
            title = "",
            body = "",
            hour = 0,
            minute = 0,
            flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(notificationId("daily-$reminderId"))
    }

    fun canShowNotifications(context: Context): Boolean {
        // Below API 33 this reports true without any check; from API 33 on it asks
        // NotificationManager whether notifications are enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        return (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
    }
}
