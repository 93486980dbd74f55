package com.calvenix.app.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed

// Small magnifier glyph: a ring with a short handle towards the bottom-right corner.
internal val canvasIcon: @Composable () -> Unit = {
    Canvas(modifier = Modifier.size(14.dp)) {
        // The 1dp inset keeps the 1.8dp stroke, which is centred on the radius, inside the box: at
        // 14dp the radius is 6dp and the outer edge is 6.9dp.
        drawCircle(
            color = darkMuted,
            radius = size.minDimension / 2f - 1.dp.toPx(),
            style = Stroke(width = 1.8.dp.toPx())
        )
        // The handle runs from three quarters of the box to its corner, (10.5dp, 10.5dp) to (14dp,
        // 14dp) at 14dp.
        drawLine(
            color = darkMuted,
            start = Offset(size.width * 0.75f, size.height * 0.75f),
            end = Offset(size.width, size.height),
            strokeWidth = 1.8.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
}

internal val emptyContent: @Composable () -> Unit =
    {}

/**
 * The RowScope receiver lets this lambda fill row-shaped content slots.
 */
private val invCancelText: @Composable RowScope.() -> Unit = {
    Text(
        CalvenixLocaleManager.zString("INV_CANCEL", "Cancel"),
        color = Color.Gray
    )
}

    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(CalvenixLocaleManager.zString("INV_DONE", "Done"), color = darkCyan)
    }

    /**
     * fillMaxWidth is needed for TextAlign.Center to take effect; a text sized to its content has
     * no spare width to centre within.
     */
    internal val qrTitleText: @Composable () -> Unit = {
        Text(
            CalvenixLocaleManager.zString("INV_QR_TITLE", "Invite QR Code"),
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
    }

    internal val deleteText: @Composable RowScope.() -> Unit = {
        Text(CalvenixLocaleManager.zString("delete", "Delete"), color = darkRed)
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(CalvenixLocaleManager.zString("cancel", "Cancel"), color = Color.Gray)
    }

    internal val deleteTitleText: @Composable () -> Unit = {
        Text(
            CalvenixLocaleManager.zString("confirm_delete_title", "Delete Invite"),
            color = Color.White
        )
    }

    internal val deleteMessageText: @Composable () -> Unit = {
        Text(
            CalvenixLocaleManager.zString(
                "confirm_delete_msg",
                "Are you sure you want to delete this invite? This action cannot be undone."
            ),
            color = Color.Gray
        )
    }
