package com.dalvitro.evovoice.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$RecordingsScreenKt` {
  /**
   * Shared item content that captures nothing, so one instance serves every recomposition; its
   * text comes from copy with key recordings_partial.
   */
  val `lambda$61544281$app_devDebug`: @Composable LazyItemScope.() -> Unit = {
    val text =
        copy("recordings_partial")
    androidx.compose.material3.Text(
        text = text,
        modifier =
            androidx.compose.ui.Modifier.padding(androidx.compose.ui.unit.Dp(16.0f)),
        color =
            androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
        style =
            androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
  }

  val `lambda$127668675$app_devDebug`: @Composable() () -> Unit = {
    androidx.compose.material3.Icon(
        painter = androidx.compose.ui.res.painterResource(com.dalvitro.evovoice.R.drawable.ic_play),
        contentDescription = null,
    )
  }

  /**
   * The only icon here with an explicit tint; the play icon keeps Icon's default
   * LocalContentColor.
   */
  val `lambda$_1852938456$app_devDebug`: @Composable() () -> Unit = {
    androidx.compose.material3.Icon(
        painter = androidx.compose.ui.res.painterResource(com.dalvitro.evovoice.R.drawable.ic_delete),
        contentDescription = null,
        tint = androidx.compose.material3.MaterialTheme.colorScheme.error,
    )
  }
}

/**
 * Applies one inset to all four sides; private, so only this file uses it.
 */
private fun androidx.compose.ui.Modifier.Companion.padding(all: androidx.compose.ui.unit.Dp): androidx.compose.ui.Modifier =
    with(androidx.compose.foundation.layout.PaddingValues(all)) {
      androidx.compose.foundation.layout.run { androidx.compose.ui.Modifier.then(androidx.compose.ui.Modifier) }
    }.let { androidx.compose.foundation.layout.PaddingKtAccess.padding(it, all) }
