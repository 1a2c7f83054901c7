package com.tordato.countryradios.screens.main

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.DialogInterface.*
import android.content.Intent.ACTION_VIEW
import androidx.lifecycle.Lifecycle.Event.*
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
import java.util.Locale
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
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
    val dialog get() = ShadowDialog.getLatestDialog()
    fun region(r: String) = prefs.edit().putString("consent_debug_region", r).commit()
    fun consent() = app.topsMenuDataSource.hasConsent()
    fun tcf(p: String, v: String = "") =
        prefs.edit().putString("IABTCF_PurposeConsents", p).putString("IABTCF_VendorConsents", v).commit()

    @After fun stop() { host.stop(); Locale.setDefault(locale) }

    @Test fun outsideRegionDataCollectionDialogOnce() {
        region("OTHER")
        val a = host.launch().get()
        val d = dialog as androidx.appcompat.app.AlertDialog
        assertTrue(d.isShowing)
        d.getButton(BUTTON_NEUTRAL).performClick()
        assertEquals(ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        assertFalse(consent())
        d.getButton(BUTTON_POSITIVE).performClick()
        assertTrue(host.waitFor(Duration.ofSeconds(2)) { consent() })
        host.launch()
        assertSame(d, dialog)
    }

    @Test fun insideRegionConsentFormAnsweredOnce() {
        region("EEA")
        host.launch()
        val form = dialog as AlertDialog
        assertTrue(form.isShowing)
        form.getButton(BUTTON_POSITIVE).performClick()
        host.idle()
        assertTrue(consent())
        assertTrue(checkGdprConsentAccepted(app))
        host.launch()
        assertSame(form, dialog)
    }

    @Test fun paidBuildShowsNoConsent() {
        app.billingModule.setPurchasedForTest("pro")
        for (r in listOf("EEA", "OTHER")) { region(r); host.launch() }
        assertNull(dialog)
    }

    @Test fun settingsConsentEntry() {
        Locale.setDefault(Locale.ROOT) // no region, SIM or locale country: location unknown
        val a = host.launch().get()
        a.binding.crBottombar.selectedItemId = R.id.tab_preferences
        host.idle()
        val f = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as PreferencesFragment
        val p = f.findPreference<Preference>("pref_key_consent_sdk")!!
        p.performClick()
        host.idle()
        assertEquals(ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        region("EEA")
        p.performClick()
        host.idle()
        assertTrue((dialog as AlertDialog).isShowing)
    }

    @Test fun shouldRequestAgainRule() {
        val c = app.adsConsent
        val cfg = CmpPopupConfiguration(0, 60)
        val hour = 3_600_000L
        assertNull(shouldRequestAgain(c, hour, cfg))
        tcf("0000")
        assertEquals(listOf(true, false), listOf(hour, hour - 1).map { shouldRequestAgain(c, it, cfg) })
        tcf("1111")
        assertEquals(false, shouldRequestAgain(c, hour, cfg))
    }

    @Test fun gdprConsentNeedsVendor1263AndPurposes1_8_10() {
        val v = "0".repeat(1262) + "1"
        val cases = listOf("1000000101" to v, "1000000100" to v, "0000000101" to v, "1111111111" to v.dropLast(1) + "0")
        assertEquals(listOf(true, false, false, false), cases.map { tcf(it.first, it.second); checkGdprConsentAccepted(app) })
    }

    @Test fun weplanNeedsConsentAndLocation() {
        val on = { host.waitFor(Duration.ofSeconds(2)) { WeplanSdk.isEnabled } }
        val reg = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val n = reg.observerCount
        var consent = false
        val w = WeplanWrapperImpl(app, app.getString(R.string.weplan_client_id), app.getString(R.string.weplan_client_secret)) { consent }
        w.tryInit()
        assertFalse(on())
        consent = true
        w.tryInit()
        assertFalse(on())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        reg.handleLifecycleEvent(ON_PAUSE)
        reg.handleLifecycleEvent(ON_RESUME)
        assertTrue(on())
        assertTrue(host.waitFor(Duration.ofSeconds(2)) { reg.observerCount == n })
        WeplanSdk::class.java.getDeclaredField("isEnabled").apply { isAccessible = true }.set(null, false)
        w.tryInit()
        assertTrue(on())
    }
}
