// Stand-in for a FullStory page: tracks whether the page is active and logs it.
package com.appgeneration.fullstory.page

import timber.log.Timber

class FSWrapperPage(val name: String) {

    var isActive = false
        private set

    fun started() {
        isActive = true
        Timber.d("FS page started: %s", name)
    }

    fun ended() {
        isActive = false
        Timber.d("FS page ended: %s", name)
    }
}
