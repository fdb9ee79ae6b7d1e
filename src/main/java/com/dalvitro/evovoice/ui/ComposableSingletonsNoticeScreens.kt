package com.dalvitro.evovoice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dalvitro.evovoice.R

/**
 * Built once at top level, so every recomposition passes the same lambda instance. The
 * LazyItemScope receiver means it only fits lazy list item content.
 */
internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = copy("notices_partial"),
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * RowScope receiver fits Row-based content slots, not plain () -> Unit ones.
 */
internal val lambda_2: @Composable RowScope.() -> Unit = {
    Text(copy("notices_markAll"))
}

internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(copy("notices_cancel"))
}

internal val lambda_4: @Composable () -> Unit = {
    Text(copy("notices_markAll_confirm"))
}

internal val lambda_5: @Composable () -> Unit = {
    Text(copy("notices_markAll_irreversible"))
}

internal val lambda_6: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The divider's 8dp bottom padding adds to the column's 4dp spacing, leaving 12dp above
        // the first line, while the two lines sit 4dp apart.
        HorizontalDivider(modifier = Modifier.padding(bottom = 8.dp))
        Text(
            text = copy("retention_original"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = copy("retention_transcript"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

internal val lambda_7: @Composable RowScope.() -> Unit = {
    Text(copy("notices_cancel"))
}

internal val lambda_8: @Composable () -> Unit = {
    Text(copy("speaker_rename_title"))
}

/**
 * A null description makes screen readers skip this icon, so the control holding it must carry its
 * own label.
 */
internal val lambda_9: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_delete),
        contentDescription = null,
    )
}

internal val lambda_10: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_done_all),
        contentDescription = null,
    )
}
