/*
 * Renders a full-screen notice for when no network connection is available, with a language picker
 * in the header and a retry button at the bottom. A full-size Box stacks the AuraBackground under
 * a top-aligned Column that holds the header, the icon, the title and message, and the button. The
 * screen reads the current language from CalvenixLocaleManager as Compose state, and the dropdown
 * writes the chosen code back through setLanguage. The visible text comes from zString keys, each
 * passed with English text. The screen checks no connectivity itself; tapping the button only
 * calls the caller's onRetry.
 */
package com.calvenix.app.ui.security

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.calvenix.app.R
import com.calvenix.app.ui.components.AuraBackground
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.calvenixTypography

private val GlassBrd = Color(0x2978A0FF)
private val Ink = Color(0xFFEAF0FF)
private val Muted = Color(0xFF9AA6C4)
private val CyanColor = Color(0xFF36E6E0)
private val BlueColor = Color(0xFF4D8BFF)
/**
 * These are ARGB values, so the first hex pair is alpha: 0x1F is 31 of 255, about 12% opaque for
 * the pill border, and 0xF2 is 242, about 95% opaque for the menu background.
 */
private val DarkLineColor = Color(0x1F8CA5DC)
private val DialogBgColor = Color(0xF2141C2E)

@Composable
fun NoInternetScreen(onRetry: () -> Unit) {
    val context = LocalContext.current
    // Holds whether the dropdown is open; remember keeps it across recompositions, but it starts
    // false again whenever the screen re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // The state is read in this function's scope, so each language change recomposes the whole
    // body, updating langLabel and running every zString call again.
    val currentLang by CalvenixLocaleManager.currentLanguage.collectAsState()

    // Every code except "gr" and "ru", including the "en" the menu writes, falls through to the US
    // label.
    val langLabel = when (currentLang) {
        "gr" -> "🇬🇷 GR"
        "ru" -> "🇷🇺 RU"
        else -> "🇺🇸 US"
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Box draws its children in order, so the background is placed first and the Column paints
        // over it.
        AuraBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, top = 30.dp, end = 24.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Navigation row (language)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 48.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The logo is an SVG raw resource, so Coil needs SvgDecoder.Factory to decode it;
                // only the height is fixed, and the width follows from the image's aspect ratio.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(R.raw.calvenix_logo)
                        .decoderFactory(SvgDecoder.Factory())
                        .build(),
                    contentDescription = "Calvenix Logo",
                    modifier = Modifier.height(44.dp)
                )

                // This wrapper Box gives the DropdownMenu its anchor, so the menu opens at the
                // language pill rather than elsewhere in the row.
                Box {
                    // The clip comes before background so the fill gets rounded corners, and
                    // clickable comes before padding so the whole padded pill responds to taps.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.04f))
                            .border(1.dp, DarkLineColor, RoundedCornerShape(12.dp))
                            .clickable { expanded = true }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = langLabel,
                                color = Muted,
                                fontWeight = FontWeight.Bold,
                                style = calvenixTypography.bodySmall
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Icon(
                                Icons.Default.KeyboardArrowDown,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Muted
                            )
                        }
                    }

                    // onDismissRequest closes the menu on an outside tap or the back gesture
                    // without changing the language.
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.background(DialogBgColor)
                    ) {
                        // Each item stores its code and then collapses the menu; the pill label
                        // does not change here but when currentLanguage emits the new value.
                        DropdownMenuItem(
                            text = { Text("🇺🇸 US") },
                            onClick = {
                                CalvenixLocaleManager.setLanguage("en", context)
                                expanded = false
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("🇬🇷 GR") },
                            onClick = {
                                CalvenixLocaleManager.setLanguage("gr", context)
                                expanded = false
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("🇷🇺 RU") },
                            onClick = {
                                CalvenixLocaleManager.setLanguage("ru", context)
                                expanded = false
                            }
                        )
                    }
                }
            }

            // This weight and the 0.8 weight below share the leftover height in the ratio 5:8, so
            // with 260dp spare the gap above the icon is 100dp and the gap below the message is
            // 160dp, which sets the content slightly above center.
            Spacer(modifier = Modifier.weight(0.5f))

            // No Connection Icon
            Icon(
                painter = painterResource(android.R.drawable.ic_dialog_alert),
                contentDescription = "No Connection",
                modifier = Modifier
                    .size(80.dp)
                    .padding(bottom = 24.dp),
                tint = CyanColor
            )

            // Title Heading
            val s1 = CalvenixLocaleManager.zString("no_internet_title", "No Internet Connection")
            // The title uses a fixed 24sp size and takes only the font family from the headline
            // style, so other headline settings such as its size do not apply.
            Text(
                text = s1,
                modifier = Modifier.padding(bottom = 16.dp),
                color = Ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = calvenixTypography.headlineLarge.fontFamily,
                textAlign = TextAlign.Center
            )

            // Description message
            val s2 = CalvenixLocaleManager.zString("no_internet_message", "An active internet connection is required during app startup to verify your account credentials. Please connect and try again.")
            // fillMaxWidth with 16dp side padding limits the centered message to the column width
            // minus 32dp, so long translations wrap instead of running to the screen edges.
            Text(
                text = s2,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 36.dp),
                color = Muted,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center
            )

            // The larger weight keeps the retry button near the bottom of the column, above the
            // column's 48dp bottom padding.
            Spacer(modifier = Modifier.weight(0.8f))

            // Retry Button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.linearGradient(
                            listOf(CyanColor, BlueColor)
                        ),
                        shape = RoundedCornerShape(13.dp)
                    )
                    .clickable { onRetry() }
                    .padding(15.dp),
                contentAlignment = Alignment.Center
            ) {
                // The dark label sits on the cyan-to-blue gradient; its text comes from zString on
                // each recomposition, so it follows language changes like the title.
                Text(
                    text = CalvenixLocaleManager.zString("retry", "Try Again"),
                    color = Color(0xFF05101F),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
