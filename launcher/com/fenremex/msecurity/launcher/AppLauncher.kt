/*
 * Walks the app through up to five screens under Robolectric and reports each one. launch() first
 * makes every declared service unbindable and takes the package's launch intent. It builds and
 * sets up that activity, then advances the main looper in 100 ms steps until the app starts
 * another activity or the activity finishes. It then hands the activity to show(), which prints
 * the texts gathered by texts() and writes a PNG. The next started intent is followed only if it
 * targets this app's package. main() runs the class through JUnit and turns the result into the
 * exit code.
 */
package com.fenremex.msecurity.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric, its host here: Robolectric creates App from the manifest, this
 * starts the activity of the manifest's MAIN/LAUNCHER filter and then every activity the app starts
 * in turn, as Android would, and prints the visible texts of each screen with a PNG of it in target/.
 * Run: see README. Robolectric only runs inside a JUnit runner, hence the one @Test entry below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // As on a device, a bind without BIND_AUTO_CREATE to a service that is not running connects nothing.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services!!
            .forEach { shadowOf(app).declareComponentUnbindable(ComponentName(app, it.name)) }
        // and unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        // The cap of five screens ends walks where activities keep starting one another; a null
        // intent ends the walk earlier.
        while (intent != null && screen < 5) {
            // setup() runs create, start and resume and makes the window visible, so the decor
            // view is laid out before show() draws it.
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Cleared so that an activity that neither starts another nor finishes leaves the loop
            // with no next screen once the wait runs out.
            intent = null
            // Lets the app run on for up to 20 s of its time, until it starts another activity.
            for (step in 0 until 200) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                intent = shadowOf(app).nextStartedActivity
                if (intent != null || activity.isFinishing) break
                // A short real-time pause lets work on other threads post back to the main looper
                // before the next idle step.
                Thread.sleep(10)
            }
            // The counter starts at 1 and also names the PNG file.
            show(activity, ++screen)
            // An intent for another package, or one with no component, ends the walk, so only this
            // app's activities are ever built.
            if (intent?.component?.packageName != app.packageName) intent = null
        }
    }

    /**
     * Prints the heading and the visible texts, then those of any dialog still showing, and then
     * renders the decor view into an ARGB bitmap.
     */
    private fun show(activity: Activity, screen: Int) {
        val root = activity.window.decorView
        println("== Screen $screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // getLatestDialog may return a dialog shown on an earlier screen, hence the isShowing
        // check.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("  dialog on top:")
            texts(dialog.window!!.decorView).forEach { println("    $it") }
        }
        // Sizes are raised to at least 1 because createBitmap rejects a zero width or height, as
        // from a window that was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path puts the file in target/ under the working directory, which must
        // already exist.
        val file = File("target/screen-$screen-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.path}")
    }

    /**
     * Collects texts depth first in child order; a hidden view drops its whole subtree, and
     * TextView subclasses such as Button count as text.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Running the class through JUnitCore applies the RobolectricTestRunner named above;
            // each failure prints its stack trace and the process exits with 1.
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
