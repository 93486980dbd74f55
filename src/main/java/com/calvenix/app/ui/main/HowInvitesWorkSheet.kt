/*
 * Shows an animated bottom sheet that explains invites, with a drag-to-dismiss handle, a styled
 * analogy card, three numbered steps, two comparison cards, an accordion of questions, and two
 * exit buttons. HowInvitesWorkSheet owns the visibility animation and one Animatable pixel offset
 * that the handle's drag gestures write and the sheet's offset modifier reads. The smaller
 * composables below it are stateless, except FaqItem, which keeps its own open flag. Every visible
 * string comes from zString, called with a bracketed key and an English literal. The analogy, step
 * and answer texts each go through the same inline scan that turns <b>…</b> spans into white bold
 * runs.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.theme.darkBlue
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGlassBrd
import com.calvenix.app.ui.theme.darkGreen
import com.calvenix.app.ui.theme.darkInk
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed
import com.calvenix.app.ui.theme.darkViolet
import com.calvenix.app.ui.theme.calvenixFontSpaceGrotesk
import com.calvenix.app.ui.theme.calvenixTypography
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Full-screen scrim with the sheet anchored at the bottom and filling 92% of the height. onDismiss
 * is called from a scrim tap, a handle tap, a release past the drag threshold, "Maybe later" and
 * the call-to-action. onCreateFirstInvite is called only from the call-to-action, and only after
 * onDismiss.
 */
