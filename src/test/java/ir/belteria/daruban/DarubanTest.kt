/*
 * Robolectric tests that place DarubanWidgetProvider widgets and check what they render, what
 * their taps send and how their refresh alarm behaves. Each test first writes the pill state with
 * save and then calls place, because the provider reads those preferences when it builds the
 * widget. Views come from the AppWidgetManager shadow. Alarms and broadcasts are read back from
 * the shadows of the application context and its AlarmManager.
 */
package ir.belteria.daruban

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DarubanTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * The shadow creates widgets and inflates their views without a launcher, which is what place
     * relies on.
     */
    private val widgets = shadowOf(manager)

    // Saves the pill as the Flutter app does, in home_widget's file.
    private fun save(name: String?, taken: Boolean, nextAt: Long) =
        context.getSharedPreferences("es.antonborri.home_widget.HomeWidgetProvider", 0).edit()
            .putString("pill_name", name).putString("pill_time", "08:00")
            .putBoolean("pill_taken", taken).putLong("next_pill_timestamp", nextAt).commit()

    /**
     * Each call creates a fresh widget, so it shows whatever save last committed.
     */
    private fun place() = widgets.getViewFor(widgets.createWidget(DarubanWidgetProvider::class.java, R.layout.widget_pill_layout))!!

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    // The countdown and its label as shown, or "" with the label hidden.
    private fun View.countdown() = text(R.id.tv_countdown) + (if (findViewById<View>(R.id.tv_countdown_label)!!.visibility == View.VISIBLE) text(R.id.tv_countdown_label) else "")

    // Seconds of slack, as minutes are truncated.
    private fun inMinutes(minutes: Long) = System.currentTimeMillis() + minutes * 60_000 + 5_000

    @Test
    fun widgetShowsTheNextPillWithAPersianCountdown() {
        save("Aspirin", false, inMinutes(135))
        val view = place()
        // 135 minutes is expected to appear as 2:15 in Persian digits, followed by the label.
        assertEquals("Aspirin 08:00 ۲:۱۵ وقت مصرف", view.text(R.id.tv_pill_name) + " " + view.text(R.id.tv_pill_time) + " " + view.countdown())
    }

    @Test
    fun countdownRules() {
        save("Aspirin", false, inMinutes(120))
        // An exact number of hours is expected in the hour-only form.
        assertEquals("۲h وقت مصرف", place().countdown())
        save("Aspirin", false, inMinutes(45))
        assertEquals("۴۵m وقت مصرف", place().countdown())
        save("Aspirin", true, inMinutes(45))
        // A pill already taken and a zero timestamp both expect an empty countdown with the label
        // hidden.
        assertEquals("", place().countdown())
        save("Aspirin", false, 0)
        assertEquals("", place().countdown())
        // A null name with a time already past expects the fallback name and a "!" countdown.
        save(null, false, System.currentTimeMillis() - 1_000)
        val due = place()
        assertEquals("داروی بعدی ! وقت مصرف", due.text(R.id.tv_pill_name) + " " + due.countdown())
    }

    @Test
    fun tappingThePillNameBroadcastsMarkAsTaken() {
        save("Aspirin", false, 0)
        place().findViewById<View>(R.id.tv_pill_name)!!.performClick()
        // The assertion checks the data URI of the most recent broadcast the click sent.
        assertEquals("daruban://MARK_AS_TAKEN", shadowOf(context).broadcastIntents.last().dataString)
    }

    @Test
    fun alarmRefreshesPlacedWidgetsEveryMinute() {
        save("Aspirin", false, 0)
        val view = place()
        // single() fails unless placing the widget scheduled exactly one alarm.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(60_000L, alarm.interval)
        save("Ibuprofen", false, 0)
        // Sending the alarm's PendingIntent and then idling the main looper runs the update, so
        // the view held from before shows the newly saved name.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ibuprofen", view.text(R.id.tv_pill_name))
        // Removing the last widget stops the alarm.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, DarubanWidgetProvider::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun launcherStartsMainActivity() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // setup() drives the activity to resumed, and the test expects it not to be finishing.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().isFinishing)
    }
}
