/*
 * Shows a one-question survey, read from remote config under the guid in its arguments, and
 * reports the tapped answer to analytics. When no survey exists for the guid, the fragment closes
 * before any dialog is built.
 */
package com.tordato.countryradios.screens.survey

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.appgeneration.ituner.MyApplication
import com.tordato.countryradios.CountryRadiosApplication
import org.json.JSONObject

// Remote config SURVEYS: {"<guid>": {"question": "...", "answers": ["..", ".."]}}.
class RemoteSurveyDialog : DialogFragment() {

    /**
     * A missing argument becomes an empty guid, which is then looked up like any other key.
     */
    private val guid by lazy { requireArguments().getString(ARG_GUID).orEmpty() }
    private val survey by lazy {
        // Malformed JSON gives null through runCatching, as does a guid with no object.
        runCatching { JSONObject(CountryRadiosApplication.instance.uiRemoteConfig.surveyJson()).optJSONObject(guid) }.getOrNull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (survey == null) {
            // With showsDialog off, no dialog is created, so the !! in onCreateDialog only runs
            // when survey is set.
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val survey = survey!!
        val answersJson = survey.optJSONArray("answers")
        // A missing answers array gives an empty list; each entry is read by index with optString.
        val answers = Array(answersJson?.length() ?: 0) { answersJson!!.optString(it) }
        return AlertDialog.Builder(requireContext())
            .setTitle(survey.optString("question"))
            .setItems(answers) { _, which -> MyApplication.instance.analyticsManager.surveyAnswered(guid, answers[which]) }
            .create()
    }

    companion object {
        private const val ARG_GUID = "guid"

        fun newInstance(guid: String) = RemoteSurveyDialog().apply { arguments = bundleOf(ARG_GUID to guid) }
    }
}