@Composable
fun HowInvitesWorkSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onCreateFirstInvite: () -> Unit
) {
    // The gesture callbacks below are plain lambdas, but Animatable's snapTo and animateTo are
    // suspend functions, so each call is launched in this composition-bound scope.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Downward drag distance of the sheet in pixels, where 0 means fully raised. It is remembered
    // across recompositions, so a value left over from a drag-dismiss would still be there the
    // next time the sheet opens.
    val sheetOffsetY = remember { androidx.compose.animation.core.Animatable(0f) }
    
    // Keyed on visible: each time the sheet becomes visible, the offset snaps back to 0. A sheet
    // dismissed after being dragged down by, say, 400 px therefore reopens at rest rather than
    // part-way down. Nothing is reset when visible turns false, so the exit slide starts from
    // wherever the drag left the sheet.
    LaunchedEffect(visible) {
        if (visible) {
            sheetOffsetY.snapTo(0f)
        }
    }
    
    // The lambda arguments { it } resolve to the content's own full height. Entry therefore slides
    // up from one full height below over 400 ms while fading in, and exit slides down by one full
    // height over 350 ms while fading out. Scrim and sheet are both inside this block, so the
    // dimming animates together with the sheet. The sheet's offset modifier reads sheetOffsetY
    // inside its lambda, so a drag only moves the sheet during layout and does not recompose it.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(animationSpec = tween(400), initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(animationSpec = tween(350), targetOffsetY = { it }) + fadeOut(),
        modifier = Modifier.fillMaxSize()
    ) {
        // Scrim
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(enabled = true, onClick = onDismiss)
        ) {
            // Sheet Body
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(0.92f)
                    .offset { IntOffset(0, sheetOffsetY.value.roundToInt().coerceAtLeast(0)) }
                    .clickable(enabled = false, onClick = {})
                    .shadow(
                        elevation = 40.dp,
                        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
                    )
                    .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .background(Color(0xFF141C2E).copy(alpha = 0.95f))
                    .border(
                        width = 1.dp,
                        color = darkGlassBrd,
                        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
                    )
            ) {
                // The whole content column scrolls, handle included, so the handle scrolls away
                // with the rest of the content. The sheet's offset is clamped at zero when drawn,
                // so a negative stored offset (for example -50 px after an upward drag) is shown
                // at rest, even though the value itself is kept.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 26.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Handle
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .pointerInput(Unit) {
                                // Dragging the handle moves the sheet down; releasing far enough dismisses it
                                val dismissThresholdPx = 120.dp.toPx()
                                // onVerticalDrag reports each movement in pixels, positive
                                // downward, and each one is added to the offset. onDragEnd then
                                // compares the accumulated offset with 120 dp converted through
                                // the current density. At a density of 2.75, for example, the
                                // threshold is 330 px.
                                detectVerticalDragGestures(
                                    onDragEnd = {
                                        scope.launch {
                                            // Past the threshold, only onDismiss is called and the
                                            // offset is left as it is. Hiding is up to the caller
                                            // changing visible, and the offset is reset by the
                                            // LaunchedEffect the next time the sheet opens.
                                            if (sheetOffsetY.value > dismissThresholdPx) {
                                                onDismiss()
                                            } else {
                                                // Below the threshold, the sheet springs back to
                                                // rest with the default animation spec. A release at
                                                // 80 px with a threshold of 330 px takes this
                                                // branch.
                                                sheetOffsetY.animateTo(0f)
                                            }
                                        }
                                    },
                                    onVerticalDrag = { change, dragAmount ->
                                        change.consume()
                                        scope.launch {
                                            // The change is consumed above, so the enclosing
                                            // verticalScroll does not also scroll on the same
                                            // gesture. snapTo cancels any running animateTo, so
                                            // grabbing the handle during a spring-back stops that
                                            // animation and continues from the current value.
                                            sheetOffsetY.snapTo(sheetOffsetY.value + dragAmount)
                                        }
                                    }
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The visible pill is 42×4 dp. A tap on it dismisses without a ripple,
                        // because the indication is null and it is given its own remembered
                        // interaction source. Drags over the same area are taken by the parent
                        // Box's pointerInput.
                        Box(
                            modifier = Modifier
                                .width(42.dp)
                                .height(4.dp)
                                .background(Color(0x4D8CA5DC), RoundedCornerShape(99.dp))
                                .clickable(
                                    interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                                    indication = null,
                                    onClick = onDismiss
                                )
                        )
                    }
                    
                    // Fixed spacers set the vertical rhythm between sections. Changing them alters
                    // only the spacing, not the order of the sections.
                    Spacer(modifier = Modifier.height(22.dp))
                    
                    // Heading
                    Text(
                        text = zString("[HOW_INVITES_TITLE]", "How invites work"),
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = calvenixFontSpaceGrotesk,
                        textAlign = TextAlign.Center,
                        lineHeight = 34.sp
                    )
                    
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    // Subtitle
                    Text(
                        text = zString("[HOW_INVITES_SUB]", "Think of it like handing someone a phone number you can throw away."),
                        fontSize = 15.sp,
                        color = darkMuted,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                        modifier = Modifier.fillMaxWidth(0.9f)
                    )
                    
                    Spacer(modifier = Modifier.height(28.dp))
                    
                    // Analogy callout card
                    AnalogyCalloutCard()
                    
                    Spacer(modifier = Modifier.height(22.dp))
                    
                    // Steps
                    StepsList()
                    
                    Spacer(modifier = Modifier.height(22.dp))
                    
                    // Compare columns
                    CompareColumns()
                    
                    Spacer(modifier = Modifier.height(22.dp))
                    
                    // FAQ
                    FaqAccordionSection()
                    
                    Spacer(modifier = Modifier.height(26.dp))
                    
                    // CTA Button
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .shadow(
                                elevation = 20.dp,
                                shape = RoundedCornerShape(14.dp),
                                ambientColor = darkCyan,
                                spotColor = darkCyan
                            )
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                Brush.linearGradient(listOf(darkCyan, darkBlue))
                            )
                            .clickable {
                                // onDismiss runs before onCreateFirstInvite, both inside the same
                                // click. The caller can therefore start hiding the sheet and then
                                // open the invite flow in the same frame.
                                onDismiss()
                                onCreateFirstInvite()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // The label and the arrow next to it share the same dark colour, so
                            // they read as one unit on the bright gradient.
                            Text(
                                text = zString("[HOW_INVITES_CTA]", "Got it · create my first invite"),
                                color = Color(0xFF05101F),
                                fontWeight = FontWeight.SemiBold,
                                style = calvenixTypography.bodyLarge
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // Draws a right-pointing arrow from two sub-paths, as fractions of the
                            // 16 dp box. The shaft runs from x = 3.2 dp to 12.8 dp at y = 8 dp,
                            // and the head goes from (8.64, 4) through the tip (12.8, 8) to (8.64,
                            // 12).
                            Canvas(modifier = Modifier.size(16.dp)) {
                                val path = Path().apply {
                                    moveTo(size.width * 0.2f, size.height / 2f)
                                    lineTo(size.width * 0.8f, size.height / 2f)
                                    moveTo(size.width * 0.54f, size.height * 0.25f)
                                    lineTo(size.width * 0.8f, size.height / 2f)
                                    lineTo(size.width * 0.54f, size.height * 0.75f)
                                }
                                drawPath(
                                    path = path,
                                    color = Color(0xFF05101F),
                                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                                )
                            }
                        }
                    }
                    
                    Spacer(modifier = Modifier.height(10.dp))
                    
                    // Maybe later
                    Text(
                        text = zString("[HOW_INVITES_SKIP]", "Maybe later"),
                        color = darkMuted,
                        fontWeight = FontWeight.Medium,
                        style = calvenixTypography.bodyMedium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onDismiss() }
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                    
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }
        }
    }
}

