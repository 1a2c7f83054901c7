/*
 * Asks for the two grants alarms need, exact-alarm scheduling and notifications, one grant per
 * click of the allow button. Both grants are checked again on every resume and whenever the
 * notification request returns. Once both hold, a success event is sent and the dialog closes
 * itself.
 */
package com.tordato.countryradios.screens.permissions

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.appgeneration.ituner.utils.UserAlarmUseCase
import com.appgeneration.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.radios.pl.R

class RequestAlarmPermissionsDialog : DialogFragment() {

    /**
     * Registered as a field, before the fragment is created, as the Activity Result API requires.
     * The callback ignores the result and rechecks both grants.
     */
    private val notificationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { checkGranted() }
    /**
     * Set once success is sent, so each dialog instance sends the event and dismisses at most
     * once.
     */
    private var sentSuccess = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.alarm_permissions_title)
        .setMessage(R.string.alarm_permissions_intro)
        // The listener is set in onStart, so a click does not dismiss the dialog.
        .setPositiveButton(R.string.alarm_permissions_allow, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create()

    override fun onStart() {
        super.onStart()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val context = requireContext()
            // Exact alarms are asked for first. The notification request comes on a later click,
            // once scheduling is allowed. With both granted, a click does nothing.
            if (!UserAlarmUseCase.canScheduleExactAlarms(context)) {
                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.packageName)))
            } else if (!UserAlarmUseCase.hasNotificationPermission(context)) {
                notificationPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Also on coming back from the exact-alarm settings screen.
    override fun onResume() {
        super.onResume()
        checkGranted()
    }

    private fun checkGranted() {
        // Null once the fragment is detached, for example when a result arrives late; nothing is
        // checked then.
        val context = context ?: return
        // Both the permission result and the onResume after it land here; success is sent once.
        if (!sentSuccess && UserAlarmUseCase.hasAlarmAndNotificationPermissions(context)) {
            sentSuccess = true
            EventsHelper.sendEvent(context, "com.appgeneration.ui.events.ALARM_PERMISSIONS_SUCCESS")
            dismissAllowingStateLoss()
        }
    }
}
