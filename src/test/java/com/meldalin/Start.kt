/*
 * A JUnitCore runner in main runs the single test, prints each failure's stack trace and exits
 * with 0 on success or 1 on failure. The test resolves the launcher activity from the package
 * manager and prints the visible texts of its window through a depth-first walk.
 */
package com.meldalin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The app's start with Robolectric as its host (README: mvn -q test-compile exec:exec):
// does the host's part, starts the manifest's LAUNCHER activity under MyApplication and prints its texts.
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // Picasso.get() takes its context from PicassoProvider, so the provider is set up before
        // any activity loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        println("${app.javaClass.simpleName} started ${launcher.simpleName}:")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // Buttons and edit fields are TextViews too, so their text prints; isShown leaves out
        // views that are hidden themselves or inside a hidden parent.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
