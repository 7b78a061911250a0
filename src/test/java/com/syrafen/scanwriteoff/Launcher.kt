package com.syrafen.scanwriteoff

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its host does (MApp from the manifest, then MainActivity) and prints the texts
 * that the main screen shows. Run with: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        // setup() runs create, start and resume, so the views already hold their first texts.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf(R.id.scan, R.id.test, R.id.tv_density, R.id.tv_mac)) {
            println(activity.findViewById<TextView>(id).text)
        }
    }
}
