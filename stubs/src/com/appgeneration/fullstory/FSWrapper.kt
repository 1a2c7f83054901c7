// Stand-in for the FullStory session-recording SDK: keeps which views are masked; records nothing.
package com.appgeneration.fullstory

import android.view.View
import com.appgeneration.fullstory.page.FSWrapperPage
import java.util.Collections
import java.util.WeakHashMap

object FSWrapper {

    val maskedViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    fun mask(view: View) {
        maskedViews.add(view)
    }

    fun unmask(view: View) {
        maskedViews.remove(view)
    }

    fun page(name: String): FSWrapperPage = FSWrapperPage(name)
}
