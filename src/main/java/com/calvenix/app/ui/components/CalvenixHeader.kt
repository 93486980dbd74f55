/*
 * Draws the app's top bar: a round avatar with a live connection dot on the left, the logo in the
 * centre and a language picker on the right. Every value comes from shared flows (language, active
 * account, profile photo URL, MQTT connection state), collected with collectAsState, so any new
 * emission recomposes the header. The avatar picks a network photo first, then a photo file cached
 * in the app's files directory, then text initials. The dot colour comes from a one-second timer
 * that runs only while MQTT is not connected. A menu choice calls
 * CalvenixLocaleManager.setLanguage, and the new language flows back into the picker's label.
 */
package com.calvenix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calvenix.app.R
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.calvenixTypography
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.shared.network.ConnectionState

/**
 * Takes only a modifier, which goes on the outer full-width box; callers pass no state because all
 * data is read from singletons inside.
 */
@Composable
fun CalvenixHeader(
    modifier: Modifier = Modifier
) {
    // Opens the language menu. The trigger click sets it to true; a dismiss or any menu choice
    // sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    
    // Listen to language changes reactively
    val currentLang by CalvenixLocaleManager.currentLanguage.collectAsState()
    // Only "gr" and "ru" get their own labels; any other code, including an unknown one, shows the
    // English label.
    val displayLang = when (currentLang) {
        "gr" -> "🇬🇷 GR"
        "ru" -> "🇷🇺 RU"
        else -> "🇺🇸 EN"
    }

    // Listen to Active Account
    val account by SessionManager.activeAccountFlow.collectAsState()
    // With no active account this is empty, which leads the avatar's initials fallback to "ZK".
    val displayName = account?.username ?: ""

    // Read live photo URL from SessionManager.
    // Bare-path responses are prefixed with the storage host so Coil can load them.
    val rawPhotoUrl by SessionManager.profilePhotoUrl.collectAsState()
    // A null or blank value becomes null, so the cached file or the initials are used instead. Any
    // value starting with "http" is kept as is, which covers both http and https URLs.
    val profilePhotoUrl: String? = rawPhotoUrl?.takeIf { it.isNotBlank() }?.let {
        if (it.startsWith("http")) it else "https://files.example$it"
    }

    // The logo is centred in this box, while the two side boxes are aligned to start and end, so
    // the logo's position does not depend on how wide the side content is.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        // 1. Left Side: Profile Initials
        Box(
            modifier = Modifier.align(androidx.compose.ui.Alignment.CenterStart)
        ) {
            // Derive connection status from AndroidMqttClient
            val mqttConnState by AndroidMqttClient.shared.connectionState.collectAsState()

            // Grace-period logic:
            //   GREEN  → MQTT is connected right now.
            //   ORANGE → Disconnected for less than 30 seconds.
            //   RED    → Disconnected for 30+ seconds.
            var disconnectedSince by remember { mutableStateOf(0L) }
            // Only the loop below advances this, and only while disconnected; dotColor compares it
            // with disconnectedSince.
            var nowTick by remember { mutableStateOf(0L) }

            // Keyed on the connection state, so each state change cancels the previous run,
            // including its endless loop, and starts a new one.
            androidx.compose.runtime.LaunchedEffect(mqttConnState) {
                if (mqttConnState == ConnectionState.CONNECTED) {
                    // Clearing the timestamp lets the next disconnect start a fresh 30-second
                    // grace window.
                    disconnectedSince = 0L
                } else {
                    // An existing timestamp is kept, so moving between two non-connected states
                    // does not restart the grace window.
                    if (disconnectedSince == 0L) disconnectedSince = System.currentTimeMillis()
                    // Runs until the state changes or the header leaves composition; ticking once
                    // per second means red appears at most about a second after the 30 seconds
                    // pass.
                    while (true) {
                        nowTick = System.currentTimeMillis()
                        kotlinx.coroutines.delay(1_000)
                    }
                }
            }

            // Example: disconnected at 100000 ms, a later tick at 130500 ms gives 30500 ≥ 30000,
            // so the dot is red. Before the first tick nowTick is 0, the difference is negative,
            // and the dot stays orange.
            val dotColor = when {
                mqttConnState == ConnectionState.CONNECTED -> Color(0xFF00E676)  // neon green
                disconnectedSince != 0L && (nowTick - disconnectedSince) >= 30_000L -> Color(0xFFFF1744) // red
                else -> Color(0xFFFFC107)                                          // orange grace
            }

            // Outer box is 44dp; inner avatar is 38dp so the dot
            // can sit outside the avatar without being clipped by it.
            Box(
                modifier = Modifier.size(44.dp),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                // Context and File for the cached profile photo
                val context = androidx.compose.ui.platform.LocalContext.current
                // With no account or no profile id, no cached file is looked up.
                val profileId = account?.profileid
                // Keyed on profileId, so the exists() check runs once per profile. A file written
                // later is not picked up until the id changes or the header is composed again.
                val cachedPath = androidx.compose.runtime.remember(profileId) {
                    profileId?.let { java.io.File(context.filesDir, "profile_photo_$it.jpg") }
                        ?.takeIf { it.exists() }
                }

                // The avatar itself — aligned to top-start.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .align(androidx.compose.ui.Alignment.TopStart)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.04f))
                        .border(1.dp, darkLine, androidx.compose.foundation.shape.CircleShape),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    // Priority: live network URL → persisted cache → initials fallback
                    if (profilePhotoUrl != null) {
                        // Network photo, loaded with a crossfade and cropped into the circle.
                        AsyncImage(
                            model = coil.request.ImageRequest.Builder(context)
                                .data(profilePhotoUrl)
                                .crossfade(true)
                                .build(),
                            contentDescription = "Profile Photo",
                            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(androidx.compose.foundation.shape.CircleShape)
                        )
                    } else if (cachedPath != null) {
                        // Fallback to the photo file saved on the device for this profile.
                        AsyncImage(
                            model = coil.request.ImageRequest.Builder(context)
                                .data(cachedPath)
                                .build(),
                            contentDescription = "Profile Photo",
                            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(androidx.compose.foundation.shape.CircleShape)
                        )
                    } else {
                        // Uses the first two characters in upper case, e.g. "user42" gives "US"
                        // and "x" gives "X". Only an empty name gives the fixed "ZK".
                        val initials = remember(displayName) {
                            if (displayName.length >= 2) displayName.substring(0, 2).uppercase()
                            else if (displayName.length == 1) displayName.uppercase()
                            else "ZK"
                        }
                        Text(
                            text = initials,
                            color = Color.White,
                            style = calvenixTypography.bodySmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Live connection indicator — inset 2 dp from the bottom-right corner.
                Box(
                    modifier = Modifier
                        .align(androidx.compose.ui.Alignment.BottomEnd)
                        .offset(x = (-2).dp, y = (-2).dp)
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(dotColor)
                        .border(1.5.dp, Color(0xFF0D1117), CircleShape) // bg-ink punch-through ring
                )
            }
        }

        // 2. Center: Fully centered Calvenix Logo SVG 
        val context = androidx.compose.ui.platform.LocalContext.current
        // The request is rebuilt on every recomposition. Coil 2's SVG decoder does not multiply
        // the SVG's intrinsic size by screen density, and the 22 dp height sets the drawn size.
        val calvenixIconRequest = coil.request.ImageRequest.Builder(context)
            .data(R.raw.calvenix_logo_small_icon_use_on_dark)
            .decoderFactory(coil.decode.SvgDecoder.Factory())
            .build()
        
        // Only the height is fixed; the width follows the image's own aspect ratio.
        AsyncImage(
            model = calvenixIconRequest,
            contentDescription = "Calvenix Logo Icon",
            modifier = Modifier
                .height(22.dp) 
                .align(androidx.compose.ui.Alignment.Center)
        )


        // 3. Right Side: Language Dropdown
        Box(
            modifier = Modifier.align(androidx.compose.ui.Alignment.CenterEnd)
        ) {
            // This wrapper holds both the trigger and the DropdownMenu, so the menu opens anchored
            // to the trigger.
            Box(modifier = Modifier) {
                // Flat Button-like Dropdown Trigger
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.04f)) // bg-white/[0.04]
                        .border(1.dp, darkLine, RoundedCornerShape(12.dp)) // border-line
                        .clickable { expanded = true }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // Shows displayLang, so the label changes as soon as the language flow emits.
                    Text(
                        text = displayLang,
                        color = darkMuted,
                        style = calvenixTypography.bodySmall,
                        fontWeight = FontWeight.Bold
                    )
                }

                // The Popup Menu
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.background(darkGlass) // Glass background
                ) {
                    // Each item writes a language code and closes the menu. The codes "en", "gr"
                    // and "ru" must match the cases in displayLang, or the label falls back to
                    // English.
                    DropdownMenuItem(
                        text = { Text("🇺🇸 English", color = Color.White, style = calvenixTypography.bodySmall) },
                        onClick = {
                            CalvenixLocaleManager.setLanguage("en")
                            expanded = false
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("🇬🇷 Ελληνικά", color = Color.White, style = calvenixTypography.bodySmall) },
                        onClick = {
                            CalvenixLocaleManager.setLanguage("gr")
                            expanded = false
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("🇷🇺 Русский", color = Color.White, style = calvenixTypography.bodySmall) },
                        onClick = {
                            CalvenixLocaleManager.setLanguage("ru")
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}
