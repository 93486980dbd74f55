/*
 * Renders the empty state of an invites list as one scrolling Compose column: an animated cluster
 * of three tilted ticket cards with twinkling sparkles, a two-tone headline, a short explanation,
 * three feature rows, two call-to-action buttons and a help link. InvitesEmptyScreen holds all of
 * the state, which is a remembered scroll position and one infinite transition driving a floating
 * offset and three sparkle alphas. Those animated values are read only inside graphicsLayer
 * blocks. PointRow and SparkleIcon are stateless helpers it calls for the feature rows and the
 * sparkles. Taps leave the screen only through the three callback parameters, and the headline,
 * body and button copy is fetched through CalvenixLocaleManager.zString with a bracketed key and
 * English text.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkBlue
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGlassBrd
import com.calvenix.app.ui.theme.darkGreen
import com.calvenix.app.ui.theme.darkInk
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkViolet
import com.calvenix.app.ui.theme.calvenixTypography

/**
 * Entry composable for the empty invites state. All three callbacks default to empty lambdas, so a
 * caller or preview can omit them. The matching element still responds to taps with its clickable
 * indication, but nothing happens.
 */
@Composable
fun InvitesEmptyScreen(
    onCreateInviteClick: () -> Unit = {},
    onAcceptInviteClick: () -> Unit = {},
    onLearnMoreClick: () -> Unit = {}
) {
    // Remembered so the scroll position survives recomposition. The column below scrolls when the
    // hero, copy and buttons are taller than the screen.
    val scroll = rememberScrollState()

    // --- 1. MOBILE-OPTIMIZED ANIMATIONS (Compact, Clean sway & pulses) ---
    val infiniteTransition = rememberInfiniteTransition(label = "TicketFloatingTransition")
    
    // Fluid ticket floating (translating up/down between -8.dp and 0.dp)
    val floatingOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = -8f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "FloatingOffset"
    )

    // 3 separate staggered glowing pulsing sparkle alpha values
    val sparkleAlpha1 by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Twinkle1"
    )
    // The 300 ms delay sits inside the tween, so it is repeated on each run rather than applied
    // once. One pass of this sparkle lasts 1800 ms against 1500 ms for Twinkle1, so the three
    // sparkles drift in and out of step instead of holding a fixed stagger.
    val sparkleAlpha2 by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, delayMillis = 300, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Twinkle2"
    )
    // Same range and easing as the other sparkles, with a 600 ms delay per run, giving a 2100 ms
    // pass. This keeps the third sparkle out of phase with the first two.
    val sparkleAlpha3 by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, delayMillis = 600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Twinkle3"
    )

    // --- 2. CENTERED MAIN CONTENT COLUMN ---
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 24.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // --- 3. HERO SECTION: THREE LAYERED FLOATING TICKETS CONTAINER ---
        Box(
            modifier = Modifier
                .width(200.dp)
                .height(175.dp)
                .graphicsLayer {
                    // The offset is animated as a plain float and converted here from dp to
                    // pixels, so the cluster rises up to 8 dp and settles back over a 6 s round
                    // trip. Reading the state inside graphicsLayer means a change only redraws the
                    // layer. It does not shift layout, so the spacer below the hero stays put.
                    translationY = floatingOffset.dp.toPx()
                }
        ) {
            // Decorative Themed Sparkles (absolute container sparkles)
            SparkleIcon(
                color = darkCyan,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 24.dp)
                    .size(14.dp)
                    .graphicsLayer {
                        // Opacity and scale are tied to one value, so the sparkle brightens while
                        // it grows.
                        alpha = sparkleAlpha1
                        // Scale is alpha plus 0.5, so it sweeps from 0.7 at alpha 0.2 up to 1.4 at
                        // alpha 0.9, around the layer's centre.
                        scaleX = sparkleAlpha1 + 0.5f
                        scaleY = sparkleAlpha1 + 0.5f
                    }
            )
            // This sparkle and the next are declared before the tickets. Children of a Box draw in
            // declaration order, so the tickets paint over any sparkle they overlap.
            SparkleIcon(
                color = darkViolet,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(bottom = 24.dp, end = 4.dp)
                    .size(10.dp)
                    .graphicsLayer {
                        alpha = sparkleAlpha2
                        scaleX = sparkleAlpha2 + 0.5f
                        scaleY = sparkleAlpha2 + 0.5f
                    }
            )
            // CenterStart puts this sparkle mid-height on the left edge. The extra 20 dp top
            // padding nudges it below the exact centre line.
            SparkleIcon(
                color = darkBlue,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 4.dp, top = 20.dp)
                    .size(11.dp)
                    .graphicsLayer {
                        alpha = sparkleAlpha3
                        scaleX = sparkleAlpha3 + 0.5f
                        scaleY = sparkleAlpha3 + 0.5f
                    }
            )

            // 1. Ticket 1 (Maximum rotation, lowest z-index, placed at left-top, faded)
            Box(
                modifier = Modifier
                    .padding(start = 6.dp, top = 10.dp)
                    .width(130.dp)
                    .height(78.dp)
                    .graphicsLayer {
                        // Rotation and alpha in graphicsLayer apply to everything after it in the
                        // chain: the gradient, the border and the text children. Because it comes
                        // before background and border, the whole card tilts and fades as one. A
                        // graphicsLayer rotation does not change measured bounds, so tilted
                        // corners can reach past the 200 by 175 dp container.
                        rotationZ = -12f
                        alpha = 0.55f
                    }
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                darkCyan.copy(alpha = 0.08f),
                                Color(0x1A141C2E)
                            )
                        ),
                        shape = TicketShape()
                    )
                    .border(1.5.dp, darkGlassBrd, TicketShape())
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // fillMaxHeight with Center arrangement centres the two text lines within the
                // card's inner height. That is 78 dp minus 12 dp of padding top and bottom,
                // leaving 54 dp.
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "INVITE",
                        color = darkMuted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp
                    )
                    // The 5 dp gap and the font sizes are repeated on all three tickets, so their
                    // labels line up when they overlap.
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = "zkk-3A2F-…",
                        color = darkCyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                }
            }

            // 2. Ticket 2 (Sibling to Ticket 1 and Ticket 3, placed at top-right)
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 4.dp, top = 42.dp)
                    .width(130.dp)
                    .height(78.dp)
                    .graphicsLayer {
                        // Tilted the opposite way from the first card and less faded (0.75 against
                        // 0.55), so the cards read as nearer the viewer the later they are
                        // declared.
                        rotationZ = 8f
                        alpha = 0.75f
                    }
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                darkViolet.copy(alpha = 0.08f),
                                Color(0x1A141C2E)
                            )
                        ),
                        shape = TicketShape()
                    )
                    .border(1.5.dp, darkGlassBrd, TicketShape())
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // Same label layout as the first card. Only the code text and its colour differ.
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "INVITE",
                        color = darkMuted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = "zkk-91KP-…",
                        color = darkViolet,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                }
            }

            // 3. Ticket 3 (Primary front ticket, highest Z-Index, slight tilt)
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 30.dp, bottom = 12.dp)
                    .width(130.dp)
                    .height(78.dp)
                    .graphicsLayer {
                        // The front card keeps full opacity and only a slight tilt. The shadow
                        // after it uses the same shape, so the cyan glow follows the card outline
                        // and rotates with it.
                        rotationZ = -3f
                    }
                    .shadow(
                        elevation = 20.dp,
                        shape = TicketShape(),
                        spotColor = darkCyan.copy(alpha = 0.35f),
                        ambientColor = darkCyan.copy(alpha = 0.35f)
                    )
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF141C2E),
                                Color(0xFF1E263C)
                            )
                        ),
                        shape = TicketShape()
                    )
                    .border(1.5.dp, darkCyan.copy(alpha = 0.3f), TicketShape())
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // Unlike the back cards, the second line here is a Row, so a status dot can sit
                // before the code text.
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "INVITE",
                        color = darkMuted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp
                    )
                    Spacer(Modifier.height(5.dp))
                    // The dot is 5 dp with an 8 dp elevation shadow in the same green, so the glow
                    // spreads well past the dot. RoundedCornerShape(50) means a 50 percent corner
                    // radius, which makes the square a circle.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Status dot glow
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .shadow(
                                    elevation = 8.dp,
                                    shape = RoundedCornerShape(50),
                                    spotColor = darkGreen,
                                    ambientColor = darkGreen
                                )
                                .background(darkGreen, RoundedCornerShape(50))
                        )
                        // A 6 dp gap separates the glowing dot from the code so the shadow does
                        // not run into the first character.
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "zkk-7XJ4-NRP2",
                            color = darkInk,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    }
                }
            }
        }

        // The hero Box is moved only by translationY, so this spacing is measured from its resting
        // position, not its floating one.
        Spacer(Modifier.height(28.dp))

        // --- 4. HEADER & SUBTEXT (Tightly Compacted) ---
        val titlePart1 = CalvenixLocaleManager.zString("[INVITES_EMPTY_TITLE_1]", "No invites yet — ")
        // The headline is fetched as two keys so that only the second half gets the gradient span
        // below.
        val titlePart2 = CalvenixLocaleManager.zString("[INVITES_EMPTY_TITLE_2]", "let's make one.")
        // Builds one AnnotatedString so both halves wrap and centre as a single paragraph.
        val aStyledString = buildAnnotatedString {
            append(titlePart1)
            // A SpanStyle brush paints only the appended second part with the cyan-to-violet
            // gradient. The first part keeps the White colour passed to Text.
            withStyle(
                SpanStyle(
                    brush = Brush.linearGradient(
                        colors = listOf(darkCyan, darkViolet)
                    )
                )
            ) {
                append(titlePart2)
            }
        }
        // Width is 90 percent of the column, as for every section below, so the headline, lede,
        // rows and buttons share the same edges.
        Text(
            text = aStyledString,
            style = calvenixTypography.headlineMedium,
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(0.9f)
        )

        Spacer(Modifier.height(10.dp))

        // No textAlign is passed here, unlike the headline, so this paragraph keeps whatever
        // alignment bodyMedium carries.
        Text(
            text = CalvenixLocaleManager.zString(
                "[INVITES_EMPTY_LEDE]",
                "An invite is a disposable line you give to someone — they reach you without ever seeing your phone number."
            ),
            style = calvenixTypography.bodyMedium,
            color = darkMuted,
            modifier = Modifier.fillMaxWidth(0.9f)
        )

        Spacer(Modifier.height(26.dp))

        // --- 5. POINT ROWS (Super Compact 10.dp padding, themed via local helper functions) ---
        Column(
            modifier = Modifier.fillMaxWidth(0.9f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // PointRow calls the icon lambda with its own iconColor, so `it` here is darkCyan. The
            // glyph and its tinted backing square therefore always match.
            PointRow(
                icon = { pointIcon1(it) },
                iconColor = darkCyan,
                text = CalvenixLocaleManager.zString(
                    "[INVITES_EMPTY_P1]",
                    "No phone number is ever shared."
                )
            )
            // Violet accent for the second point, passed both as the backing tint and as the
            // colour handed to the icon lambda.
            PointRow(
                icon = { pointIcon2(it) },
                iconColor = darkViolet,
                text = CalvenixLocaleManager.zString(
                    "[INVITES_EMPTY_P2]",
                    "Cancel it anytime. Only that contact is cut off."
                )
            )
            // Green accent for the third point. The 8 dp spacedBy on the parent column puts equal
            // gaps between the three rows.
            PointRow(
                icon = { pointIcon3(it) },
                iconColor = darkGreen,
                text = CalvenixLocaleManager.zString(
                    "[INVITES_EMPTY_P3]",
                    "Share by QR or by code — your choice."
                )
            )
        }

        // Gap between the feature rows and the two buttons.
        Spacer(Modifier.height(30.dp))

        // --- 6. CTA BUTTONS SECTION ---
        Column(
            modifier = Modifier.fillMaxWidth(0.9f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Primary CTA: Glowing Gradient Button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .shadow(
                        elevation = 20.dp,
                        shape = RoundedCornerShape(15.dp),
                        spotColor = darkCyan,
                        ambientColor = darkCyan
                    )
                    .clip(RoundedCornerShape(15.dp))
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(darkCyan, darkBlue)
                        )
                    )
                    .clickable(onClick = onCreateInviteClick),
                contentAlignment = Alignment.Center
            ) {
                // The icon and label share one centred Row inside the 54 dp button. The Box's
                // contentAlignment centres this Row as a unit.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Draws a plus sign by hand instead of using an icon asset. The same dark
                    // colour as the label keeps it legible on the bright gradient.
                    Canvas(modifier = Modifier.size(17.dp)) {
                        // The stroke width is converted from dp so the plus keeps its weight on
                        // any screen density.
                        val strokeW = 2.4.dp.toPx()
                        // Vertical bar through the horizontal centre. Round caps reach half the
                        // stroke width (1.2 dp) past each end, slightly beyond the 17 dp canvas,
                        // which does not clip by default.
                        drawLine(
                            color = Color(0xFF05101F),
                            start = Offset(size.width / 2f, 0f),
                            end = Offset(size.width / 2f, size.height),
                            strokeWidth = strokeW,
                            cap = StrokeCap.Round
                        )
                        // Horizontal bar through the vertical centre. It crosses the first line at
                        // the canvas midpoint to complete the plus.
                        drawLine(
                            color = Color(0xFF05101F),
                            start = Offset(0f, size.height / 2f),
                            end = Offset(size.width, size.height / 2f),
                            strokeWidth = strokeW,
                            cap = StrokeCap.Round
                        )
                    }
                    Spacer(Modifier.width(9.dp))
                    Text(
                        text = CalvenixLocaleManager.zString("[INVITES_EMPTY_CTA1]", "Create your first invite"),
                        style = calvenixTypography.bodyLarge,
                        color = Color(0xFF05101F),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Secondary CTA: Outlined Glass Button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(Color.White.copy(alpha = 0.04f))
                    .border(1.dp, darkLine, RoundedCornerShape(15.dp))
                    .clickable(onClick = onAcceptInviteClick),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // A 16 dp canvas draws an upward arrow over an open tray. The icon uses the
                    // muted colour so this button reads as secondary beside the filled one.
                    Canvas(modifier = Modifier.size(16.dp)) {
                        val strokeW = 2.dp.toPx()
                        // Points are written as fractions of the canvas size, so the drawing
                        // scales with the modifier. For example, 0.88 of 16 dp is about 14 dp from
                        // the left.
                        val path = Path().apply {
                            // The first subpath is the tray: down the right side from 62 to 88
                            // percent height, along the bottom, then up the left side.
                            moveTo(size.width * 0.88f, size.height * 0.62f)
                            lineTo(size.width * 0.88f, size.height * 0.88f)
                            quadraticBezierTo(size.width * 0.88f, size.height * 0.88f, size.width * 0.78f, size.height * 0.88f)
                            // The quadratic that follows uses the bottom-left corner as its
                            // control point, which rounds that corner between (0.22, 0.88) and
                            // (0.12, 0.78).
                            lineTo(size.width * 0.22f, size.height * 0.88f)
                            quadraticBezierTo(size.width * 0.12f, size.height * 0.88f, size.width * 0.12f, size.height * 0.78f)
                            lineTo(size.width * 0.12f, size.height * 0.62f)
                            // moveTo starts a separate subpath, so the arrowhead is not joined to
                            // the tray. It runs from 72 percent right, up to the top centre at 12
                            // percent, and back down to 28 percent.
                            moveTo(size.width * 0.72f, size.height * 0.38f)
                            lineTo(size.width / 2f, size.height * 0.12f)
                            lineTo(size.width * 0.28f, size.height * 0.38f)
                            // The shaft starts at the arrow tip and stops at 68 percent height,
                            // below the top of the tray sides at 62 percent, so it dips into the
                            // tray.
                            moveTo(size.width / 2f, size.height * 0.12f)
                            lineTo(size.width / 2f, size.height * 0.68f)
                        }
                        // Stroke style draws the open path as lines instead of filling it. Round
                        // caps and joins soften the ends and the arrow tip.
                        drawPath(
                            path = path,
                            color = darkMuted,
                            style = Stroke(
                                width = strokeW,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round
                            )
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = CalvenixLocaleManager.zString("[INVITES_EMPTY_CTA2]", "I have an invite to accept"),
                        style = calvenixTypography.bodyLarge,
                        color = darkInk,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // --- 7. LEARN MORE LINK ---
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onLearnMoreClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Draws an "i" in a circle at 14 dp to match the small link text.
            Canvas(modifier = Modifier.size(14.dp)) {
                // minDimension keeps the ring circular even if the canvas were not square.
                val radius = size.minDimension / 2f
                // The radius is shrunk by 1 dp so the stroke stays inside the canvas. At 14 dp the
                // radius is 7 − 1 = 6 dp, and half the 1.8 dp stroke adds 0.9 dp, reaching 6.9 dp.
                drawCircle(
                    color = darkCyan,
                    radius = radius - 1.dp.toPx(),
                    style = Stroke(width = 1.8.dp.toPx())
                )
                // Draw i letter
                drawCircle(
                    color = darkCyan,
                    radius = 1.dp.toPx(),
                    center = Offset(size.width / 2f, size.height * 0.3f)
                )
                // The stem runs from 46 to 74 percent of the height, below the dot centred at 30
                // percent, leaving a gap that forms the letter.
                drawLine(
                    color = darkCyan,
                    start = Offset(size.width / 2f, size.height * 0.46f),
                    end = Offset(size.width / 2f, size.height * 0.74f),
                    strokeWidth = 1.8.dp.toPx(),
                    cap = StrokeCap.Round
                )
            }
            // The clip comes before clickable, so the ripple follows the 8 dp rounded corners. The
            // padding comes after clickable, so the touch area includes the padding around the
            // icon and text.
            Spacer(Modifier.width(6.dp))
            Text(
                text = CalvenixLocaleManager.zString("[INVITES_EMPTY_LEARN]", "How invites work"),
                style = calvenixTypography.bodySmall,
                color = darkCyan,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// --- LOCAL SUPPORT COMPOSABLES --

@Composable
fun PointRow(
    text: String,
    iconColor: Color,
    icon: @Composable (Color) -> Unit
) {
    // A full-width bordered card with a faint white fill. The icon sits in a fixed 26 dp square so
    // every row's text starts at the same x position, whatever the glyph.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.025f), RoundedCornerShape(12.dp))
            .border(1.dp, darkLine, RoundedCornerShape(12.dp))
            .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The backing square uses iconColor at 10 percent alpha, so the accent shows as a tint
        // behind the glyph.
        Box(
            modifier = Modifier
                .size(26.dp)
                .background(iconColor.copy(alpha = 0.1f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The row's colour is handed to the caller-supplied icon, which decides how to draw
            // with it.
            icon(iconColor)
        }
        // Fixed gap between the icon square and the text. Long text wraps within the remaining
        // width, and the row's vertical centring keeps the icon level with a multi-line block.
        Spacer(Modifier.width(11.dp))
        Text(
            text = text,
            style = calvenixTypography.bodySmall,
            color = darkInk
        )
    }
}

/**
 * Draws a filled four-pointed star in the given color, sized by whatever modifier the caller
 * passes. InvitesEmptyScreen animates it only through that modifier.
 */
@Composable
fun SparkleIcon(modifier: Modifier = Modifier, color: Color) {
    // The Canvas takes its size entirely from the modifier. With no size set it would have zero
    // area and draw nothing visible.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Coordinates are all scaled by the width; the icon is drawn in a square area
        val spark = Path().apply {
            // The star spans 17 to 83 percent across and 8 to 75 percent down. For the 14 dp
            // sparkle that runs from about 2.4 to 11.6 dp horizontally and 1.1 to 10.5 dp
            // vertically, with the waist points at 35 and 48 percent giving the narrow arms.
            moveTo(w * 0.5f, w * 0.08f)
            lineTo(w * 0.56f, w * 0.35f)
            lineTo(w * 0.83f, w * 0.42f)
            lineTo(w * 0.56f, w * 0.48f)
            lineTo(w * 0.5f, w * 0.75f)
            lineTo(w * 0.44f, w * 0.48f)
            lineTo(w * 0.17f, w * 0.42f)
            lineTo(w * 0.44f, w * 0.35f)
            close()
        }
        // drawPath fills by default. The path is closed, so the star renders as a solid shape
        // whose opacity comes from the caller's graphicsLayer alpha.
        drawPath(path = spark, color = color)
    }
}
