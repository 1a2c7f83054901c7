/*
 * Builds a country's top radio list. The remote API returns ranked radio ids, and each id is
 * loaded from the local database, which keeps the API's order.
 */
package com.appgeneration.ituner.repositories

import android.content.Context
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.data.api.ApiClient
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class HomeTabsRepository(context: Context) {
    private val api = ApiClient(context.applicationContext)

    // The API ranks the ids; the radios come from the database. Offline, the country's radios are used.
    suspend fun getTopStations(countryCode: String, limit: Int): List<Radio> = withContext(Dispatchers.IO) {
        val session = MyApplication.instance.daoSession
        try {
            // The country code is URL-encoded before it goes into the query. Ids with no radio in
            // the database are dropped, so the list can be shorter than limit.
            val ids = api.get("top?country=${URLEncoder.encode(countryCode, "UTF-8")}&limit=$limit")
                .getJSONArray("radios")
            (0 until ids.length()).mapNotNull { Radio.get(session, ids.getLong(it)) }
        } catch (e: IOException) {
            Timber.w(e, "Top stations unavailable")
            // Only an IOException leads here. The fallback is the country's radios sorted by name
            // and cut to limit.
            Radio.getByCountry(session, countryCode).take(limit)
        }
    }
}
