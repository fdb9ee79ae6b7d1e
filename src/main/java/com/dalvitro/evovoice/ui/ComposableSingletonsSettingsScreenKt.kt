package com.dalvitro.evovoice.ui

import androidx.compose.runtime.Composable

object `ComposableSingletons$SettingsScreenKt` {
  /**
   * No description here, so the enclosing control must supply the spoken label.
   */
  val `lambda$140828875$app_devDebug`: @Composable() () -> Unit = {
    androidx.compose.material3.Icon(
        painter = androidx.compose.ui.res.painterResource(com.dalvitro.evovoice.R.drawable.ic_back),
        contentDescription = null,
    )
  }
}
