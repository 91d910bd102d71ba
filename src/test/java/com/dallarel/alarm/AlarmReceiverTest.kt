/*
 * Tests what happens when a reminder broadcast reaches the AlarmReceiver registered in the
 * manifest. Alarm mode starts AlarmService and AlarmActivity, while notification mode and daily
 * reminders post notifications, and broadcasts without a usable id do nothing. fire sends the
 * broadcast and idles the main looper so the receiver has run before the asserts. The service
 * tests then create AlarmService by hand and inspect its foreground notification, media player and
 * vibrator.
 */
package com.dallarel.alarm

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Vibrator

import java.io.IOException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A reminder firing: the broadcast that AlarmManager sends, delivered to the manifest's receiver. */
@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
  private lateinit var app: Application
  private lateinit var notificationManager: NotificationManager

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Gives every data source empty media info, so ShadowMediaPlayer treats any tone URI as
    // playable media.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
  }

  private fun fire(intent: Intent) {
    app.sendBroadcast(intent)
    // sendBroadcast only queues delivery; idling the main looper is what runs onReceive.
    shadowOf(app.mainLooper).idle()
  }

  private fun fireTask(title: String, label: String, mode: String, minutesBefore: Int) =
    fire(TaskReminderContract.buildReminderIntent(app, "task-1", title, label, mode, minutesBefore))

  private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)

  @Test
  fun alarmModeRingsInForegroundUntilStopActionEndsIt() {
    fireTask("Write report", "10:30", TaskReminderContract.MODE_ALARM, 5)

    // Robolectric only records a started service without creating it, so the test builds
    // AlarmService from this intent and drives its lifecycle itself.
    val serviceIntent = shadowOf(app).nextStartedService
    assertEquals(AlarmService::class.java.name, serviceIntent.component?.className)
    val activityIntent = shadowOf(app).nextStartedActivity
    assertEquals(AlarmActivity::class.java.name, activityIntent.component?.className)
    assertEquals("Write report", activityIntent.getStringExtra(TaskReminderContract.EXTRA_TASK_TITLE))
    assertEquals(5, activityIntent.getIntExtra(TaskReminderContract.EXTRA_MINUTES_BEFORE, 0))
    // The receiver posts no notification itself in alarm mode; the only one is the service's
    // foreground notification checked below.
    assertEquals(0, shadowOf(notificationManager).size())

    var player: ShadowMediaPlayer? = null
    // Captures the shadow of the MediaPlayer the service creates, so playback state can be read
    // both while ringing and after the stop.
    ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    val service = Robolectric.buildService(AlarmService::class.java, serviceIntent).create().startCommand(0, 1)
    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals(TaskReminderContract.CHANNEL_ALARM, notification.channelId)
    assertEquals("Write report", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("5 دقیقه تا زمان انجام این کار باقی مانده • 10:30", notification.text())
    assertEquals(
      AlarmActivity::class.java.name,
      shadowOf(notification.contentIntent).savedIntent.component?.className,
    )
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    assertTrue(player!!.isReallyPlaying && player!!.state.name == "STARTED")
    assertTrue(vibrator.isVibrating)

    val stop = notification.actions.single()
    assertEquals("توقف", stop.title)
    // Sending the stop action's PendingIntent delivers its broadcast. Robolectric records the
    // resulting stopService without destroying the service, so destroy is called by hand to run
    // onDestroy.
    stop.actionIntent.send()
    shadowOf(app.mainLooper).idle()

    assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    service.destroy()
    assertFalse(vibrator.isVibrating)
    // END is the state ShadowMediaPlayer reports after release, not merely after stop.
    assertEquals("END", player!!.state.name)
  }

  @Test
  fun unreadableAlarmToneStillVibratesUnderTheNotification() {
    val tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    // Opening the default alarm tone now throws IOException, so the service has to survive a
    // failed player and still post its foreground notification and vibrate.
    ShadowMediaPlayer.addException(DataSource.toDataSource(app, tone), IOException("no such file"))

    val service = Robolectric.buildService(AlarmService::class.java, Intent(app, AlarmService::class.java))
      .create().startCommand(0, 1)

    assertEquals(TaskReminderContract.CHANNEL_ALARM, shadowOf(service.get()).lastForegroundNotification.channelId)
    assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    service.destroy()
  }

  @Test
  fun dailyReminderPostsNotificationAndSchedulesNextDay() {
    fire(TaskReminderContract.buildDailyReminderIntent(app, "water", "", "A glass", 9, 15))

    // The daily notification uses the id that notificationId gives for "daily-" plus the reminder
    // id. The blank title falls back to the default while the body is kept, and firing schedules
    // the next 09:15 by itself.
    val posted = shadowOf(notificationManager).getNotification(TaskReminderContract.notificationId("daily-water"))
    assertEquals("یادآوری روزانه", posted.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("A glass", posted.text())
    val next = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
    assertEquals(TaskReminderContract.nextDailyTriggerAt(9, 15), next.triggerAtMs)
    assertEquals("water", shadowOf(next.operation).savedIntent.getStringExtra(TaskReminderContract.EXTRA_REMINDER_ID))
  }

  @Test
  fun taskNotificationTextFollowsMinutesBeforeAndTimeLabel() {
    val id = TaskReminderContract.notificationId("task-1")

    fireTask("Write report", "10:30", TaskReminderContract.MODE_NOTIFICATION, 15)
    val countdown = shadowOf(notificationManager).getNotification(id)
    assertEquals("یادآوری کار", countdown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("15 دقیقه تا زمان انجام «Write report» باقی مانده • 10:30", countdown.text())
    assertEquals(TaskReminderContract.CHANNEL_REMINDER, countdown.channelId)

    // Zero minutes and a blank label switch to the text for a task whose time has come, with no
    // time suffix; notification mode never starts the service.
    fireTask("Write report", " ", TaskReminderContract.MODE_NOTIFICATION, 0)
    assertEquals("زمان انجام «Write report» فرا رسیده است", shadowOf(notificationManager).getNotification(id).text())
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun broadcastWithNeitherIdIsIgnored() {
    // A blank task id, and a broadcast with neither a task id nor a reminder id, must post, start
    // and open nothing.
    fire(TaskReminderContract.buildReminderIntent(app, " ", "Write report", "", TaskReminderContract.MODE_ALARM, 0))
    fire(Intent(app, AlarmReceiver::class.java).putExtra(TaskReminderContract.EXTRA_REPEAT_DAILY, true))

    assertEquals(0, shadowOf(notificationManager).size())
    assertNull(shadowOf(app).nextStartedService)
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
