/*
 * Builds the shared AppGraph before any activity or other component starts.
 */
package com.branovio.xuanji

import android.app.Application
import com.branovio.xuanji.core.app.AppGraph

class BranoVioXuanJiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGraph.init(this)
    }
}
