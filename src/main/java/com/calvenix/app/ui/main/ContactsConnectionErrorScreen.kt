/*
 * Draws the full-screen error state for the Contacts tab: an icon badge, a title, an explanation
 * and a retry button, stacked and centred. Each visible text is passed to
 * CalvenixLocaleManager.zString with a bracketed key and an English text. The composable keeps no
 * state of its own. It only reads isRetrying and forwards taps to onRetry, so the caller owns the
 * retry flag and must reset it.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkBlue
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.calvenixTypography

// Amber accent used for the failure icon.
private val AmberColor = Color(0xFFFFCF6B)

/**
 * Shown in place of the Contacts tab's content when the contacts could not
 * be loaded from the server.
 *
 * "Try again" invokes [onRetry]; while [isRetrying] is true the button is
 * disabled and shows a progress indicator instead of its label.
 */
@Composable
fun ContactsConnectionErrorScreen(
    isRetrying: Boolean = false,
    onRetry: () -> Unit = {},
) {
    // fillMaxSize makes the column take all the space the tab gives it. Arrangement.Center then
    // keeps the whole block vertically centred, inside 32dp of side padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // clip comes before background, so the radial gradient is cut to the 96dp circle instead
        // of filling a square. The border uses the same CircleShape, so the amber ring sits on the
        // clipped edge.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(AmberColor.copy(alpha = 0.16f), Color(0xF2141C2E))
                    )
                )
                .border(1.dp, AmberColor.copy(alpha = 0.30f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "📡", fontSize = 38.sp)
        }

        Spacer(Modifier.height(22.dp))

        // Only the font family is taken from the headline style; size and weight are set here
        // directly.
        Text(
            text = CalvenixLocaleManager.zString(
                "[CONTACTS_OFFLINE_TITLE]",
                "Connection problem"
            ),
            color = Color.White,
            fontSize = 20.sp,
            fontFamily = calvenixTypography.headlineMedium.fontFamily,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(10.dp))

        // The width is 95% of the column's inner width, which is already narrowed by the padding,
        // so long translations wrap a little inside it. The 21sp line height is 1.5 times the 14sp
        // font size.
        Text(
            text = CalvenixLocaleManager.zString(
                "[CONTACTS_OFFLINE_BODY]",
                "We couldn't reach the server to load your contacts. Nothing is lost — your contacts are safe. Check your connection and try again."
            ),
            modifier = Modifier.fillMaxWidth(0.95f),
            color = darkMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )

        Spacer(Modifier.height(28.dp))

        // The button is 70% wide and 50dp tall, and its size comes only from these modifiers, so
        // swapping the label for the spinner never resizes it. clickable follows clip, which keeps
        // the ripple inside the rounded corners. enabled = !isRetrying ignores taps for as long as
        // the flag stays true, so onRetry is not invoked again during that time.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(50.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(Brush.linearGradient(listOf(darkCyan, darkBlue)))
                .clickable(enabled = !isRetrying, onClick = onRetry),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner uses the label's dark colour, and at 22dp it fits well within the 50dp
            // height.
            if (isRetrying) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color(0xFF05101F),
                    strokeWidth = 2.5.dp,
                )
            } else {
                Text(
                    text = CalvenixLocaleManager.zString(
                        "[CONTACTS_OFFLINE_RETRY]",
                        "Try again"
                    ),
                    color = Color(0xFF05101F),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