/**
 * A tinted rounded card with a gradient icon tile on the left and the analogy text on the right.
 * The text passes through the <b> span scan, so a translation can mark words to be shown bold and
 * white.
 */
@Composable
fun AnalogyCalloutCard() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(
                    listOf(
                        darkCyan.copy(alpha = 0.07f),
                        darkViolet.copy(alpha = 0.07f)
                    )
                ),
                shape = RoundedCornerShape(18.dp)
            )
            .border(
                width = 1.dp,
                color = Color(0x3378A0FF),
                shape = RoundedCornerShape(18.dp)
            )
            .padding(horizontal = 18.dp, vertical = 20.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Icon box
        Box(
            modifier = Modifier
                .size(38.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(11.dp),
                    ambientColor = darkCyan,
                    spotColor = darkCyan
                )
                .background(
                    Brush.linearGradient(listOf(darkCyan, darkViolet)),
                    shape = RoundedCornerShape(11.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Line icon drawn in a 20 dp box with a 1.8 dp round stroke. The first line crosses at
            // 33% height from x = 2.5 dp to 17.5 dp. A trapezoid rises to 20% height, and the body
            // drops to 83% height.
            Canvas(modifier = Modifier.size(20.dp)) {
                val path = Path().apply {
                    moveTo(size.width * 0.125f, size.height * 0.33f)
                    lineTo(size.width * 0.875f, size.height * 0.33f)
                    // Box shape
                    moveTo(size.width * 0.125f, size.height * 0.33f)
                    lineTo(size.width * 0.2f, size.height * 0.2f)
                    lineTo(size.width * 0.8f, size.height * 0.2f)
                    lineTo(size.width * 0.875f, size.height * 0.33f)
                    moveTo(size.width * 0.125f, size.height * 0.33f)
                    lineTo(size.width * 0.125f, size.height * 0.8f)
                    // Each quadratic curve uses the corner itself as its control point, which
                    // rounds the bottom corners. At 20 dp, the left corner bends from (2.5, 16) to
                    // (3.2, 16.6).
                    quadraticBezierTo(size.width * 0.125f, size.height * 0.83f, size.width * 0.16f, size.height * 0.83f)
                    lineTo(size.width * 0.84f, size.height * 0.83f)
                    quadraticBezierTo(size.width * 0.875f, size.height * 0.83f, size.width * 0.875f, size.height * 0.8f)
                    lineTo(size.width * 0.875f, size.height * 0.33f)
                    // Center divider and line
                    moveTo(size.width * 0.375f, size.height * 0.5f)
                    lineTo(size.width * 0.625f, size.height * 0.5f)
                    moveTo(size.width * 0.375f, size.height * 0.66f)
                    lineTo(size.width * 0.54f, size.height * 0.66f)
                }
                drawPath(
                    path = path,
                    color = Color(0xFF05101F),
                    style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
        }
        
        // Styled Text Parsing
        val analogyText = zString(
            "[HOW_INVITES_ANALOGY]",
            "An invite is a disposable line you give to someone. They use it to reach you — no phone number ever changes hands."
        )
        
        // Scans left to right from currentIndex. Text before each "<b>" is appended plain, and the
        // text up to the next "</b>" is appended with a white bold span style, which overrides the
        // Text's base colour for that run. For "a <b>b</b> c", this produces plain "a ", bold "b"
        // and plain " c". An empty string skips the loop and yields empty text. The English
        // fallback has no tags, so it becomes one plain run.
        val annotatedAnalogy = buildAnnotatedString {
            var currentIndex = 0
            val startTag = "<b>"
            val endTag = "</b>"
            while (currentIndex < analogyText.length) {
                val startIndex = analogyText.indexOf(startTag, currentIndex)
                if (startIndex == -1) {
                    append(analogyText.substring(currentIndex))
                    break
                }
                append(analogyText.substring(currentIndex, startIndex))
                // The search for "</b>" starts at the opening tag, so for "<b>x<b>y</b>" the bold
                // run is "x<b>y". An opening tag with no closing tag leaves the rest of the
                // string, including the literal "<b>", as plain text.
                val endIndex = analogyText.indexOf(endTag, startIndex)
                if (endIndex == -1) {
                    append(analogyText.substring(startIndex))
                    break
                }
                pushStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold))
                append(analogyText.substring(startIndex + startTag.length, endIndex))
                pop()
                // Resumes right after the closing tag. With an end tag at index 7, scanning
                // continues at 7 + 4 = 11.
                currentIndex = endIndex + endTag.length
            }
        }
        
        Text(
            text = annotatedAnalogy,
            color = darkInk,
            fontSize = 14.5.sp,
            lineHeight = 22.sp
        )
    }
}

/**
 * A fixed column of three StepRows, numbered "1" to "3" and spaced 18 dp apart. Their order here
 * is the order shown.
 */
@Composable
fun StepsList() {
    Column(
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth()
    ) {
        StepRow(
            num = "1",
            title = zString("[HOW_INVITES_S1T]", "You create an invite"),
            description = zString("[HOW_INVITES_S1D]", "In a few taps. You decide who it's for and how long it lasts.")
        )
        StepRow(
            num = "2",
            title = zString("[HOW_INVITES_S2T]", "You hand it over"),
            description = zString("[HOW_INVITES_S2D]", "Show a QR from your screen, or send a short code. Whatever's safer for the situation.")
        )
        StepRow(
            num = "3",
            title = zString("[HOW_INVITES_S3T]", "They activate · you're connected"),
            description = zString("[HOW_INVITES_S3D]", "From that moment, you can talk. Neither of you saw a phone number.")
        )
    }
}

/**
 * Shows num inside a 30 dp gradient circle, next to a bold title and a muted description. num is
 * printed exactly as given, so a long value would overflow the circle.
 */
@Composable
fun StepRow(num: String, title: String, description: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Step number circle
        Box(
            modifier = Modifier
                .size(30.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = CircleShape,
                    ambientColor = darkCyan,
                    spotColor = darkCyan
                )
                .background(
                    Brush.linearGradient(listOf(darkCyan, darkBlue)),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = num,
                color = Color(0xFF05101F),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = calvenixFontSpaceGrotesk
            )
        }
        
        // Text column
        Column {
            Text(
                text = title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = calvenixFontSpaceGrotesk
            )
            Spacer(modifier = Modifier.height(4.dp))
            
            // Same <b> span scan as in AnalogyCalloutCard, with the same behaviour for a missing
            // closing tag and for empty input. A change to the tag handling needs to be made in
            // all three places.
            val annotatedDescription = buildAnnotatedString {
                var currentIndex = 0
                val startTag = "<b>"
                val endTag = "</b>"
                while (currentIndex < description.length) {
                    val startIndex = description.indexOf(startTag, currentIndex)
                    if (startIndex == -1) {
                        append(description.substring(currentIndex))
                        break
                    }
                    append(description.substring(currentIndex, startIndex))
                    val endIndex = description.indexOf(endTag, startIndex)
                    if (endIndex == -1) {
                        append(description.substring(startIndex))
                        break
                    }
                    pushStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold))
                    append(description.substring(startIndex + startTag.length, endIndex))
                    pop()
                    currentIndex = endIndex + endTag.length
                }
            }
            
            Text(
                text = annotatedDescription,
                fontSize = 14.sp,
                color = darkMuted,
                lineHeight = 21.sp
            )
        }
    }
}

