/*
 * Handles each alarm tick by redrawing every placed widget of DarubanWidgetProvider from the
 * home_widget preferences.
 */
package ir.belteria.daruban

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class WidgetAlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Must equal the file home_widget writes, or every read returns defaults.
         */
        private const val WIDGET_PREFS_NAME = "es.antonborri.home_widget.HomeWidgetProvider"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, DarubanWidgetProvider::class.java)
        // Empty when no widget is placed. The alarm repeats on its own, so it is not rescheduled
        // here.
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)

        // home_widget stores data in its own SharedPreferences file
        val widgetData = context.getSharedPreferences(WIDGET_PREFS_NAME, Context.MODE_PRIVATE)

        widgetIds.forEach { widgetId ->
            DarubanWidgetProvider.updateWidget(context, appWidgetManager, widgetId, widgetData)
        }
    }
}
