package com.dalvitro.evovoice.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable

object `ComposableSingletons$ScreensKt` {
  /**
   * With a null description, accessibility services skip this icon.
   */
  val `lambda$957507536$app_devDebug`: @Composable BoxScope.() -> Unit = {
    androidx.compose.material3.Icon(
        painter = androidx.compose.ui.res.painterResource(com.dalvitro.evovoice.R.drawable.ic_bell),
        contentDescription = null,
    )
  }

  /**
   * 36 dp replaces Icon's default 24 dp, so the stop icon draws larger.
   */
  val `lambda$_890683408$app_devDebug`: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(
        painter = androidx.compose.ui.res.painterResource(com.dalvitro.evovoice.R.drawable.ic_stop),
        contentDescription = null,
        modifier =
            androidx.compose.ui.Modifier.size(androidx.compose.ui.unit.Dp(36.0f)),
    )
  }
}
