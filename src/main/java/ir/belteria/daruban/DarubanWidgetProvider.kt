/*
 * Shows a home-screen widget with the next pill's name, time and a countdown in Persian digits,
 * read from values the home_widget plugin keeps in SharedPreferences. onUpdate draws every widget
 * instance through updateWidget, then sets a repeating 60-second alarm aimed at
 * WidgetAlarmReceiver, which calls updateWidget again so the countdown keeps moving. onDisabled
 * cancels that alarm with a PendingIntent built the same way. Tapping the pill name sends a
 * background broadcast through the plugin instead of opening the app.
 */
package ir.belteria.daruban

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetBackgroundIntent
import es.antonborri.home_widget.HomeWidgetProvider
import java.util.concurrent.TimeUnit

class DarubanWidgetProvider : HomeWidgetProvider() {

    companion object {
        private const val KEY_PILL_NAME = "pill_name"
        private const val KEY_PILL_TIME = "pill_time"
        private const val KEY_PILL_TAKEN = "pill_taken"
        private const val KEY_NEXT_PILL_TIMESTAMP = "next_pill_timestamp"
        private const val WIDGET_URI_SCHEME = "daruban"
        private const val ACTION_MARK_AS_TAKEN = "MARK_AS_TAKEN"
        private const val DEFAULT_PILL_NAME = "داروی بعدی"
        private const val PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹"

        // Alarm triggers every 60 seconds to keep countdown fresh
        private const val UPDATE_INTERVAL_MS = 60_000L
        private const val ALARM_REQUEST_CODE = 7701

        /**
         * Builds a fresh RemoteViews from the layout on each call and replaces the widget's whole
         * view with it, so every text and visibility is set here. Missing keys fall back to the
         * default name, an empty time, not taken and timestamp 0.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int, widgetData: SharedPreferences) {
            val pillName = widgetData.getString(KEY_PILL_NAME, DEFAULT_PILL_NAME)
            val pillTime = widgetData.getString(KEY_PILL_TIME, "")
            val isTaken = widgetData.getBoolean(KEY_PILL_TAKEN, false)
            val nextPillTimestamp = widgetData.getLong(KEY_NEXT_PILL_TIMESTAMP, 0L)

            val views = RemoteViews(context.packageName, R.layout.widget_pill_layout)
            views.setTextViewText(R.id.tv_pill_name, pillName)
            views.setTextViewText(R.id.tv_pill_time, pillTime)

            // A timestamp of 0 is the missing-key default, so an unset next dose is handled like a
            // taken one.
            if (isTaken || nextPillTimestamp <= 0) {
                views.setViewVisibility(R.id.tv_countdown_label, View.GONE)
                views.setTextViewText(R.id.tv_countdown, "")
            } else {
                val diff = nextPillTimestamp - System.currentTimeMillis()
                // Once the due time has passed, the countdown shows "!" and the label gets its
                // due-now text. toPersian leaves "!" unchanged because it has no digits. Otherwise
                // the label keeps the layout's own text.
                if (diff <= 0) {
                    views.setTextViewText(R.id.tv_countdown, toPersian("!"))
                    views.setTextViewText(R.id.tv_countdown_label, " وقت مصرف")
                    views.setViewVisibility(R.id.tv_countdown_label, View.VISIBLE)
                } else {
                    val countdown = formatCountdown(diff)
                    views.setTextViewText(R.id.tv_countdown, toPersian(countdown))
                    views.setViewVisibility(R.id.tv_countdown_label, View.VISIBLE)
                }
            }

            // Only the pill name view carries this click.
            val intent = HomeWidgetBackgroundIntent.getBroadcast(
                context, Uri.parse("$WIDGET_URI_SCHEME://$ACTION_MARK_AS_TAKEN")
            )
            views.setOnClickPendingIntent(R.id.tv_pill_name, intent)

            appWidgetManager.updateAppWidget(widgetId, views)
        }

        // Returns countdown in simple format: "2:15", "2h", "45m"
        private fun formatCountdown(diffMs: Long): String {
            // toMinutes truncates. For example, 8,100,000 ms is 135 minutes and shows as "2:15",
            // 7,200,000 ms shows as "2h", and 59,999 ms shows as "0m".
            val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(diffMs)
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60
            return when {
                hours > 0 && minutes > 0 -> "$hours:${minutes.toString().padStart(2, '0')}"
                hours > 0 -> "${hours}h"
                else -> "${minutes}m"
            }
        }

        /**
         * Swaps each digit for the Persian digit at its offset from '0', so "2:15" becomes "۲:۱۵".
         */
        private fun toPersian(text: String): String {
            return text.map { char ->
                if (char.isDigit()) PERSIAN_DIGITS[char - '0'] else char
            }.joinToString("")
        }

        // Schedule the next alarm to update the widget countdown every 60s
        private fun scheduleNextUpdate(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, WidgetAlarmReceiver::class.java)
            // The fixed request code and target give the same PendingIntent on each call, so a
            // repeated onUpdate replaces the existing alarm instead of adding another.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The first tick fires one interval from now, and RTC_WAKEUP wakes the device for each
            // tick.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + UPDATE_INTERVAL_MS,
                UPDATE_INTERVAL_MS,
                pendingIntent
            )
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        appWidgetIds.forEach { widgetId ->
            updateWidget(context, appWidgetManager, widgetId, widgetData)
        }
        // Start periodic updates for the countdown
        scheduleNextUpdate(context)
    }

    // Stop the periodic updates once the last widget is removed
    override fun onDisabled(context: Context) {
        val intent = Intent(context, WidgetAlarmReceiver::class.java)
        // Must match the scheduled receiver class and request code, or cancel finds nothing to
        // stop.
        val pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
    }
}