/**
 * Two equal-width cards split by a 10 dp gap. IntrinsicSize.Max makes the row as tall as its
 * tallest child, and fillMaxHeight then stretches both cards to that height. Their backgrounds and
 * borders line up even when one translation is longer than the other.
 */
@Composable
fun CompareColumns() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Left Column (Old way - Danger)
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(
                    darkRed.copy(alpha = 0.06f),
                    shape = RoundedCornerShape(14.dp)
                )
                .border(
                    width = 1.dp,
                    color = darkRed.copy(alpha = 0.22f),
                    shape = RoundedCornerShape(14.dp)
                )
                .padding(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Small coloured label with widened letter spacing, above a bold headline and a muted
            // explanation. The right-hand card repeats this same layout in green.
            Text(
                text = zString("[HOW_INVITES_OLD_L]", "Phone number"),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = darkRed,
                letterSpacing = 0.6.sp
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = zString("[HOW_INVITES_OLD_T]", "Once it's out, it's out"),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = calvenixFontSpaceGrotesk,
                color = Color.White,
                lineHeight = 18.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = zString("[HOW_INVITES_OLD_D]", "Hard to change. Anyone who has it can keep reaching you."),
                fontSize = 12.5.sp,
                color = darkMuted,
                lineHeight = 18.sp
            )
        }
        
        // Right Column (New way - Success)
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(
                    darkGreen.copy(alpha = 0.06f),
                    shape = RoundedCornerShape(14.dp)
                )
                .border(
                    width = 1.dp,
                    color = darkGreen.copy(alpha = 0.25f),
                    shape = RoundedCornerShape(14.dp)
                )
                .padding(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = zString("[HOW_INVITES_NEW_L]", "Invite"),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = darkGreen,
                letterSpacing = 0.6.sp
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = zString("[HOW_INVITES_NEW_T]", "You're in control"),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = calvenixFontSpaceGrotesk,
                color = Color.White,
                lineHeight = 18.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = zString("[HOW_INVITES_NEW_D]", "Cancel it anytime. Only that contact is cut off."),
                fontSize = 12.5.sp,
                color = darkMuted,
                lineHeight = 18.sp
            )
        }
    }
}

