/*
 * Exercises AlarmModule the way JavaScript calls it. Each test launches MainActivity, so the
 * application's ReactHost starts and builds the module, and then calls its promise-taking methods
 * by name through callNativeMethod. Results are read from the returned PromiseImpl, from the
 * shadow AlarmManager's scheduled alarms and from the shadow NotificationManager. taskPayload and
 * dailyPayload give a valid request that a test overrides key by key.
 */
package com.dallarel.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings

import com.dallarel.app.MainActivity
import com.dallarel.app.MainApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.PromiseImpl

import java.util.Calendar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** AlarmModule as the JavaScript side reaches it: through the host that launching MainActivity starts. */
@RunWith(RobolectricTestRunner::class)
class AlarmModuleTest {
  private lateinit var app: MainApplication
  private lateinit var host: ReactHost
  private lateinit var alarmManager: AlarmManager
  private lateinit var notificationManager: NotificationManager

  @Before
  fun launchApp() {
    // Must run first. Launching the activity runs its delegate's onCreate, which starts the host
    // and creates AlarmModule; until then callNativeMethod finds no module and fails its
    // checkNotNull.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    app = RuntimeEnvironment.getApplication() as MainApplication
    host = app.reactHost
    alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Granted before every test so that none depends on what an earlier test left; only
    // exactAlarmPermissionIsAskedInAlarmModeOnly withdraws it.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
  }

  /**
   * Arguments pass through the host's conversion, so Kotlin Ints and Longs reach the module as
   * doubles and maps arrive as JavaOnlyMap.
   */
  private fun call(method: String, vararg args: Any?): PromiseImpl =
    host.callNativeMethod("AlarmModule", method, *args)

  /**
   * Later pairs replace earlier keys, so taskPayload("mode" to "sound") changes only the mode. The
   * padded title and minutesBefore 10.9 let the asserts show that the module trims the title to
   * "Write report" and turns 10.9 into 10. triggerAt is one minute after the payload is built.
   */
  private fun taskPayload(vararg changes: Pair<String, Any?>): Map<String, Any?> =
    mapOf(
      "taskId" to "task-1",
      "taskTitle" to " Write report ",
      "taskTimeLabel" to "10:30",
      "mode" to "alarm",
      "minutesBefore" to 10.9,
      "triggerAt" to System.currentTimeMillis() + 60_000,
    ) + changes

  private fun dailyPayload(vararg changes: Pair<String, Any?>): Map<String, Any?> =
    mapOf("reminderId" to "water", "title" to "Drink", "body" to "A glass", "hour" to 9, "minute" to 15) + changes

  /**
   * Resolved means settled with no reject code. On failure the promise's text is the message, for
   * example "rejected INVALID_MODE: ..." or "pending".
   */
  private fun assertResolved(promise: PromiseImpl) {
    assertTrue(promise.toString(), promise.isSettled && promise.rejectCode == null)
  }

  private fun alarms() = shadowOf(alarmManager).scheduledAlarms

  /**
   * Fails unless exactly one alarm is scheduled, then gives the intent that its PendingIntent
   * delivers.
   */
  private fun onlyAlarmIntent() = shadowOf(alarms().single().operation).savedIntent

  @Test
  fun appStartsAndShowsNotificationPreview() {
    assertEquals("Dallarel", host.mainComponentName)
    assertTrue(host.fabricEnabled)
    assertTrue(host.getNativeModule("AlarmModule") is AlarmModule)

    val promise = call("showReminderPreview", "notification")

    val posted = shadowOf(notificationManager).allNotifications.single()
    println("AlarmModule.showReminderPreview(\"notification\"): $promise")
    println("Posted on ${posted.channelId}: ${posted.extras.getString("android.title")} / " +
      posted.extras.getString("android.text"))
    assertResolved(promise)
    assertEquals(TaskReminderContract.CHANNEL_REMINDER, posted.channelId)
    assertNotNull(posted.getLargeIcon())
    // Tapping the preview must open MainActivity; the shadow exposes the intent saved in the
    // notification's PendingIntent.
    assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
  }

