/*
 * Calls Config.init with the application instance when the process starts, before any activity's
 * onCreate runs.
 */
package com.sellalin.app

import android.app.Application

class BanglaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Config.init(this)
    }
}
