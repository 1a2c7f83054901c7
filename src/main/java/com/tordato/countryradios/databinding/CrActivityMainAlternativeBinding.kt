// Written as Android's view-binding generator writes it for res/layout/cr_activity_main_alternative.xml.
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentContainerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tordato.radios.pl.R

/**
 * Each field is looked up while the binding is built, so a missing id fails when bind runs and not
 * on later use.
 */
class CrActivityMainAlternativeBinding private constructor(val root: LinearLayout) {
    @JvmField val bannerContainer: FrameLayout = root.requireView(R.id.banner_container)
    @JvmField val crBottombar: BottomNavigationView = root.requireView(R.id.cr_bottombar)
    @JvmField val crMiniplayerContainer: FrameLayout = root.requireView(R.id.cr_miniplayer_container)
    @JvmField val navHostFragment: FragmentContainerView = root.requireView(R.id.nav_host_fragment)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CrActivityMainAlternativeBinding {
            // Inflated against the parent so its layout params apply, but the inflater does not
            // attach it; attaching happens on the next line.
            val root = inflater.inflate(R.layout.cr_activity_main_alternative, parent, false)
            // Passing true for attachToParent needs a non-null parent; a null parent throws here.
            if (attachToParent) parent!!.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View) = CrActivityMainAlternativeBinding(rootView as LinearLayout)
    }
}

/**
 * Both binding classes in this package use this; findViewById searches the whole subtree, and a
 * missing view throws with the id's resource name.
 */
internal fun <T : View> View.requireView(id: Int): T =
    findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