  @Test
  fun scheduleTaskReminderSetsExactAlarmAtTriggerAt() {
    // Two minutes ahead, unlike the payload's default of one minute, so the assert shows the given
    // triggerAt is used as it stands.
    val triggerAt = System.currentTimeMillis() + 120_000

    assertResolved(call("scheduleTaskReminder", taskPayload("triggerAt" to triggerAt)))

    val alarm = alarms().single()
    assertEquals(triggerAt, alarm.triggerAtMs)
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
    val intent = shadowOf(alarm.operation).savedIntent
    assertEquals(AlarmReceiver::class.java.name, intent.component?.className)
    assertEquals("task-1", intent.getStringExtra(TaskReminderContract.EXTRA_TASK_ID))
    assertEquals("Write report", intent.getStringExtra(TaskReminderContract.EXTRA_TASK_TITLE))
    assertEquals("10:30", intent.getStringExtra(TaskReminderContract.EXTRA_TASK_TIME_LABEL))
    assertEquals("alarm", intent.getStringExtra(TaskReminderContract.EXTRA_MODE))
    assertEquals(10, intent.getIntExtra(TaskReminderContract.EXTRA_MINUTES_BEFORE, -1))
  }

  @Test
  fun cancelTaskReminderRemovesAlarmAndNotification() {
    call("scheduleTaskReminder", taskPayload())
    // Fires the same task's reminder at once in notification mode, so cancelTaskReminder has both
    // an alarm and a posted notification to clear.
    AlarmReceiver().onReceive(app, TaskReminderContract.buildReminderIntent(app, "task-1", "Write", "", "notification", 0))
    assertEquals(1, shadowOf(notificationManager).size())

    assertResolved(call("cancelTaskReminder", "task-1"))

    assertTrue(alarms().isEmpty())
    assertEquals(0, shadowOf(notificationManager).size())
  }

  @Test
  fun scheduleDailyReminderSetsNextTrigger() {
    assertResolved(call("scheduleDailyReminder", dailyPayload()))

    val alarm = alarms().single()
    assertEquals(TaskReminderContract.nextDailyTriggerAt(9, 15), alarm.triggerAtMs)
    val intent = shadowOf(alarm.operation).savedIntent
    assertEquals("water", intent.getStringExtra(TaskReminderContract.EXTRA_REMINDER_ID))
    assertEquals("Drink", intent.getStringExtra(TaskReminderContract.EXTRA_TITLE))
    assertEquals("A glass", intent.getStringExtra(TaskReminderContract.EXTRA_BODY))
    assertTrue(intent.getBooleanExtra(TaskReminderContract.EXTRA_REPEAT_DAILY, false))
  }

  @Test
  fun cancelDailyReminderRemovesAlarm() {
    call("scheduleDailyReminder", dailyPayload())
    // A task reminder under the same id "water" must survive, because cancelDailyReminder removes
    // only the daily alarm; the two kinds carry different data URIs.
    call("scheduleTaskReminder", taskPayload("taskId" to "water"))

    assertResolved(call("cancelDailyReminder", "water"))

    assertEquals("water", onlyAlarmIntent().getStringExtra(TaskReminderContract.EXTRA_TASK_ID))
  }

  @Test
  fun showReminderPreviewAlarmSchedulesSampleAlarmTwoSecondsAhead() {
    val before = System.currentTimeMillis()

    // The spaces around "alarm" show that the mode is trimmed before it is checked. The preview
    // fires 2,000 ms after the call, under the id preview-alarm.
    assertResolved(call("showReminderPreview", " alarm "))

    val alarm = alarms().single()
    assertTrue(alarm.triggerAtMs in before + 2_000..System.currentTimeMillis() + 2_000)
    val intent = shadowOf(alarm.operation).savedIntent
    assertEquals("preview-alarm", intent.getStringExtra(TaskReminderContract.EXTRA_TASK_ID))
    assertEquals("alarm", intent.getStringExtra(TaskReminderContract.EXTRA_MODE))
    assertEquals("INVALID_MODE", call("showReminderPreview", "sound").rejectCode)
  }

  @Test
  fun invalidRequestsRejectWithTheirCodes() {
    // Blank and null ids count as missing: " ", null and "" all reject. A mode other than alarm or
    // notification rejects with INVALID_MODE, and none of these calls leaves an alarm.
    assertEquals("TASK_ID_REQUIRED", call("scheduleTaskReminder", taskPayload("taskId" to " ")).rejectCode)
    assertEquals("TASK_ID_REQUIRED", call("cancelTaskReminder", " ").rejectCode)
    assertEquals("REMINDER_ID_REQUIRED", call("scheduleDailyReminder", dailyPayload("reminderId" to null)).rejectCode)
    assertEquals("REMINDER_ID_REQUIRED", call("cancelDailyReminder", "").rejectCode)
    assertEquals("INVALID_MODE", call("scheduleTaskReminder", taskPayload("mode" to "sound")).rejectCode)
    assertTrue(alarms().isEmpty())
  }

