/*
 * Application subclass that sets up app-wide shared state at startup. onCreate stores the
 * application and its resources in companion fields, starts Koin with appComponent, initializes
 * Utils and creates the Firebase Analytics instance. sendEvent and getContext depend on that
 * setup, so they only work after onCreate has run.
 */
package com.fenremex.msecurity

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenremex.msecurity.di.appComponent
import com.fenremex.msecurity.util.Utils
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class App : MultiDexApplication() {
    companion object {
        private var firebaseAnalytics: FirebaseAnalytics? = null
        lateinit var application: Application
        lateinit var appResources: Resources

        /**
         * Writes "cuid" from Utils and the action into the given bundle, then logs it with the
         * category as the event name. The caller's bundle is changed. Events sent before onCreate
         * sets the analytics instance are dropped.
         */
        fun sendEvent(category: String, action: String, bundle: Bundle = Bundle()) {
            if (firebaseAnalytics == null) return
            bundle.putString("cuid", Utils.getString("cuid", ""))
            bundle.putString("action", action)
            firebaseAnalytics!!.logEvent(category, bundle)
        }

         /**
          * Throws if called before onCreate has assigned application, because the field is
          * lateinit.
          */
         fun getContext(): Context {
            return application.applicationContext
        }
    }

    /**
     * Synchronized on this App, so two threads calling it for the first time at once still create
     * only one instance.
     */
    @Synchronized
    fun getDefaultTracker(): FirebaseAnalytics {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        }

        return firebaseAnalytics!!
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        initKoin()
        appResources = resources
        Utils.initUtils(applicationContext)
        firebaseAnalytics = getDefaultTracker()
        Log.d("valuesfolder",getString(R.string.values_folder_name))
    }

    private fun initKoin() {
        startKoin {
            androidContext(this@App)
            modules(appComponent)
        }
    }

}
