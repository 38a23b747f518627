/*
 * Hosts the Flutter app in a fragment-capable activity.
 */
package ir.belteria.daruban

import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity : FlutterFragmentActivity()
