/*
 * Shows a launch screen where a circular reveal grows from the logo, then moves on to MainActivity
 * after a configured delay. A launch carrying a "firebase_url" extra skips all of this and opens
 * that URL in a view intent instead. Otherwise onCreate sets up views and system bar colours,
 * reconciles the stored web-protection flag and does first-run work. It then either moves on at
 * once when ConnectionRepository reports no connection, or asks SplashViewModel to run an update
 * with this activity as UpdateListener. Both paths end in startMainActivity, which posts a delayed
 * Runnable that onDestroy cancels.
 */
package com.fenremex.msecurity.ui.activity.splash

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.circularreveal.CircularRevealCompat
import com.google.android.material.circularreveal.CircularRevealRelativeLayout
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.databinding.ActivitySplash2Binding
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.repository.ConnectionRepository
import com.fenremex.msecurity.service.webprotection.WebProtection
import com.fenremex.msecurity.ui.activity.DataBindingActivity
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.util.ColorUtils
import com.fenremex.msecurity.util.Utils
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.math.pow
import kotlin.math.sqrt

class SplashActivity : DataBindingActivity(), UpdateListener {
    private val binding: ActivitySplash2Binding by binding(R.layout.activity_splash_2)

    /**
     * Kept as fields so that onDestroy can remove the pending navigation.
     */
    private var handlerMain: Handler? = null
    private var runnableMain: Runnable? = null

    private lateinit var constraintLayout: ConstraintLayout
    private lateinit var statusBarView: StatusBarView
    private lateinit var circularRelativeLayout: CircularRevealRelativeLayout
    private lateinit var imageFenremexLogo: ImageView
    /**
     * Null until the first layout pass, and replaced on each later one; the navigation runnable
     * ends whichever animator is current.
     */
    private var animator: Animator? = null
    private val viewModel: SplashViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setViews()
        setTheme()

        // Returns before any preference or update work, so none of it runs for these launches.
        if (intent.hasExtra("firebase_url")) {
            var url = intent.getStringExtra("firebase_url")
            if (url != null) {
                if (!url.startsWith("http")) {
                    url = "http://$url"
                }
                finish()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            return
        }

        // The stored flag stays true only if it was already true and the service is running or
        // paused; in every other case it is written as false.
        Utils.setBoolean("web_protection", Utils.getBoolean("web_protection", false)&&checkWebProtectionStatus())

        // The default of true means first-run work happens whenever the key is absent.
        if (Utils.getBoolean("firstRun", true)) {
            if ("".equals("LICENSED", ignoreCase = true)) {
                Utils.setLong("last_license_check", 0)
            }
            setCuid()
            App.sendEvent("User", "New")
        }

        val connectionRepository: ConnectionRepository by inject()
        if (!connectionRepository.canConnect()){
            postUpdate()
        }else{
            // Passes this activity as the listener, so its postUpdateListener callback leads to
            // the same delayed navigation.
            viewModel.updateFenremex(this, 2)
        }
    }

    private fun setViews() {
        constraintLayout = binding.constraintLayout
        statusBarView = binding.statusBarView
        circularRelativeLayout = binding.circularRelativeLayout
        imageFenremexLogo = binding.imageFenremexLogo
        // Fires on every layout change of the container, so each pass builds and starts a new
        // reveal using the current sizes.
        constraintLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val startRadius = ((imageFenremexLogo.height / 2) + (imageFenremexLogo.height / 4)).toFloat()
            // The diagonal is at least the distance from any point inside the layout to any
            // corner, so a circle centred on the logo covers it fully. For example, 1080×1920
            // gives about 2203.
            val endRadius = hypo(
                circularRelativeLayout.width,
                circularRelativeLayout.height
            )

            // The view's x position plus half its width gives the logo centre in the parent's
            // coordinates.
            val xPos = imageFenremexLogo.x + imageFenremexLogo.width / 2
            val yPos = imageFenremexLogo.y + imageFenremexLogo.height / 2

            animator = CircularRevealCompat.createCircularReveal(
                circularRelativeLayout,
                xPos,
                yPos,
                startRadius,
                endRadius
            )

            animator!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The cache is built when the animation starts and dropped when it ends.
                    circularRelativeLayout.buildCircularRevealCache()
                    circularRelativeLayout.visible()
                }

