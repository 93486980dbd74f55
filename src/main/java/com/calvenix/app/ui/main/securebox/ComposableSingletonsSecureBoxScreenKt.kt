/*
 * Holds fixed composable lambdas for the SecureBox screen's slots: loading spinners, bottom-sheet
 * handles, a search icon and delete-dialog texts. Each is a val in an object, so it is built once
 * and the same instance is reused wherever the screen passes it. Lambdas with a BoxScope or
 * RowScope receiver fit only Box-style or Row-style slots, such as button content.
 */
package com.calvenix.app.ui.main.securebox

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed
import com.calvenix.app.ui.theme.calvenixTypography

/** Shared composable lambdas used by the SecureBox screen. */
internal object ComposableSingletonsSecureBoxScreen {
    /**
     * The three loading spinners (list, gallery cell, view) draw the same cyan indicator, so
     * change them together to keep loading states matching.
     */
    internal val listLoading: @Composable BoxScope.() -> Unit = { CircularProgressIndicator(color = darkCyan) }

    internal val galleryCellLoading: @Composable BoxScope.() -> Unit = { CircularProgressIndicator(color = darkCyan) }

    internal val templatesSheetHandle: @Composable () -> Unit = { SheetHandle() }

    internal val menuSheetHandle: @Composable () -> Unit = { SheetHandle() }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null, modifier = Modifier.size(20.dp), tint = darkMuted)
    }

    internal val sheetHandle: @Composable () -> Unit = { SheetHandle() }

    internal val viewLoading: @Composable BoxScope.() -> Unit = { CircularProgressIndicator(color = darkCyan) }

    /**
     * Red bold text marks the destructive choice, and the muted cancel label below is its
     * counterpart.
     */
    internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(CalvenixLocaleManager.zString("[SB_DELETE_YES]", "Delete"), color = darkRed, fontWeight = FontWeight.Bold)
    }

    internal val noResultsText: @Composable BoxScope.() -> Unit = {
        Text(CalvenixLocaleManager.zString("[SB_NO_RESULTS]", "Nothing matches your search"), color = darkMuted, style = calvenixTypography.bodyMedium)
    }

    /**
     * Renders nothing, for a row slot that must be filled but should stay blank.
     */
    internal val emptyRowContent: @Composable RowScope.() -> Unit = { }

    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text(CalvenixLocaleManager.zString("[SB_DELETE_T]", "Delete this item?"), color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(CalvenixLocaleManager.zString("[SB_CANCEL]", "Cancel"), color = darkMuted)
    }
}
