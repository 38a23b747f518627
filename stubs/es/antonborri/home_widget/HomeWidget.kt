// Stand-in for the home_widget Flutter plugin (HomeWidgetProvider, HomeWidgetBackgroundIntent),
// which no registry here serves: only the members that this app calls.
package es.antonborri.home_widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

/** Hands the widget the SharedPreferences file in which the Flutter app saves its data. */
abstract class HomeWidgetProvider : AppWidgetProvider() {

    abstract fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences)

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val widgetData = context.getSharedPreferences(HomeWidgetProvider::class.java.name, Context.MODE_PRIVATE)
        onUpdate(context, appWidgetManager, appWidgetIds, widgetData)
    }
}

/** Builds the broadcast that hands a widget tap, named by its uri, to the app's background code. */
object HomeWidgetBackgroundIntent {

    fun getBroadcast(context: Context, uri: Uri): PendingIntent {
        val intent = Intent().setPackage(context.packageName).setData(uri)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
