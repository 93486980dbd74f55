/*
 * Shows the startup splash screen, starts app initialization once, and reflects its progress. One
 * LaunchedEffect runs Firebase setup, locale loading, inactivity tracking and SessionManager.init
 * in that order, setting a status string before most steps. SessionManager's flows for status,
 * error, sluggish network and checking seconds decide which text, colour and icon appear. A shared
 * infinite transition drives two counter-rotating dashed arcs, a pulsing logo box and a sliding
 * bar, while a second effect cycles an ellipsis.
 */
package com.calvenix.app.ui.components

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest

import com.google.firebase.FirebaseApp
import com.calvenix.app.R
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.security.InactivityTracker

import kotlinx.coroutines.delay
import com.calvenix.app.ui.theme.DarkGray
import com.calvenix.app.ui.theme.DarkRed

// Color tokens
private val BgColor = Color(0xFF070B14)
private val InkColor = Color(0xFFEAF0FF)
private val MutedColor = Color(0xFF9AA6C4)
private val CyanColor = Color(0xFF36E6E0)
private val VioletColor = Color(0xFF8B6BFF)
private val BlueColor = Color(0xFF4D8BFF)
/**
 * The 0x1F alpha byte makes this a faint, mostly transparent track behind the sliding progress
 * segment.
 */
private val LineColor = Color(0x1F8CA5DC)

/**
 * Takes no parameters, so everything it shows comes from SessionManager's shared state and its own
 * animations.
 */
