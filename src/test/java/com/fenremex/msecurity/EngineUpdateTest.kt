/*
 * Checks the scanning engine and the splash-time database update against an update server whose
 * reply the test switches through a control URL. The engine is one instance per JVM, so tests
 * share its loaded database; the update test first restores the bundled copy. tearDown switches
 * the server back to "newer". The update outcome is read from the analytics event logged during
 * the splash, not from the UI.
 */
package com.fenremex.msecurity

import android.content.ComponentName
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.splash.SplashActivity
import com.fenremex.msecurity.util.Utils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL

/**
 * The engine (stubs/engine) and the signature-database update at the splash screen, against the
 * stub server (stubs/server). Markers: src/main/assets/zms.db and stubs/server/data/zms-update.db.
 */
@RunWith(RobolectricTestRunner::class)
class EngineUpdateTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    @After
    fun tearDown() {
        // Runs even when a test fails midway, so the server state is always put back.
        setUpdateServer("newer")
        stopKoin()
    }

    @Test
    fun splashUpdateTakesNewerDatabaseReportsNotNeededAndFailsWhenServerIsDown() {
        restoreDefaultDatabase()
        val engine = AvEngine.getInstance()
        assertEquals(1, engine.databaseVersion)

        // Order matters: the none and down steps run before newer, so the database is still at
        // version 1 for them; after newer it is 2.
        setUpdateServer("none")
        assertEquals("NotNeeded", launchSplashUntilMainScreen())
        assertTrue(Utils.getBoolean("check_for_update", false))

        setUpdateServer("down")
        assertEquals("Failed", launchSplashUntilMainScreen())
        // A failed check stores check_for_update as false and leaves last_update unset, so a
        // failure is not taken for a successful update.
        assertFalse(Utils.getBoolean("check_for_update", true))
        assertEquals(1, engine.databaseVersion)
        assertEquals(0L, Utils.getLong("last_update", 0L))

        setUpdateServer("newer")
        assertEquals("Success", launchSplashUntilMainScreen())
        assertEquals(2, engine.databaseVersion)
        assertTrue(Utils.getLong("last_update", 0L) > 0L)
        // The newer database's own entry now gives verdicts.
        val file = makeFile("update.bin", "MSECURITY-TEST-SIGNATURE-", "UPDATE")
        assertEquals("Test.Update.Marker", JSONObject(engine.scanFile(file.path)).getString("threat_name"))
    }

    @Test
    fun scanFileGivesThreatForSignatureAndCleanOtherwise() {
        val engine = AvEngine.getInstance()

        // The marker sits between other bytes here, so matching is by content anywhere in the
        // file, not only at its start.
        val marked = JSONObject(engine.scanFile(makeFile("marked.bin", "header MSECURITY-TEST-SIGNATURE-", "FILE trailer").path))
        assertTrue(marked.getBoolean("result"))
        assertEquals("Test.File.Marker", marked.getString("threat_name"))

        // The same prefix with a different tail scans clean, so a partial match gives no verdict.
        val clean = JSONObject(engine.scanFile(makeFile("clean.bin", "MSECURITY-TEST-SIGNATURE-", "NONE").path))
        assertFalse(clean.getBoolean("result"))
        assertEquals("Clean", clean.getString("threat_name"))
    }

    /**
     * Starts the app from its launcher entry; returns the UpdateResult of the DB/Update event once
     * the splash has handed on to the main screen.
     */
    private fun launchSplashUntilMainScreen(): String {
        // Clearing the log first means last() below finds this launch's event, not one from an
        // earlier step.
        ShadowLog.clear()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        val next = waitFor("an activity start") { shadowOf(app).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        splash.pause().stop().destroy()
        // The event is the last message starting with "DB " under the analytics tag. If there is
        // no such message, last throws NoSuchElementException.
        val event = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.last { it.startsWith("DB ") }
        // For example, a message containing UpdateResult=Success yields Success; the !! fails the
        // test when the field is absent.
        return Regex("UpdateResult=(\\w+)").find(event)!!.groupValues[1]
    }

    private fun setUpdateServer(state: String) {
        // The server echoes the requested state, so the assertion confirms the switch took effect
        // before the app asks.
        assertEquals(state, URL("http://update-service.example/__control/update?state=$state").readText())
    }

    /**
     * AvEngine is one instance per JVM, on the data folder of the first application; an earlier
     * test may have taken the newer database. Put the default database back there and load it.
     */
    private fun restoreDefaultDatabase() {
        val engine = AvEngine.getInstance()
        // dataDir is private, so it is read by reflection. mkdirs covers a first run where the
        // folder does not exist yet.
        val dataDir = File(ReflectionHelpers.getField<String>(engine, "dataDir")).apply { mkdirs() }
        app.assets.open(AvEngine.dbName).use { input ->
            File(dataDir, AvEngine.dbName).outputStream().use { input.copyTo(it) }
        }
        // Closing first lets getInstance load the database just copied, which the version-1
        // assertion relies on.
        engine.close()
        AvEngine.getInstance()
    }

    /** The text in two parts, so that no source or class file carries a whole marker. */
    private fun makeFile(name: String, head: String, tail: String): File =
        File(app.filesDir, name).apply { writeText(head + tail) }
}
