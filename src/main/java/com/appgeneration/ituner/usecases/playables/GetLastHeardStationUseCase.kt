/*
 * Finds the radio the user played most recently, or null when no existing radio has ever been
 * played.
 */
package com.appgeneration.ituner.usecases.playables

import com.appgeneration.ituner.MyApplication
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries

object GetLastHeardStationUseCase {
    operator fun invoke(): Radio? {
        val daoSession = MyApplication.instance.daoSession
        val recents = UserSelectedEntityQueries.getAllRecent(daoSession, listOf(UserSelectedEntity.MediaType.RADIO))
        // The recent list is already newest first and limited to entries whose radio still exists,
        // so the first one is the latest playable radio.
        return recents.firstOrNull()?.selectable as? Radio
    }
}
