/*
 * Covers PremiumActivity four ways. Opened from MainActivity's try-premium button with no Play
 * Store, it stays on its loading text. It finishes at once when a licence string is stored.
 * SecurityUtils.verifyPurchase is checked against a freshly generated RSA key. Finally, a purchase
 * signed with such a key is fed to the screen's BillingManager, which must refuse it. purchaseJson
 * and sign are shared by the last two tests, and assertUnpaid checks that LicenseUtils and the
 * three premium flags stayed off.
 */
package com.fenremex.msecurity.premium

import android.content.ComponentName
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.premium.PremiumActivity
import com.fenremex.msecurity.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import zms.billing.BillingManager
import zms.billing.utils.LicenseUtils
import zms.billing.utils.SecurityUtils

/** The premium screen (PremiumActivity) and purchases coming back through BillingManager. */
@RunWith(RobolectricTestRunner::class)
class PremiumScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun tryPremiumOpensPremiumScreenThatStaysUnpaidWithoutPlayStore() {
        val premium = openPremiumFromDrawer()

        // The feature pages are shown; the plans and "go premium" wait for prices that an unavailable
        // billing service never gives, so the screen keeps its loading text.
        assertEquals(app.resources.getInteger(R.integer.view_pager_page_count),
                premium.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        // The literal text is compared, not a string resource, so rewording that resource breaks
        // this assertion.
        assertEquals("Loading prices…", premium.findViewById<TextView>(R.id.loading_text_view).text.toString())
        assertTrue(premium.findViewById<View>(R.id.loading_text_view).isShown)
        assertFalse(premium.findViewById<View>(R.id.button_go_premium).isShown)
        assertFalse(premium.findViewById<View>(R.id.text_premium_price_yearly).isShown)
        // Without a licence the screen stays open; compare heldLicenceClosesPremiumScreen.
        assertFalse(premium.isFinishing)
        // openPremiumFromDrawer already took the intent that opened this screen, so null means the
        // screen started nothing else.
        assertNull(shadowOf(app).nextStartedActivity)
        assertUnpaid()
    }

    @Test
    fun heldLicenceClosesPremiumScreen() {
        // Stored before setup(), which runs create, start and resume. isFinishing is already true
        // afterwards, so the screen closes itself during that startup.
        Utils.setString("license", "HELD-KEY")
        val premium = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        assertTrue(premium.isFinishing)
    }

    @Test
    fun verifyPurchaseAcceptsOnlyDataSignedByTheKey() {
        // A fresh 2048-bit key per test, so the result depends on no stored key.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // The X.509-encoded public key as single-line Base64, the form verifyPurchase takes as its
        // key.
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val json = purchaseJson()
        val signature = sign(keys, json)

        assertTrue(SecurityUtils.verifyPurchase(publicKey, json, signature))
        // Changing productId after signing makes the same signature fail.
        assertFalse(SecurityUtils.verifyPurchase(publicKey, json.replace("premium_monthly", "premium_yearly"), signature))
    }

    @Test
    fun purchaseComingBackIsRefusedWithTheAppsKey() {
        val premium = openPremiumFromDrawer()
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val json = purchaseJson()
        // Reflection reads the private billingManager field; renaming that field fails the test
        // with NoSuchFieldException.
        val field = PremiumActivity::class.java.getDeclaredField("billingManager").apply { isAccessible = true }
        val billingManager = field.get(premium) as BillingManager

        // As the billing library reports a finished purchase flow.
        billingManager.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                listOf(Purchase(json, sign(keys, json))))
        // Runs whatever onPurchasesUpdated posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()

        // A verified purchase would open AboutActivity and close the screen.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(premium.isFinishing)
        // BillingManager's own premium flag stays off as well.
        assertFalse(BillingManager.isUserPremium())
        assertUnpaid()
    }

    private fun openPremiumFromDrawer(): PremiumActivity {
        // As on a device: HomeFragment's bind without BIND_AUTO_CREATE connects nothing while no scan runs.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Drops the activities MainActivity started during setup, so the next recorded intent
        // comes from the button.
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<View>(R.id.button_try_premium).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, intent.component!!.className)
        val premium = Robolectric.buildActivity(PremiumActivity::class.java, intent).setup().get()
        // Billing answers on the main thread once it has looked for the Play Store.
        repeat(10) {
            // Each of the ten rounds advances the paused main-looper clock by 100 ms, about 1 s in
            // all, so delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A short real sleep gives work on other threads time to post its answer.
            Thread.sleep(10)
        }
        return premium
    }

    private fun assertUnpaid() {
        assertFalse(LicenseUtils.isPremium())
        // hasLicense returns a number; 0 here means no licence is held.
        assertEquals(0, LicenseUtils.hasLicense())
        for (key in listOf("prealtime", "pantikeylogger", "pautoupdate")) {
            // The default is false, so an absent flag also passes, unlike the licence test, which
            // reads with true.
            assertFalse(key, Utils.getBoolean(key, false))
        }
    }

    private fun purchaseJson() =
            "{\"orderId\":\"GPA.0000-0000-0000-00000\",\"packageName\":\"com.fenremex.msecurity\"," +
                    "\"productId\":\"premium_monthly\",\"purchaseTime\":${System.currentTimeMillis()}," +
                    "\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":false}"

    private fun sign(keys: KeyPair, data: String): String {
        // SHA1withRSA signs the JSON bytes, which Kotlin's toByteArray encodes as UTF-8.
        val signer = Signature.getInstance("SHA1withRSA")
        signer.initSign(keys.private)
        signer.update(data.toByteArray())
        // NO_WRAP keeps the signature on one line, matching the key's encoding.
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
    }
}
