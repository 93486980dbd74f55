/*
 * Provides the shared visual pieces of the signing screens: the SVG logo, the gradient action
 * button and the animated error banner. None of them keeps state; callers pass in the text, flags
 * and callbacks. RegisterScreen, WelcomeScreen and SetupPinScreen all compose these pieces.
 */
package com.calvenix.app.ui.signing

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.calvenix.app.R
import com.calvenix.app.ui.theme.CalvenixTypography
import com.calvenix.app.ui.theme.DarkBlue
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkRed

/** The wordmark of the signing screens (the raw SVG logo, as on LoginScreen). */
@Composable
internal fun SigningLogo() {
    // The raw resource is an SVG, so the request needs SvgDecoder.Factory. Only the height is set
    // on the image.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current)
            .data(R.raw.calvenix_logo)
            .decoderFactory(SvgDecoder.Factory())
            .build(),
        contentDescription = "App Logo",
        modifier = Modifier.height(44.dp)
    )
}

/** The glowing gradient button of LoginScreen; a spinner replaces the label while loading. */
@Composable
internal fun SigningButton(text: String, enabled: Boolean, isLoading: Boolean = false, onClick: () -> Unit) {
    // The modifier order matters. alpha dims the whole button to 0.4 when it is disabled. The
    // shadow comes before clip, so the cyan glow is drawn outside the rounded shape, and clip
    // comes before background, so the gradient takes the rounded corners. Clicks are accepted only
    // when enabled is true and isLoading is false, so a loading button ignores taps even if the
    // caller passes enabled = true.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .shadow(elevation = 20.dp, shape = RoundedCornerShape(16.dp), spotColor = DarkCyan, ambientColor = DarkCyan)
            .clip(RoundedCornerShape(16.dp))
            .background(brush = Brush.linearGradient(colors = listOf(DarkCyan, DarkBlue)))
            .clickable(enabled = enabled && !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The box has a fixed 54 dp height, so swapping the label for the spinner leaves the
        // layout unchanged.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color(0xFF05101F), strokeWidth = 2.5.dp)
        } else {
            Text(
                text = text,
                color = Color(0xFF05101F),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = CalvenixTypography.headlineLarge.fontFamily
            )
        }
    }
}

/** The red error box of LoginScreen; shown while [message] is not null. */
@Composable
internal fun SigningErrorBanner(message: String?) {
    // Enter and exit combine a fade with a slide offset by half the banner's height.
    AnimatedVisibility(
        visible = message != null,
        enter = fadeIn() + slideInVertically { h -> h / 2 },
        exit = fadeOut() + slideOutVertically { h -> h / 2 }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 20.dp)
                .background(DarkRed.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                .border(1.dp, DarkRed.copy(alpha = 0.28f), RoundedCornerShape(14.dp))
                .padding(13.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(imageVector = Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(17.dp), tint = DarkRed)
            Spacer(modifier = Modifier.width(10.dp))
            // During the exit animation the content is still drawn after message has become null.
            // The fallback to an empty string keeps the row valid while it fades out.
            Text(text = message ?: "", color = Color(0xFFFFC0CA), fontSize = 13.sp, lineHeight = 19.5.sp)
        }
    }
}
