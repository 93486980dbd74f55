/*
 * Shows a full-screen prompt asking the user to confirm a suggested app language, driven by two
 * state flows from CalvenixLocaleManager. Nothing is drawn while needsLanguagePrompt is false.
 * Otherwise a 25-second countdown runs, and if it reaches zero before the user taps the language
 * field, the current selection is confirmed automatically. The dropdown only changes a local
 * selection. The gradient button confirms that selection at any time, and a light fill across it
 * shows how much of the countdown has elapsed.
 */
package com.calvenix.app.ui.locales

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import com.calvenix.app.ui.theme.DarkBlue
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkGray
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.app.ui.theme.DarkMuted

@Composable
fun LanguageDetectorDialog() {
    val needsPrompt by CalvenixLocaleManager.needsLanguagePrompt.collectAsState()
    val detectedLang by CalvenixLocaleManager.detectedLanguage.collectAsState()
    val context = LocalContext.current

    // Returning before the remember calls drops their slots, so the countdown, menu state and
    // selection start fresh each time the prompt reappears.
    if (!needsPrompt) return

    var remainingSeconds by remember { mutableIntStateOf(25) }
    var menuExpanded by remember { mutableStateOf(false) }
    // Keyed on detectedLang, so if detection emits a new code while the prompt is open, the
    // selection resets to it and any manual pick is discarded.
    var selectedLang by remember(detectedLang) { mutableStateOf(detectedLang) }
    // Only tapping the language field sets this, and nothing clears it, so after that the
    // countdown is stopped for the rest of this prompt and the user must press the button.
    var userInteracted by remember { mutableStateOf(false) }

    // The target drops by 0.04 per second, for example 20 / 25 = 0.8. The 1000 ms linear tween
    // matches the one-second tick, so the fill moves steadily instead of jumping.
    val progress by animateFloatAsState(
        targetValue = remainingSeconds / 25f,
        animationSpec = tween(1000, easing = LinearEasing),
        label = "progress"
    )

    // Each run either waits one second and decrements, or confirms. The decrement changes a key,
    // which relaunches the effect and forms the tick loop. Opening the menu or interacting also
    // changes a key, which cancels a pending delay mid-second.
    LaunchedEffect(remainingSeconds, userInteracted, menuExpanded) {
        if (!userInteracted && !menuExpanded && remainingSeconds > 0) {
            delay(1000)
            remainingSeconds--
        } else if (remainingSeconds <= 0 && !userInteracted && !menuExpanded) {
            CalvenixLocaleManager.confirmLanguage(selectedLang, context)
        }
    }

    // Resolves the selected code to an entry with flag, name and code for the field and its label.
    val selected = CalvenixLocaleManager.languageFor(selectedLang)

    // Dimmed scrim over the whole screen, with the card centred on it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF03060C).copy(alpha = 0.78f)),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .width(380.dp)
                .padding(24.dp)
                .background(Color(0xFF141C2E).copy(alpha = 0.55f), RoundedCornerShape(24.dp))
                .border(1.dp, Color(0xFF3B97FF).copy(alpha = 0.16f), RoundedCornerShape(24.dp))
                .padding(start = 24.dp, top = 26.dp, end = 24.dp, bottom = 24.dp),
            contentAlignment = Alignment.Center
        ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Is this language right?",
                color = DarkInk, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 5.dp)
            )
            Text(
                "We suggested this for you. Keep it, or pick another language below.",
                color = DarkMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
                lineHeight = 19.5.sp,
                modifier = Modifier.padding(bottom = 18.dp)
            )

            // Wrapping the field and the menu in one box anchors the DropdownMenu to the field's
            // top-start corner.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Clicking sets both flags together, so the first tap opens the menu and also
                // stops the countdown permanently.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .border(1.dp, Color(0xFF8CA5DC).copy(alpha = 0.2f), RoundedCornerShape(14.dp))
                        .clickable { userInteracted = true; menuExpanded = true }
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(selected.flag, fontSize = 18.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(selected.name, color = DarkInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(6.dp))
                    Text("(${selected.code.uppercase()})", color = DarkMuted, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    Text("▾", color = DarkMuted, fontSize = 16.sp)
                }

                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false },
                    modifier = Modifier.background(Color(0xFF141C2E))) {
                    // The entry matching selectedLang is drawn bold in cyan. Picking one only
                    // updates the selection and closes the menu. Confirmation still needs the
                    // button, or the countdown if the field was never tapped.
                    CalvenixLocaleManager.SUPPORTED_LANGUAGES.forEach { lang ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(lang.flag, fontSize = 17.sp)
                                    Spacer(Modifier.width(10.dp))
                                    Text(lang.name, color = if (lang.code == selectedLang) DarkCyan else DarkInk,
                                        fontSize = 15.sp,
                                        fontWeight = if (lang.code == selectedLang) FontWeight.Bold else FontWeight.Normal)
                                    Spacer(Modifier.width(6.dp))
                                    Text("(${lang.code.uppercase()})", color = DarkMuted, fontSize = 13.sp)
                                }
                            },
                            onClick = { selectedLang = lang.code; menuExpanded = false }
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Looks Good button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(listOf(DarkCyan, DarkBlue)))
                    .clickable { CalvenixLocaleManager.confirmLanguage(selectedLang, context) },
                contentAlignment = Alignment.Center
            ) {
                // The button's click confirms selectedLang at any point in the countdown. This
                // overlay grows from the left as time runs out: at 10 seconds left, progress is
                // 0.4, so it covers 60% of the width. It is removed once the user has interacted,
                // since the countdown no longer applies.
                if (!userInteracted) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(1f - progress)
                            .align(Alignment.CenterStart)
                            .background(Color.White.copy(alpha = 0.22f))
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("✓", color = Color(0xFF05101F), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    // The label shows the live seconds while auto-confirm is pending and switches
                    // to CONTINUE after interaction. The same click handler is used in both cases.
                    Text(
                        if (userInteracted) "CONTINUE" else "LOOKS GOOD ($remainingSeconds)",
                        color = Color(0xFF05101F), fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                }
            }

            // Footer hint, shown whether or not the countdown is running.
            Row(
                modifier = Modifier.padding(top = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("⛨", color = DarkGray, fontSize = 14.sp)
                Spacer(Modifier.width(6.dp))
                Text(
                    "You can change the language anytime in Settings.",
                    color = DarkGray, fontSize = 11.5.sp
                )
            }
        }
        }
    }
}
