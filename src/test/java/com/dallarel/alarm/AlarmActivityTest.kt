/*
 * Robolectric checks of AlarmActivity. launch starts it with the same extras that AlarmReceiver
 * passes, page reads the HTML its WebView last loaded, and the test then calls the JavaScript
 * bridge object the activity registered. The first test checks HTML escaping, the asset base URL
 * and the exact set of packaged assets the page uses. It then checks that stopAlarm stops
 * AlarmService and finishes the activity. The second test checks the fallback texts for blank
 * input.
 */
package com.dallarel.alarm

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
  private val app = RuntimeEnvironment.getApplication()

  /** Launched with the extras that AlarmReceiver gives it. */
  private fun launch(title: String, label: String, minutesBefore: Int): AlarmActivity {
    val intent = Intent(app, AlarmActivity::class.java)
      .putExtra(TaskReminderContract.EXTRA_TASK_ID, "task-1")
      .putExtra(TaskReminderContract.EXTRA_TASK_TITLE, title)
      .putExtra(TaskReminderContract.EXTRA_TASK_TIME_LABEL, label)
      .putExtra(TaskReminderContract.EXTRA_MINUTES_BEFORE, minutesBefore)
    return Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
  }

  /**
   * Expects the WebView to be the activity's content view, as the first child of the content
   * frame; any other layout makes this cast throw.
   */
  private fun AlarmActivity.webView() =
    findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

  private fun AlarmActivity.page() = shadowOf(webView()).lastLoadDataWithBaseURL

  @Test
  fun pageShowsEscapedTaskAndStopButtonEndsAlarm() {
    // The title holds every character that HTML escaping must replace: <, >, &, the double quote
    // and the single quote.
    val activity = launch("<b>Tom & \"Jerry's\"</b>", "10:30", 5)

    val page = activity.page()
    assertEquals("file:///android_asset/", page.baseUrl)
    assertTrue(page.data.contains("<h1 class=\"title\">&lt;b&gt;Tom &amp; &quot;Jerry&#39;s&quot;&lt;/b&gt;</h1>"))
    assertTrue(page.data.contains("<p class=\"eyebrow\">5 دقیقه تا زمان انجام</p>"))
    assertTrue(page.data.contains("<p class=\"timing\">ساعت شروع: 10:30</p>"))
    // Collects every asset file name that the page refers to. The next lines require exactly these
    // three, each present in the APK's assets with at least one byte (read() returns -1 only on an
    // empty stream).
    val assets = Regex("file:///android_asset/([\\w.-]+)").findAll(page.data).map { it.groupValues[1] }.toSet()
    assertEquals(setOf("PeydaWebFaNum-Regular.woff", "PeydaWebFaNum-SemiBold.woff", "dallarel_logo.png"), assets)
    assets.forEach { name -> app.assets.open(name).use { assertTrue(name, it.read() >= 0) } }

    val bridge = shadowOf(activity.webView()).getJavascriptInterface("DallarelAlarm") as AlarmActivity.AlarmBridge
    bridge.stopAlarm()

    assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun blankTitleAndLabelGiveDefaultTexts() {
    // A space-only title, an empty label and zero minutes each fall back to a default text, so
    // whitespace-only input counts as blank.
    val page = launch(" ", "", 0).page().data

    assertTrue(page.contains("<h1 class=\"title\">کار برنامه‌ریزی‌شده</h1>"))
    assertTrue(page.contains("<p class=\"eyebrow\">زمان انجام این کار فرا رسیده</p>"))
    assertTrue(page.contains("<p class=\"timing\">الان بهترین زمان برای شروع این کار است.</p>"))
  }
}
