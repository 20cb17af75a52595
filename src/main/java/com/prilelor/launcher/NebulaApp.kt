/*
 * Initializes the app process: it stores this Application in a static field, then initializes
 * Prefs before running AutoConfig.
 */
package com.prilelor.launcher

import android.app.Application
import com.prilelor.launcher.core.AutoConfig
import com.prilelor.launcher.data.Prefs

class NebulaApp : Application() {

    companion object {
        lateinit var instance: NebulaApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Prefs.init(this)
        AutoConfig.run(this)
    }
}
