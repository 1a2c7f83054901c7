package com.tordato.countryradios.screens.main

import androidx.activity.OnBackPressedCallback
import androidx.navigation.NavController

// Pops to the previous screen; on the last one (popping it would leave an empty host) the activity finishes.
fun navigationBackCallback(navController: NavController, activity: MainActivity): OnBackPressedCallback.() -> Unit = {
    if (navController.previousBackStackEntry == null || !navController.popBackStack()) activity.finish()
}
