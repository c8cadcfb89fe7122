/*
 * Stand-in for the Expo Modules API's AppContext (expo-modules-core cannot be built here): only
 * the React context that modules start Android components from.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