                override fun onAnimationEnd(animation: Animator) {
                    circularRelativeLayout.destroyCircularRevealCache()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

            })
            animator?.interpolator = AccelerateDecelerateInterpolator()
            animator?.duration = 3000
            animator?.start()
        }
    }

    private fun setTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            with(window) {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.WHITE
                navigationBarColor = Color.WHITE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }

        setLightStatusbarAuto(Color.WHITE)
    }

    fun setLightStatusbarAuto(bgColor: Int) {
        setLightStatusbar(ColorUtils.isColorLight(bgColor))
    }

    fun setLightStatusbar(enabled: Boolean?) {
        // Throws if enabled is null.
        setLightStatusbar(this, enabled!!)
    }

    fun setLightStatusbar(
        activity: Activity,
        enabled: Boolean
    ) {
        // Below API 23 the call has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            var systemUiVisibility = decorView.systemUiVisibility
            if (enabled) {
                // OR sets only the light-status-bar bit, and AND with its inverse clears only that
                // bit; all other flags are kept.
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                systemUiVisibility = systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
            }
            decorView.systemUiVisibility = systemUiVisibility
        }
    }

    // Diagonal length, used as the end radius of the reveal animation.
    fun hypo(x: Int, y: Int): Float {
        // For example, hypo(3, 4) returns 5.0.
        return sqrt(x.toDouble().pow(2.0) + y.toDouble().pow(2.0)).toFloat()
    }

    private fun checkWebProtectionStatus(): Boolean {
        val isPaused = Utils.getBoolean("wp_paused", false)
        val webProtection: WebProtection = WebProtection.getInstance(applicationContext)
        // True if the service reports it is running, or if the user has paused it.
        return webProtection.isRunning(applicationContext) || isPaused
    }

    private fun setCuid() {
        // Calls getCuid on a new background thread that starts immediately, so onCreate does not
        // wait for it.
        object : Thread() {
            var id: String = ""

            override fun run() {
                this.id = Utils.getCuid(applicationContext)
            }
        }.start()
    }

    override fun updateProgressBar() {
    }

    override fun displayNotificationUpdateTask() {
    }
    fun postUpdate() {
        startMainActivity()
    }

    override fun postUpdateListener() {
        postUpdate()
    }

    override fun handleUpdateInfo(info: Int) {
    }

    /**
     * Sets three preference flags to true, then follows the same delayed path to MainActivity.
     */
    fun postSafeOnlineInit() {
        Utils.setBoolean("prealtime", true)
        Utils.setBoolean("pantikeylogger", true)
        Utils.setBoolean("pautoupdate", true)

        startMainActivity()
    }

    private fun startMainActivity() {
        handlerMain = Handler()
        // The delay is read in milliseconds from an integer resource.
        val msSplashDuration = resources.getInteger(R.integer.splash_duration)
        runnableMain = Runnable {
            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            // Only VIEW intents with data forward anything: the last path segment is passed as
            // "target", so a URI ending in "/scan" gives "scan".
            if (this@SplashActivity.intent.action != null) {
                if (this@SplashActivity.intent.action == Intent.ACTION_VIEW) {
                    if (this@SplashActivity.intent.data != null) {
                        val uri = this@SplashActivity.intent.data
                        intent.putExtra("target", uri!!.lastPathSegment)
                    }
                }
            }


            // Ends any running reveal so that it jumps to its final state before the screen is
            // left.
            animator?.end()
            startActivity(intent)
            finish()
        }
        handlerMain!!.postDelayed(runnableMain!!, msSplashDuration.toLong())
    }

    override fun onResume() {
        super.onResume()
        Utils.init(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queued runnable from starting MainActivity after this activity has been
        // destroyed.
        if (handlerMain != null && runnableMain != null) handlerMain!!.removeCallbacks(runnableMain!!)
    }

}