@Composable
fun SplashScreen() {
    // A single transition backs all four looping animations, so they advance on the same frame
    // clock and stop together when the splash leaves composition.
    val infiniteTransition = rememberInfiniteTransition(label = "splash")
    // Read here during composition because CompositionLocal values cannot be read inside the
    // LaunchedEffect coroutine below.
    val context = LocalContext.current
    
    // Startup work, reporting progress through SessionManager
    LaunchedEffect(Unit) {
        // The application context lives for the whole process, unlike the activity that hosts this
        // screen, so it is what gets passed to the singletons.
        val appContext = context.applicationContext
        // LaunchedEffect(Unit) runs this block once each time the splash enters composition. Each
        // setStatus call comes before its step, so the label names the step still in progress.
        SessionManager.setStatus("Initializing services...")
        // 1. Preinitialize Firebase
        try {
            // Any exception here is swallowed, so a Firebase setup failure does not stop the
            // locale, tracker and session steps that follow.
            FirebaseApp.initializeApp(appContext)
        } catch (_: Exception) {}
        
        // 2. Initialize CalvenixLocaleManager
        SessionManager.setStatus("Loading language settings...")
        // The effect runs on the composition's main-thread coroutine context, so any blocking work
        // inside these init calls delays the animation frames.
        CalvenixLocaleManager.init(appContext)
        
        // 3. Activate InactivityTracker
        SessionManager.setStatus("Setting up security...")
        (context as? FragmentActivity)?.let { fragmentActivity ->
            InactivityTracker.startTracking(fragmentActivity)
        }
        
        // 4. Dispatch SessionManager.init
        SessionManager.init(appContext)
    }
    
    // Collect state from SessionManager
    val isNetworkSluggish by SessionManager.isNetworkSluggish.collectAsState()
    // Used only in the sluggish-network message as the number filled into its %d slot.
    val checkingSeconds by SessionManager.checkingSeconds.collectAsState()

    // 1. Continuous Outer Orbit Rotation (360 degrees over 2.6 seconds)
    val outerOrbitAngle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(2600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "outer_rot"
    )

    // 2. Continuous Inner Orbit Rotation (Backwards, 360 degrees over 1.8 seconds)
    val innerOrbitAngle by infiniteTransition.animateFloat(
        initialValue = 360f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "inner_rot"
    )

    // 3. Logo Emphasis Breathing Scale (1.0x to 1.05x over 1 second)
    val wifiPulse by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_scale"
    )

    // 4. Sliding Shimmer Progress Underline (Side to Side)
    val progressRatio by infiniteTransition.animateFloat(
        initialValue = -0.5f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = EaseInOut),
            repeatMode = RepeatMode.Restart
        ),
        label = "progress_slide"
    )

    // Status text state from SessionManager
    val statusMessage by SessionManager.statusMessage.collectAsState()
    // collectAsState recomposes on every emission. A null error hides the red error line entirely.
    val errorMessage by SessionManager.errorMessage.collectAsState()

    // Animated ellipsis for pending status updates
    var dotCount by remember { mutableStateOf(0) }
    // Loops until cancelled, which happens when the splash leaves composition, because the
    // effect's scope is tied to it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(460)
            // The modulo keeps the count in 0..3, so the text shows zero, one, two and then three
            // dots before wrapping. One full cycle takes 4 × 460 = 1840 ms.
            dotCount = (dotCount + 1) % 4
        }
    }
    // For example, dotCount 2 gives "..", which is appended to the status message below.
    val dots = ".".repeat(dotCount)

    // AuraBackground is emitted first, so it draws beneath the centred column and the bottom
    // badge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgColor),
        contentAlignment = Alignment.Center
    ) {
        // Aura background layer
        AuraBackground()

        // The column fills the whole box, so the lock row after it overlays the bottom edge
        // instead of following the text.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Emblem container
            Box(
                modifier = Modifier.size(160.dp),
                contentAlignment = Alignment.Center
            ) {
                // Dashed Outer Orbit Ring
                Canvas(modifier = Modifier.size(160.dp)) {
                    // The sweep gradient is fixed around the canvas centre and does not turn with
                    // the arc. As the arc rotates, it passes through the cyan, violet and
                    // transparent stops, so its fading tail keeps moving.
                    val brushOuter = Brush.sweepGradient(
                        listOf(CyanColor, VioletColor, CyanColor.copy(alpha = 0f)),
                        center
                    )
                    // A 280° sweep leaves an 80° gap. The start angle advances 360° every 2600 ms.
                    // The dash intervals of 15 on and 5 off are raw pixels, not dp.
                    drawArc(
                        brush = brushOuter,
                        startAngle = outerOrbitAngle,
                        sweepAngle = 280f,
                        useCenter = false,
                        style = Stroke(
                            width = 2.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(15f, 5f), 0f)
                        )
                    )
                }

                // Dashed Inner Orbit Ring (Counter-Rotation)
                Canvas(modifier = Modifier.size(125.dp)) {
                    // The inner canvas is 125 dp, so this ring sits inside the 160 dp outer ring
                    // with the same gradient approach.
                    val brushInner = Brush.sweepGradient(
                        listOf(VioletColor, BlueColor, VioletColor.copy(alpha = 0f)),
                        center
                    )
                    // innerOrbitAngle runs from 360 down to 0 over 1800 ms, so this arc turns
                    // opposite to the outer one. Its 240° sweep leaves a 120° gap.
                    drawArc(
                        brush = brushInner,
                        startAngle = innerOrbitAngle,
                        sweepAngle = 240f,
                        useCenter = false,
                        style = Stroke(
                            width = 2.4.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 6f), 0f)
                        )
                    )
                }

                // Breathing logo container
                Box(
                    modifier = Modifier
                        .size(106.dp)
                        .scale(wifiPulse),
                    contentAlignment = Alignment.Center
                ) {
                    // The wrapping box scales between 1.0 and 1.05 and back, one second each way
                    // because of RepeatMode.Reverse. Whichever image is chosen pulses with it.
                    if (isNetworkSluggish) {
                        // This request is bound to Coil's SvgDecoder and shows the image at 58 dp,
                        // smaller than the app icon branch.
                        val wifiRequest = ImageRequest.Builder(context)
                            .data(R.raw.wifi_1680041)
                            .decoderFactory(SvgDecoder.Factory())
                            .build()
                        AsyncImage(
                            model = wifiRequest,
                            contentDescription = "Wifi Icon",
                            modifier = Modifier.size(58.dp)
                        )
                    } else {
                        // No decoder factory is set, so Coil's default decoders handle this
                        // resource. The image fills the 106 dp box.
                        val iconRequest = ImageRequest.Builder(context)
                            .data(R.raw.calvenix_icon_512)
                            .build()
                        AsyncImage(
                            model = iconRequest,
                            contentDescription = "Calvenix Icon",
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }

            // Separates the 160 dp emblem from the wordmark below it.
            Spacer(modifier = Modifier.height(36.dp))

            // Product Name wordmark
            Text(
                text = "calvenix",
                color = Color.White,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = (-1).sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )

            // Tag text
            Text(
                text = "SECURE LINE",
                color = MutedColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(bottom = 32.dp)
            )

            // Sliding Shimmer Progress Underline
            Box(
                modifier = Modifier
                    .width(200.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(LineColor),
                contentAlignment = Alignment.TopStart
            ) {
                // The segment takes 35% of the 200 dp track, which is 70 dp.
                val segmentSizeRatio = 0.35f
                val widthPx = 200f
                // widthPx equals the track width and is converted with .dp, not treated as pixels.
                // progressRatio moves from -0.5 to 1.5, so the offset runs from -100 dp to 300 dp.
                // At -100 dp the segment spans -100..-30 dp and is hidden. At 0.5 it covers
                // 100..170 dp.
                val slideOffset = (progressRatio * widthPx).dp

                // The parent's clip hides whatever part of the offset segment falls outside the
                // track, which makes the bar appear to enter and leave at the edges.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(segmentSizeRatio)
                        .offset(x = slideOffset, y = 0.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    CyanColor,
                                    VioletColor,
                                    Color.Transparent
                                )
                            )
                        )
                )
            }

            // Loading labels (fixed 24.dp height to prevent layout shift)
            val statusText = if (isNetworkSluggish) {
                // While the network is flagged sluggish, this counter replaces the status message
                // and the animated dots. String.format uses the device's default locale.
                String.format("Internet is not responding, please wait (%d of 30)", checkingSeconds)
            } else {
                "$statusMessage$dots"
            }

            // The colour switches to DarkRed together with the text when the sluggish flag is set,
            // and returns to muted when it clears.
            Text(
                text = statusText,
                color = if (isNetworkSluggish) DarkRed else MutedColor,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(top = 18.dp)
                    .height(24.dp)
            )

            // Inline error status
            errorMessage?.let { errMsg ->
                Text(
                    text = errMsg,
                    color = Color(0xFFFF4444),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(top = 6.dp, start = 16.dp, end = 16.dp)
                        .heightIn(min = 16.dp)
                )
            }
        }

        // Security Lock badge at absolute bottom
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp)
        ) {
            // A null contentDescription marks the lock as decorative, so accessibility services
            // read only the text beside it.
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                tint = DarkGray,
                modifier = Modifier.size(12.dp)
            )
            // Keeps a small gap between the 12 dp lock icon and its label.
            Spacer(modifier = Modifier.width(7.dp))
            // Shares the DarkGray tint with the icon so the badge reads as one unit.
            Text(
                text = "End-to-end encrypted · No logs",
                color = DarkGray,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.5.sp
            )
        }
    }
}