/**
 * A header, a top divider, and four independent FaqItems. Each item keeps its own open flag, so
 * any number of them can be open at once.
 */
@Composable
fun FaqAccordionSection() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(width = 1.dp, color = Color.Transparent)
            .padding(top = 18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = zString("[HOW_INVITES_FAQ_H]", "Quick questions"),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = darkMuted,
            letterSpacing = 1.4.sp,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        
        // Top rule for the list. Each FaqItem draws its own bottom rule, so every question sits
        // between two lines.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(darkLine)
        )
        
        FaqItem(
            q = zString("[HOW_INVITES_Q1]", "What if someone keeps abusing my invite?"),
            ans = zString("[HOW_INVITES_A1]", "Cancel it. They lose access immediately. Anyone else who already activated their own copy keeps working — like changing your number for one person only.")
        )
        
        FaqItem(
            q = zString("[HOW_INVITES_Q2]", "Will they see my real name or number?"),
            ans = zString("[HOW_INVITES_A2]", "No. They only see whatever display name you choose to show them. You can even hide that in advanced settings.")
        )
        
        FaqItem(
            q = zString("[HOW_INVITES_Q3]", "Can I give the same invite to many people?"),
            ans = zString("[HOW_INVITES_A3]", "Yes. Just choose a small group or anyone with the link when you create it. You can set a maximum number of devices, too.")
        )
        
        FaqItem(
            q = zString("[HOW_INVITES_Q4]", "What about spam?"),
            ans = zString("[HOW_INVITES_A4]", "Strangers can't message you, because there's no number to find. Only people you handed an invite to can reach you.")
        )
    }
}

