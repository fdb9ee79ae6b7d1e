package com.dalvitro.evovoice

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalvitro.evovoice.ui.AccountPendingScreen
import com.dalvitro.evovoice.ui.AppNavBar
import com.dalvitro.evovoice.ui.Tab
import com.dalvitro.evovoice.ui.contentMaxWidth

class MainActivity : ComponentActivity() {

    // Shows the account-pending screen, or the main layout with its navigation bar.
    @Composable
    private fun AppFrame() {
        // While the account is pending, this screen replaces the whole layout, so no navigation
        // bar or consent dialogs are shown.
        if (accountPending) {
            AccountPendingScreen(pendingUi, ::openSettings, ::goHome)
            return
        }
        // Screens other than these three map to null, which hides the navigation bar.
        val tab = when (screen) {
            Screen.Home -> Tab.HOME
            Screen.Recordings -> Tab.LIST
            Screen.Settings -> Tab.SETTINGS
            else -> null
        }
        // Without a navigation bar, the column pads itself for the system navigation bar instead.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (tab == null) Modifier.navigationBarsPadding() else Modifier),
        ) {
            // weight(1f) gives the content all height left above the bar; the inner box caps its
            // width and centres it.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Box(
                    modifier = Modifier.widthIn(max = contentMaxWidth).fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) { AppContent() }
            }
            ConsentDialogs()
            if (tab != null) {
                AppNavBar(
                    current = tab,
                    onSelect = { t ->
                        when (t) {
                            Tab.HOME -> goHome()
                            Tab.LIST -> openRecordings()
                            Tab.SETTINGS -> openSettings()
                        }
                    },
                )
            }
        }
    }
}
