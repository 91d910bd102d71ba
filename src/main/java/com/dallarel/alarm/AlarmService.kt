/*
 * Rings a foreground alarm for one scheduled task until the service is destroyed. onStartCommand
 * copies the task's extras into fields, makes sure the alarm channel exists, promotes the service
 * with an ongoing notification, then starts a looping tone and a repeating vibration.
 * buildNotification and buildSummary read those fields, so the fields must be set before the
 * notification is built. The notification's stop action broadcasts to AlarmStopReceiver, and
 * tapping it opens AlarmActivity with the same task extras. onDestroy releases the player and
 * cancels the vibration.
 */
package com.dallarel.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

import com.dallarel.app.R

class AlarmService : Service() {

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * Stays empty when the extra is missing; it is then used as-is in the request-code keys and
     * the stop intent.
     */
    private var taskId: String = ""
    private var taskTitle: String = "کار برنامه‌ریزی‌شده"
    private var taskTimeLabel: String = ""
    private var minutesBefore: Int = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Extras are trimmed; a missing or blank title falls back to the fixed default title,
        // while a missing time label stays empty.
        taskId = intent?.getStringExtra(TaskReminderContract.EXTRA_TASK_ID)?.trim().orEmpty()
        taskTitle = intent?.getStringExtra(TaskReminderContract.EXTRA_TASK_TITLE)?.trim().orEmpty()
            .ifBlank { "کار برنامه‌ریزی‌شده" }
        taskTimeLabel = intent?.getStringExtra(TaskReminderContract.EXTRA_TASK_TIME_LABEL)?.trim().orEmpty()
        minutesBefore = intent?.getIntExtra(TaskReminderContract.EXTRA_MINUTES_BEFORE, 0) ?: 0

        // The channel must exist before the notification is posted to it on API 26+, so this runs
        // before startForeground.
        createChannel()
        startForeground(TaskReminderContract.FOREGROUND_NOTIFICATION_ID, buildNotification())
        startSound()
        startVibration()
        // Not sticky: if the system kills the service, it is not recreated, because no intent
        // would be redelivered to fill the task fields.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Releasing the player and cancelling the vibration here is the only thing that silences
        // the looping tone and the endless vibration pattern.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        vibrator?.cancel()
        vibrator = null
        super.onDestroy()
    }

    /**
     * With minutesBefore = 10 and label "09:30", the result is the countdown text for 10 minutes,
     * then " • 09:30". Zero or a negative value gives the "time has arrived" text instead, and a
     * blank label drops the separator.
     */
    private fun buildSummary(): String {
        val minuteText = if (minutesBefore > 0) {
            "$minutesBefore دقیقه تا زمان انجام این کار باقی مانده"
        } else {
            "زمان انجام این کار فرا رسیده است"
        }
        return if (taskTimeLabel.isBlank()) minuteText else "$minuteText • $taskTimeLabel"
    }

    private fun buildNotification(): Notification {
        val stopIntent = Intent(this, AlarmStopReceiver::class.java).apply {
            action = TaskReminderContract.ACTION_STOP
            putExtra(TaskReminderContract.EXTRA_TASK_ID, taskId)
        }
        // The "-stop" and "-activity" suffixes give the two PendingIntents different request
        // codes, so FLAG_UPDATE_CURRENT on one does not overwrite the other's extras.
        val stopPendingIntent = PendingIntent.getBroadcast(
            this,
            TaskReminderContract.requestCode("$taskId-stop"),
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val openIntent = Intent(this, AlarmActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(TaskReminderContract.EXTRA_TASK_ID, taskId)
            putExtra(TaskReminderContract.EXTRA_TASK_TITLE, taskTitle)
            putExtra(TaskReminderContract.EXTRA_TASK_TIME_LABEL, taskTimeLabel)
            putExtra(TaskReminderContract.EXTRA_MINUTES_BEFORE, minutesBefore)
        }
        val openPendingIntent = PendingIntent.getActivity(
            this,
            TaskReminderContract.requestCode("$taskId-activity"),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Ongoing keeps the user from swiping the alarm away, so the stop action or the opened
        // activity is the way out.
        return NotificationCompat.Builder(this, TaskReminderContract.CHANNEL_ALARM)
            .setContentTitle(taskTitle)
            .setContentText(buildSummary())
            .setStyle(NotificationCompat.BigTextStyle().bigText(buildSummary()))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(openPendingIntent)
            .addAction(0, "توقف", stopPendingIntent)
            .build()
    }

    private fun createChannel() {
        // Notification channels exist only from API 26; older versions use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            TaskReminderContract.CHANNEL_ALARM,
            "Task alarms",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Dallarel loud task alarms"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // Creating a channel that already exists does not reset settings the user has changed,
            // so these values apply mainly on first creation.
            setBypassDnd(true)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun startSound() {
        // A second start while ringing releases the old player first, so two tones never overlap.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null

        val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val player = MediaPlayer()
        // A missing or unreadable tone leaves the alarm silent; the notification and vibration
        // still run.
        mediaPlayer = try {
            player.apply {
                setDataSource(this@AlarmService, alarmUri!!)
                // The tone loops until onDestroy stops it.
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            player.release()
            null
        }
    }

    private fun startVibration() {
        // Cancels any earlier pattern before a new vibrator is fetched, so repeated starts do not
        // stack vibrations.
        vibrator?.cancel()
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        // Pattern: wait 0 ms, vibrate 800 ms, pause 450 ms, vibrate 800 ms. A repeat index of 0
        // restarts it from the beginning until cancel is called.
        val pattern = longArrayOf(0, 800, 450, 800)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(pattern, 0)
        }
    }
}
