/*
 * Shows a full-screen task reminder over the lock screen, using the task title, time label and
 * lead minutes passed as intent extras keyed by TaskReminderContract. onCreate sets window flags
 * so the screen wakes and stays on, then reads the extras with fallbacks. It hands them to
 * createAlarmWebView, which builds two display strings, HTML-escapes all three values and renders
 * them through buildHtml into a WebView. The page's stop button calls back into AlarmBridge, which
 * stops AlarmService and closes the activity on the UI thread.
 */
package com.dallarel.alarm

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * No layout resource is involved; the whole screen is the WebView built in createAlarmWebView, so
 * visual changes belong in the markup and styles returned by buildHtml.
 */
class AlarmActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // setShowWhenLocked and setTurnScreenOn exist only from API 27. Older devices use the window
    // flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }

    // These flags are added on every API level. KEEP_SCREEN_ON holds the display on while the
    // alarm is visible, so it does not time out before the user taps stop.
    // ALLOW_LOCK_WHILE_SCREEN_ON still lets the device lock normally while the screen is kept on.
    window.addFlags(
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
    )

    // ifBlank { null } turns an empty or whitespace-only extra into null, so the elvis fallback
    // applies. A missing extra and a value of "  " both end up showing the default title.
    val taskTitle = intent.getStringExtra(TaskReminderContract.EXTRA_TASK_TITLE)?.ifBlank { null }
      ?: "کار برنامه‌ریزی‌شده"
    // A blank label also collapses to null here, and createAlarmWebView then checks it with
    // isNullOrBlank to choose the generic timing sentence.
    val taskTimeLabel = intent.getStringExtra(TaskReminderContract.EXTRA_TASK_TIME_LABEL)?.ifBlank { null }
    // A missing extra defaults to 0, which createAlarmWebView treats as "due now". Negative values
    // take that same branch.
    val minutesBefore = intent.getIntExtra(TaskReminderContract.EXTRA_MINUTES_BEFORE, 0)

    setContentView(createAlarmWebView(taskTitle, taskTimeLabel, minutesBefore))
  }

  private fun createAlarmWebView(taskTitle: String, taskTimeLabel: String?, minutesBefore: Int): WebView {
    // Only a strictly positive count uses the countdown wording. For example, 15 produces the text
    // beginning with "15", while 0 or -5 produce the fixed due-now sentence.
    val summary = if (minutesBefore > 0) {
      "$minutesBefore دقیقه تا زمان انجام"
    } else {
      "زمان انجام این کار فرا رسیده"
    }
    // With a label such as "08:30", the line becomes the fixed prefix followed by "08:30". With a
    // null or blank label, a fixed sentence without any time is used instead.
    val timingLine = if (!taskTimeLabel.isNullOrBlank()) {
      "ساعت شروع: $taskTimeLabel"
    } else {
      "الان بهترین زمان برای شروع این کار است."
    }

    // The WebView is created in code with the activity as its context, and onCreate installs the
    // returned view as the whole content view.
    return WebView(this).apply {
      // The view's own background is cleared, so only the gradient declared on html and body in
      // the CSS paints the screen.
      setBackgroundColor(Color.TRANSPARENT)
      webChromeClient = WebChromeClient()
      // With a plain WebViewClient set, any navigation stays inside this WebView instead of being
      // handed to another app.
      webViewClient = WebViewClient()
      // The name "DallarelAlarm" must match the onclick handler of the stop button in buildHtml,
      // or the button does nothing.
      addJavascriptInterface(AlarmBridge(), "DallarelAlarm")
      settings.apply {
        // JavaScript has to stay enabled, or the inline onclick on the stop button never runs and
        // the bridge is never reached.
        javaScriptEnabled = true
        domStorageEnabled = false
        allowFileAccess = true
        allowContentAccess = true
        // Zoom is turned off here and also in the viewport meta tag, which keeps the card layout
        // at its designed size.
        setSupportZoom(false)
        builtInZoomControls = false
        displayZoomControls = false
      }
      loadDataWithBaseURL(
        "file:///android_asset/",
        buildHtml(escapeHtml(taskTitle), escapeHtml(summary), escapeHtml(timingLine)),
        "text/html",
        "utf-8",
        null
      )
    }
  }

  /**
   * The three arguments are inserted verbatim through Kotlin string templates, so callers must
   * pass already-escaped text, as createAlarmWebView does. trimIndent removes the shared leading
   * whitespace of the raw string. Any "$" added to this markup followed by a letter or a brace
   * would be read as a template expression, not literal text.
   */
  private fun buildHtml(taskTitle: String, summary: String, timingLine: String) = """
            <!doctype html>
            <html lang="fa" dir="rtl">
              <head>
                <meta charset="utf-8" />
                <meta
                  name="viewport"
                  content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no"
                />
                <style>
                  @font-face {
                    font-family: "peyda";
                    src: url("file:///android_asset/PeydaWebFaNum-Regular.woff") format("woff");
                    font-weight: 400;
                  }

                  @font-face {
                    font-family: "peyda";
                    src: url("file:///android_asset/PeydaWebFaNum-SemiBold.woff") format("woff");
                    font-weight: 600;
                  }

                  * {
                    box-sizing: border-box;
                    font-family: "peyda";
                    -webkit-tap-highlight-color: transparent;
                  }

                  html,
                  body {
                    margin: 0;
                    width: 100%;
                    height: 100%;
                    min-height: 100%;
                    background:
                      radial-gradient(circle at top, rgba(61, 144, 215, 0.18), transparent 34%),
                      linear-gradient(180deg, #f8fbff 0%, #eef5ff 38%, #d9e7fb 100%);
                    color: #0f172a;
                  }

                  body {
                    display: flex;
                    align-items: center;
                    justify-content: center;
                    padding: 24px;
                    min-height: 100vh;
                  }

                  .shell {
                    width: 100%;
                    max-width: 420px;
                    position: relative;
                    min-height: calc(100vh - 48px);
                    display: flex;
                  }

                  .halo {
                    position: absolute;
                    inset: -18px;
                    border-radius: 40px;
                    background: radial-gradient(circle, rgba(58, 89, 209, 0.14), transparent 68%);
                    filter: blur(10px);
                  }

                  .card {
                    position: relative;
                    flex: 1;
                    min-height: 100%;
                    display: flex;
                    flex-direction: column;
                    justify-content: center;
                    overflow: hidden;
                    border-radius: 34px;
                    border: 1px solid rgba(61, 144, 215, 0.12);
                    background:
                      linear-gradient(180deg, rgba(255,255,255,0.94), rgba(255,255,255,0.88)),
                      linear-gradient(135deg, rgba(58,89,209,0.08), rgba(61,144,215,0.02));
                    box-shadow:
                      0 24px 70px rgba(35, 64, 121, 0.17),
                      inset 0 1px 0 rgba(255,255,255,0.72);
                    padding: 26px 22px 22px;
                  }

                  .mesh {
                    position: absolute;
                    inset: 0;
                    background:
                      radial-gradient(circle at 92% 12%, rgba(61,144,215,0.16), transparent 26%),
                      radial-gradient(circle at 6% 96%, rgba(58,89,209,0.12), transparent 30%);
                    pointer-events: none;
                  }

                  .brand {
                    position: relative;
                    display: inline-flex;
                    align-items: center;
                    gap: 10px;
                    margin-bottom: 16px;
                    padding: 7px 12px;
                    border-radius: 999px;
                    background: rgba(255,255,255,0.72);
                    border: 1px solid rgba(15, 23, 42, 0.06);
                    box-shadow: 0 10px 30px rgba(15, 23, 42, 0.06);
                    backdrop-filter: blur(14px);
                  }

                  .brand img {
                    width: 26px;
                    height: 26px;
                    border-radius: 8px;
                  }

                  .brand span {
                    font-size: 12px;
                    font-weight: 600;
                    color: #274690;
                  }

                  .hero {
                    position: relative;
                    display: flex;
                    align-items: center;
                    justify-content: center;
                    margin: 8px 0 18px;
                  }

                  .logo-shell {
                    display: grid;
                    place-items: center;
                    width: 104px;
                    height: 104px;
                    border-radius: 30px;
                    background:
                      linear-gradient(180deg, rgba(255,255,255,0.92), rgba(235,244,255,0.9));
                    border: 1px solid rgba(61, 144, 215, 0.16);
                    box-shadow:
                      0 18px 40px rgba(61, 144, 215, 0.16),
                      inset 0 1px 0 rgba(255,255,255,0.9);
                  }

                  .logo-shell img {
                    width: 62px;
                    height: 62px;
                    object-fit: contain;
                  }

                  .eyebrow {
                    position: relative;
                    margin: 0;
                    font-size: 13px;
                    font-weight: 600;
                    color: #3d90d7;
                    text-align: center;
                  }

                  .title {
                    position: relative;
                    margin: 14px 0 10px;
                    font-size: 28px;
                    line-height: 1.5;
                    font-weight: 600;
                    color: #0f172a;
                    text-align: center;
                  }

                  .summary {
                    position: relative;
                    margin: 0 0 8px;
                    font-size: 15px;
                    line-height: 1.9;
                    color: rgba(15, 23, 42, 0.7);
                    text-align: center;
                  }

                  .timing {
                    position: relative;
                    margin: 0 0 24px;
                    font-size: 14px;
                    line-height: 1.9;
                    color: rgba(15, 23, 42, 0.55);
                    text-align: center;
                  }

                  .actions {
                    position: relative;
                    display: grid;
                    gap: 12px;
                    margin-top: 12px;
                  }

                  .stop {
                    border: 0;
                    border-radius: 22px;
                    padding: 16px 18px;
                    background: linear-gradient(135deg, #3a59d1, #3d90d7);
                    color: #fff;
                    font-size: 16px;
                    font-weight: 600;
                    box-shadow: 0 18px 34px rgba(58, 89, 209, 0.22);
                  }

                  .caption {
                    margin: 0;
                    text-align: center;
                    font-size: 12px;
                    color: rgba(15, 23, 42, 0.45);
                  }
                </style>
              </head>
              <body>
                <div class="shell">
                  <div class="halo"></div>
                  <section class="card">
                    <div class="mesh"></div>

                    <div class="hero">
                      <div class="logo-shell">
                        <img src="file:///android_asset/dallarel_logo.png" alt="Dallarel" />
                      </div>
                    </div>

                    <p class="eyebrow">$summary</p>
                    <h1 class="title">$taskTitle</h1>
                    <p class="summary">وقتشه این کار رو از دست ندی و با تمرکز جلو ببری.</p>
                    <p class="timing">$timingLine</p>

                    <div class="actions">
                      <button class="stop" onclick="DallarelAlarm.stopAlarm()">متوقف کردن آلارم</button>
                    </div>
                  </section>
                </div>
              </body>
            </html>
        """.trimIndent()

  /**
   * Replacing "&" first keeps the entities added by the later replacements from being escaped
   * twice. For example, "a<b" becomes "a&lt;b" rather than "a&amp;lt;b". Quotes are escaped too,
   * so the text is also safe inside attribute values.
   */
  private fun escapeHtml(value: String) = value
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")

  /**
   * This is an inner class so that its method can call runOnUiThread, stopService and finish on
   * the enclosing activity instance.
   */
  inner class AlarmBridge {
    // Only methods carrying this annotation are exposed to the page's JavaScript through the
    // object registered by addJavascriptInterface.
    @JavascriptInterface
    fun stopAlarm() {
      // WebView calls JavaScript interface methods on a background thread rather than the main
      // thread, so the work that touches the activity is posted to the UI thread.
      runOnUiThread {
        // The service is stopped with an explicit intent before the activity finishes, so the
        // alarm is told to stop even though this screen is about to close.
        stopService(Intent(this@AlarmActivity, AlarmService::class.java))
        // Finishing removes the alarm screen, and with it the WebView that holds this bridge.
        finish()
      }
    }
  }
}