/**
 * A question row with a chevron; tapping anywhere in the item toggles the answer. isOpen is held
 * with remember, so it is lost when the item leaves composition, for example once the sheet's exit
 * animation ends. Every question starts collapsed when the sheet opens again.
 */
@Composable
fun FaqItem(q: String, ans: String) {
    var isOpen by remember { mutableStateOf(false) }
    // The chevron turns between 0° and 180° over 200 ms, pointing up while the item is open. The
    // 200 ms matches the answer's expand and shrink timing.
    val arrowRotation by animateFloatAsState(
        targetValue = if (isOpen) 180f else 0f,
        animationSpec = tween(200),
        label = "ArrowRotation"
    )
    
    // The click handler sits on the whole column, answer included, so tapping an open answer also
    // collapses it. Padding comes after clickable, so the touch and ripple area includes the 12 dp
    // of vertical padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(width = 1.dp, color = Color.Transparent)
            .clickable { isOpen = !isOpen }
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = q,
                color = Color.White,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = calvenixFontSpaceGrotesk,
                modifier = Modifier.weight(1f)
            )
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = darkMuted,
                modifier = Modifier
                    .size(20.dp)
                    .rotate(arrowRotation)
            )
        }
        
        // The answer grows and shrinks vertically over 200 ms while fading. It is removed from
        // composition when hidden, so its annotated text is rebuilt each time the item opens.
        AnimatedVisibility(
            visible = isOpen,
            enter = expandVertically(animationSpec = tween(200)) + fadeIn(),
            exit = shrinkVertically(animationSpec = tween(200)) + fadeOut()
        ) {
            // Same <b> span scan as in StepRow and AnalogyCalloutCard, under shorter variable
            // names. An unclosed tag leaves the remaining text plain, and an empty answer yields
            // empty text.
            val annotatedAns = buildAnnotatedString {
                var idx = 0
                val startTag = "<b>"
                val endTag = "</b>"
                while (idx < ans.length) {
                    val start = ans.indexOf(startTag, idx)
                    if (start == -1) {
                        append(ans.substring(idx))
                        break
                    }
                    append(ans.substring(idx, start))
                    val end = ans.indexOf(endTag, start)
                    if (end == -1) {
                        append(ans.substring(start))
                        break
                    }
                    pushStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold))
                    append(ans.substring(start + startTag.length, end))
                    pop()
                    idx = end + endTag.length
                }
            }
            
            Text(
                text = annotatedAns,
                color = darkMuted,
                fontSize = 13.5.sp,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
            )
        }
        
        // Bottom rule of this item, drawn below the answer area. It moves down as the answer
        // expands.
        Spacer(modifier = Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(darkLine)
        )
    }
}