  @Test
  fun pastTriggerCancelsOldReminderAndRejects() {
    call("scheduleTaskReminder", taskPayload())

    // Mode "sound" alone would give INVALID_MODE, yet the past trigger wins, so the time is
    // checked before the mode. The earlier alarm for task-1 is gone as well, so the old reminder
    // is cancelled before the rejection.
    val promise = call("scheduleTaskReminder", taskPayload("mode" to "sound", "triggerAt" to System.currentTimeMillis() - 1))

    assertEquals("TRIGGER_IN_PAST", promise.rejectCode)
    assertTrue(alarms().isEmpty())
  }

  @Test
  fun missingNotificationPermissionOpensItsSettingsAndRejects() {
    // With notifications off, both kinds of reminder reject before scheduling. The task call also
    // opens the app's notification settings, with the package name in EXTRA_APP_PACKAGE.
    shadowOf(notificationManager).setNotificationsEnabled(false)

    assertEquals("NOTIFICATION_PERMISSION_REQUIRED", call("scheduleTaskReminder", taskPayload()).rejectCode)
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
    assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    assertEquals("NOTIFICATION_PERMISSION_REQUIRED", call("scheduleDailyReminder", dailyPayload()).rejectCode)
    assertTrue(alarms().isEmpty())
  }

  @Test
  fun exactAlarmPermissionIsAskedInAlarmModeOnly() {
    // Without exact-alarm permission, alarm mode rejects and opens the exact-alarm settings for
    // package:<name>. Notification mode still schedules, but with a heuristic, inexact window.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)

    assertEquals("EXACT_ALARM_PERMISSION_REQUIRED", call("scheduleTaskReminder", taskPayload()).rejectCode)
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)
    assertTrue(alarms().isEmpty())

    assertResolved(call("scheduleTaskReminder", taskPayload("mode" to "notification")))
    assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms().single().windowLengthMs)
  }

  @Test
  fun reschedulingReplacesRatherThanAdds() {
    // Each id is scheduled twice and the second call replaces the first. Two alarms remain, one
    // per data URI, each at the later call's time: later for the task, 20:15 for the daily
    // reminder.
    val later = System.currentTimeMillis() + 300_000
    call("scheduleTaskReminder", taskPayload())
    call("scheduleTaskReminder", taskPayload("triggerAt" to later, "mode" to "notification"))
    call("scheduleDailyReminder", dailyPayload())
    call("scheduleDailyReminder", dailyPayload("hour" to 20))

    val byId = alarms().associateBy { shadowOf(it.operation).savedIntent.data.toString() }
    assertEquals(2, alarms().size)
    assertEquals(later, byId.getValue("dallarel://task-reminder/task-1").triggerAtMs)
    assertEquals(TaskReminderContract.nextDailyTriggerAt(20, 15), byId.getValue("dallarel://daily-reminder/water").triggerAtMs)
  }

  @Test
  fun dailyTriggerIsTodayOrTomorrowAtThatTime() {
    val now = Calendar.getInstance()
    // One minute ago has already passed today, so its trigger falls tomorrow; two minutes ahead is
    // still to come today. Either way the wait is positive, at most one day, and lands on the same
    // hour and minute.
    for (offsetMinutes in listOf(-1, 2)) {
      val at = (now.clone() as Calendar).apply { add(Calendar.MINUTE, offsetMinutes) }
      val hour = at.get(Calendar.HOUR_OF_DAY)
      val minute = at.get(Calendar.MINUTE)

      val triggerAt = TaskReminderContract.nextDailyTriggerAt(hour, minute)

      val wait = triggerAt - System.currentTimeMillis()
      assertTrue("$hour:$minute is $wait ms away", wait > 0 && wait <= 24 * 60 * 60 * 1000L)
      val trigger = Calendar.getInstance().apply { timeInMillis = triggerAt }
      assertEquals(hour, trigger.get(Calendar.HOUR_OF_DAY))
      assertEquals(minute, trigger.get(Calendar.MINUTE))
    }
  }

  @Test
  fun dailyReminderClampsTimeAndDefaultsBlankTexts() {
    // Hour 30 is clamped to 23 and minute -5 to 0, and the blank title and body get the default
    // texts. With both permissions granted, no settings screen opens.
    assertResolved(call("scheduleDailyReminder", dailyPayload("title" to " ", "body" to "", "hour" to 30, "minute" to -5)))

    val intent = onlyAlarmIntent()
    assertEquals(23, intent.getIntExtra(TaskReminderContract.EXTRA_HOUR, -1))
    assertEquals(0, intent.getIntExtra(TaskReminderContract.EXTRA_MINUTE, -1))
    assertEquals("یادآوری روزانه", intent.getStringExtra(TaskReminderContract.EXTRA_TITLE))
    assertEquals("یادآوری جدیدی از راهمون داری.", intent.getStringExtra(TaskReminderContract.EXTRA_BODY))
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
