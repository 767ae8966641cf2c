/*
 * Waiting helpers shared by the Robolectric tests, which poll while background work finishes, plus
 * direct reads of the app's tables through DAOs taken from the running Koin graph.
 */
package com.fenremex.msecurity

import android.os.Looper
import com.fenremex.msecurity.db.LogDao
import com.fenremex.msecurity.db.ThreatInfoDao
import com.fenremex.msecurity.model.Log
import com.fenremex.msecurity.model.ThreatInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.context.KoinContextHandler
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, and its clock, while background work goes on, until [probe] gives a value. */
fun <T> waitFor(what: String, probe: () -> T?): T {
    // At most 400 rounds, each with 100 ms of looper time and 25 ms of real sleep. That gives up
    // after about 40 s of looper time and 10 s of sleep.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Returns from waitFor itself once the probe gives a non-null value. The probe runs after
        // the idle, so main-thread results of background work are visible to it.
        probe()?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("timed out waiting for $what")
}

fun waitUntil(what: String, condition: () -> Boolean) {
    // takeIf turns false into null, which waitFor treats as not yet.
    waitFor(what) { true.takeIf { condition() } }
}

/** The rows that scans stored, as the app's database holds them now. */
fun storedThreats(): List<ThreatInfo> = runBlocking { KoinContextHandler.get().get<ThreatInfoDao>().getAll().first() }

fun storedLogs(): List<Log> {
    var rows = emptyList<Log>()
    // Room refuses blocking queries on the main thread.
    Thread { rows = KoinContextHandler.get().get<LogDao>().getAllTest() }.apply { start(); join() }
    return rows
}
