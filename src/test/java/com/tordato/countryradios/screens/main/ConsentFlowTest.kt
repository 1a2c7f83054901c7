/*
 * Robolectric tests of the consent paths: the notice shown outside the consent region, the form
 * inside it, and no consent UI for a paid user. They also cover the consent entry in settings, the
 * rule for asking again, the TCF check in OpenSignalUseCases, and the conditions for starting
 * WeplanSdk. The region is forced through the consent_debug_region preference, and TCF answers are
 * written directly into the IABTCF_ keys of the default preferences.
 */
package com.tordato.countryradios.screens.main

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent.ACTION_VIEW
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_RESUME
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.Preference
import androidx.preference.PreferenceManager.getDefaultSharedPreferences
import com.cumberland.weplansdk.WeplanSdk
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration
import com.tordato.countryradios.screens.preferences.PreferencesFragment
import com.tordato.countryradios.usecases.OpenSignalUseCases.checkGdprConsentAccepted
import com.tordato.host.AppHost
import com.tordato.radios.pl.R
import com.tordato.weplan.data.WeplanWrapperImpl
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    val host = AppHost()
    val app = CountryRadiosApplication.instance
    val prefs = getDefaultSharedPreferences(app)
    val locale = Locale.getDefault()
    /**
     * The newest dialog Robolectric has seen, or null if none. Comparing it across launches shows
     * whether a new one appeared.
     */
    val dialog get() = ShadowDialog.getLatestDialog()
    /**
     * Uses commit, not apply, so the value is stored before the next launch reads it.
     */
    fun region(code: String) = prefs.edit().putString("consent_debug_region", code).commit()
    fun consent() = app.topsMenuDataSource.hasConsent()
    fun tcf(purposes: String, vendors: String = "") =
        prefs.edit().putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_VendorConsents", vendors).commit()

    @After
    fun stop() {
        host.stop()
        Locale.setDefault(locale)
    }

    @Test
    fun outsideRegionDataCollectionDialogOnce() {
        region("OTHER")
        val activity = host.launch().get()
        val notice = dialog as androidx.appcompat.app.AlertDialog
        assertTrue(notice.isShowing)
        // The neutral button opens a page and leaves consent off. The same dialog then takes the
        // positive click.
        notice.getButton(BUTTON_NEUTRAL).performClick()
        assertEquals(ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertFalse(consent())
        notice.getButton(BUTTON_POSITIVE).performClick()
        // Consent is set asynchronously, so the test polls for up to two seconds.
        assertTrue(host.waitFor(Duration.ofSeconds(2)) { consent() })
        host.launch()
        assertSame(notice, dialog)
    }

    @Test
    fun insideRegionConsentFormAnsweredOnce() {
        region("EEA")
        host.launch()
        // Here the form is the framework AlertDialog, not the AppCompat one used for the notice.
        val form = dialog as AlertDialog
        assertTrue(form.isShowing)
        form.getButton(BUTTON_POSITIVE).performClick()
        host.idle()
        assertTrue(consent())
        assertTrue(checkGdprConsentAccepted(app))
        host.launch()
        assertSame(form, dialog)
    }

    @Test
    fun paidBuildShowsNoConsent() {
        app.billingModule.setPurchasedForTest("pro")
        for (code in listOf("EEA", "OTHER")) {
            region(code)
            host.launch()
        }
        assertNull(dialog)
    }

    @Test
    fun settingsConsentEntry() {
        // With the locale country cleared and no region preference, the location is unknown, and
        // the entry opens a page instead of the form. After the region is set to EEA, the same
        // entry shows the form.
        Locale.setDefault(Locale.ROOT) // no region, SIM or locale country: location unknown
        val activity = host.launch().get()
        activity.binding.crBottombar.selectedItemId = R.id.tab_preferences
        host.idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as PreferencesFragment
        val preference = fragment.findPreference<Preference>("pref_key_consent_sdk")!!
        preference.performClick()
        host.idle()
        assertEquals(ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        region("EEA")
        preference.performClick()
        host.idle()
        assertTrue((dialog as AlertDialog).isShowing)
    }

    @Test
    fun shouldRequestAgainRule() {
        val adsConsent = app.adsConsent
        // With no stored TCF answer the result is null. Purposes "0000" give true at 3,600,000 and
        // false at 3,599,999, so this configuration's boundary sits at exactly one hour. Purposes
        // "1111" give false.
        val cfg = CmpPopupConfiguration(0, 60)
        val hour = 3_600_000L
        assertNull(shouldRequestAgain(adsConsent, hour, cfg))
        tcf("0000")
        assertEquals(listOf(true, false), listOf(hour, hour - 1).map { shouldRequestAgain(adsConsent, it, cfg) })
        tcf("1111")
        assertEquals(false, shouldRequestAgain(adsConsent, hour, cfg))
    }

    @Test
    fun gdprConsentNeedsVendor1263AndPurposes1_8_10() {
        val vendors = "0".repeat(1262) + "1"
        // Each case pairs purposes with vendors. Purposes 1, 8 and 10 set, with vendor bit 1263
        // set, passes. Dropping purpose 10, dropping purpose 1, or clearing the vendor bit while
        // every purpose is granted each fails.
        val cases = listOf("1000000101" to vendors, "1000000100" to vendors, "0000000101" to vendors, "1111111111" to vendors.dropLast(1) + "0")
        assertEquals(listOf(true, false, false, false), cases.map {
            tcf(it.first, it.second)
            checkGdprConsentAccepted(app)
        })
    }

    @Test
    fun weplanNeedsConsentAndLocation() {
        val enabled = { host.waitFor(Duration.ofSeconds(2)) { WeplanSdk.isEnabled } }
        val reg = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Baseline count of process lifecycle observers, used later to check that any observer
        // tryInit added is gone.
        val observers = reg.observerCount
        var consent = false
        // The last argument is read on each call, so flipping consent changes what the next
        // tryInit sees.
        val weplan = WeplanWrapperImpl(app, app.getString(R.string.weplan_client_id), app.getString(R.string.weplan_client_secret)) { consent }
        weplan.tryInit()
        assertFalse(enabled())
        consent = true
        weplan.tryInit()
        // Consent alone is not enough without the fine location permission.
        assertFalse(enabled())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // A pause and resume of the process lifecycle must start the SDK once location is granted,
        // with no further tryInit.
        reg.handleLifecycleEvent(ON_PAUSE)
        reg.handleLifecycleEvent(ON_RESUME)
        assertTrue(enabled())
        // The observer added while waiting must then remove itself.
        assertTrue(host.waitFor(Duration.ofSeconds(2)) { reg.observerCount == observers })
        // Resets the SDK's private isEnabled flag by reflection, so that a plain tryInit with
        // every condition met must enable the SDK again.
        WeplanSdk::class.java.getDeclaredField("isEnabled").apply { isAccessible = true }.set(null, false)
        weplan.tryInit()
        assertTrue(enabled())
    }
}
