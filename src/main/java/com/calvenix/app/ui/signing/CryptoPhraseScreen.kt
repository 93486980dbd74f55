/*
 * Renders the unlock screen where the user re-enters the encryption phrase, and passes the typed
 * phrase to SessionSetupManager.verifyPhrase. The visible text comes from a CPStrings chosen by
 * CalvenixLocaleManager.currentLanguage, so a language change from the header menu recomposes
 * every label. Local state holds the phrase, the current error and a verifying flag. Editing
 * clears the error, and the verifying flag disables the button while the check runs. Verification
 * needs SessionSetupManager.pendingAccountData to be set before the button is pressed. On success
 * onPhraseVerified is called; otherwise an error message appears under the field.
 */
package com.calvenix.app.ui.signing

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.calvenix.app.R
import com.calvenix.app.ui.components.AuraBackground
import com.calvenix.app.ui.components.DarkCalvenixTextField
import com.calvenix.app.ui.components.TextFieldState
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.DarkBlue
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkLine
import com.calvenix.app.ui.theme.DarkMuted
import com.calvenix.app.ui.theme.DarkRed
import com.calvenix.app.ui.theme.CalvenixTypography
import com.calvenix.shared.session.SessionSetupManager
import kotlinx.coroutines.launch

/**
 * The caller only sees onPhraseVerified, which is called from the coroutine once verifyPhrase
 * returns true. Every failure stays on this screen as errorMessage.
 */
@Composable
fun CryptoPhraseScreen(onPhraseVerified: () -> Unit) {
    // Held with remember, so the phrase, the error and the verifying flag survive recomposition.
    // They are reset when the screen leaves composition or the activity is recreated.
    var phrase by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isVerifying by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so the verification coroutine launched in it is
    // cancelled if the screen leaves composition before the check finishes.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Read on each recomposition and captured by the click handler below. verifyPhrase uses it
    // only when the server returns no stored verify hash.
    val serverHalfHash = SessionSetupManager.serverHalfHash

    // collectAsState makes this composable recompose whenever the language flow emits. That
    // re-runs the when below and swaps every string on the screen.
    val currentLang by CalvenixLocaleManager.currentLanguage.collectAsState()

    // Only "gr" and "ru" have their own tables; any other code, including "en" or an unknown one,
    // gets English. The err fields are not shown directly but are stored into errorMessage by the
    // submit handler.
    val t = when (currentLang) {
        "gr" -> CPStrings(
            title = "Ξεκλείδωσε τα δεδομένα σου",
            lede = "Βάλε τη φράση κρυπτογράφησης που όρισες όταν έφτιαξες τον λογαριασμό. Ξεκλειδώνει τις επαφές και τα μηνύματά σου σε αυτή τη συσκευή.",
            label = "Η φράση κρυπτογράφησής σου",
            placeholder = "η μυστική μου ζωή στον δρόμο",
            hint = "Γράψ' την ακριβώς όπως την όρισες — μετράνε κεφαλαία και κενά.",
            cta = "Επαλήθευση & συνέχεια",
            reminder = "Καμία ανάκτηση. Δεν αποθηκεύσαμε ποτέ αυτή τη φράση, οπότε δεν μπορούμε να την επαναφέρουμε. Μόνο η ακριβής φράση ανοίγει τα δεδομένα σου.",
            errEmpty = "Παρακαλώ εισάγετε τη μυστική σας φράση.",
            errSession = "Σφάλμα συνεδρίας. Παρακαλώ συνδεθείτε ξανά.",
            errWrong = "Η φράση κρυπτογράφησης δεν είναι σωστή. Παρακαλώ εισάγετε ακριβώς ό,τι χρησιμοποιήσατε κατά την εγγραφή σας."
        )
        "ru" -> CPStrings(
            title = "Разблокируйте свои данные",
            lede = "Введите секретную фразу, которую вы установили при создании аккаунта. Она разблокирует ваши контакты и сообщения на этом устройстве.",
            label = "Ваша фраза шифрования",
            placeholder = "моя тайная жизнь в дороге",
            hint = "Введите ее точно так, как установили — регистр и пробелы имеют значение.",
            cta = "Проверить и продолжить",
            reminder = "Без восстановления. Мы никогда не хранили эту фразу, поэтому не можем сбросить ее. Только точная фраза открывает ваши данные.",
            errEmpty = "Пожалуйста, введите секретную фразу.",
            errSession = "Ошибка сессии. Пожалуйста, войдите снова.",
            errWrong = "Неверная фраза шифрования. Пожалуйста, введите именно то, что вы использовали при регистрации."
        )
        else -> CPStrings(
            title = "Unlock your data",
            lede = "Enter the encryption phrase you set when you created your account. It unlocks your contacts and messages on this device.",
            label = "Your encryption phrase",
            placeholder = "my secret life on the road",
            hint = "Type it exactly as you set it — capitals and spaces count.",
            cta = "Verify & continue",
            reminder = "No recovery. We never stored this phrase, so we can't reset it. Only the exact phrase opens your data.",
            errEmpty = "Please enter your secret phrase.",
            errSession = "Session error. Please login again.",
            errWrong = "The encryption phrase is incorrect. Please enter exactly what you used during registration."
        )
    }

    // One full turn every 26000 ms with linear easing, about 13.8 degrees per second. Restart
    // jumps from 360 back to 0, which is the same orientation, so the dashed frame keeps turning
    // without a visible jump.
    val infiniteTransition = rememberInfiniteTransition(label = "rotation")
    val angle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(26000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "angle"
    )

    // Box children draw in order, so AuraBackground sits behind the scrolling column.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        AuraBackground()

        // Modifier order matters here. The tap detector sits outside verticalScroll, so it covers
        // the column's whole area. The padding sits inside the scroll, so it scrolls with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                // Tapping outside the field dismisses the keyboard
                .pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } }
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, top = 30.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Header row: SpaceBetween pushes the logo to the start and the language picker to the
            // end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The logo is an SVG raw resource, so Coil needs SvgDecoder.Factory to decode
                    // it. Only the height is fixed.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(R.raw.calvenix_logo)
                            .decoderFactory(SvgDecoder.Factory())
                            .build(),
                        contentDescription = "Calvenix Logo",
                        modifier = Modifier.height(44.dp)
                    )
                }

                // Open state of the language menu, remembered at this position in the composition.
                var expanded by remember { mutableStateOf(false) }
                // Maps the language code to the badge label. As with the string table, anything
                // outside en/gr/ru shows EN; for example "ru" becomes "RU" and then the Russian
                // flag label below.
                val selectedLangCode = when (currentLang) {
                    "en" -> "EN"
                    "gr" -> "GR"
                    "ru" -> "RU"
                    else -> "EN"
                }

                // The outer Box anchors the DropdownMenu to the badge, so the menu opens at the
                // badge's position.
                Box {
                    // Clip comes before background and clickable, so both the fill and the ripple
                    // follow the 12dp corners. Padding is applied last, so the whole padded area
                    // responds to taps.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.04f))
                            .border(1.dp, DarkLine, RoundedCornerShape(12.dp))
                            .clickable { expanded = true }
                            .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp)
                    ) {
                        Text(
                            text = when (selectedLangCode) {
                                "EN" -> "🇺🇸 EN"
                                "GR" -> "🇬🇷 GR"
                                "RU" -> "🇷🇺 RU"
                                else -> "🇺🇸 EN"
                            },
                            color = DarkMuted,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold,
                            style = CalvenixTypography.bodySmall
                        )
                    }

                    // Each item passes a lowercase code to setLanguage and closes the menu. The
                    // strings on this screen change only when currentLanguage emits the new code
                    // and triggers recomposition.
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.background(DarkGlass)
                    ) {
                        DropdownMenuItem(text = { Text("EN") }, onClick = {
                            CalvenixLocaleManager.setLanguage("en", context)
                            expanded = false
                        })
                        DropdownMenuItem(text = { Text("GR") }, onClick = {
                            CalvenixLocaleManager.setLanguage("gr", context)
                            expanded = false
                        })
                        DropdownMenuItem(text = { Text("RU") }, onClick = {
                            CalvenixLocaleManager.setLanguage("ru", context)
                            expanded = false
                        })
                    }
                }
            }


            // Lock emblem. The box is 110dp with 12dp of bottom padding, which leaves 98dp of
            // content height, enough for the 96dp rotating frame. The glow, the frame and the tile
            // are stacked and centred in that order.
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .padding(bottom = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // Radial glow drawn behind the tile and the frame.
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    Color(0x6636E6E0),
                                    Color.Transparent
                                )
                            )
                        )
                )

                // Rotating dashed frame around the lock
                Canvas(modifier = Modifier.size(96.dp)) {
                    // rotate pivots on the canvas center, so the frame spins in place by the
                    // animated angle.
                    rotate(angle, center) {
                        // The frame is inset by 1dp on each side, so a 96dp canvas draws a 94dp
                        // rectangle and the 1dp stroke stays inside the canvas. The dash pattern
                        // is 10 on and 10 off in raw pixels, not dp.
                        drawRoundRect(
                            color = Color(0x3378A0FF),
                            topLeft = Offset(1.dp.toPx(), 1.dp.toPx()),
                            size = androidx.compose.ui.geometry.Size(size.width - 2.dp.toPx(), size.height - 2.dp.toPx()),
                            cornerRadius = CornerRadius(28.dp.toPx(), 28.dp.toPx()),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                            )
                        )
                    }
                }

                // The tile is drawn over the frame. Clip before background keeps the gradient
                // inside the 24dp corners, and the border uses the same shape.
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    Color(0x3836E6E0),
                                    Color(0x248B6BFF),
                                    Color(0xB3141C2E)
                                ),
                                center = Offset(0.38f, 0.32f)
                            )
                        )
                        .border(1.5.dp, Color(0x4D78A0FF), RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Decorative icon, so it has no content description.
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = DarkCyan
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = t.title,
                modifier = Modifier.padding(bottom = 10.dp),
                color = Color.White,
                fontSize = 27.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = CalvenixTypography.headlineLarge.fontFamily
            )

            Text(
                text = t.lede,
                modifier = Modifier.padding(bottom = 26.dp),
                color = DarkMuted,
                fontSize = 14.sp,
                lineHeight = 22.4.sp,
                fontFamily = CalvenixTypography.bodyMedium.fontFamily
            )

            // Starts as false, so the phrase is masked until the eye button reveals it.
            // isPassword is the inverse of this flag.
            var phraseRevealed by remember { mutableStateOf(false) }
            // Same composition local as focusManager above; here it lets the keyboard's Done
            // action dismiss the keyboard.
            val phraseFocusManager = LocalFocusManager.current

            // Every edit clears errorMessage. That hides the error banner below and switches the
            // field from ERROR back to NORMAL state.
            DarkCalvenixTextField(
                value = phrase,
                onValueChange = {
                    phrase = it
                    errorMessage = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = t.label,
                placeholder = t.placeholder,
                helperText = t.hint,
                isPassword = !phraseRevealed,
                singleLine = true,
                imeAction = ImeAction.Done,
                onImeAction = { phraseFocusManager.clearFocus() },
                trailingIcon = {
                    IconButton(onClick = { phraseRevealed = !phraseRevealed }) {
                        // The icon swaps between two SVG resources to match phraseRevealed, and
                        // the tint filter recolours either one to DarkMuted.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(if (phraseRevealed) R.raw.ic_eye_visible else R.raw.ic_eye_hidden)
                                .decoderFactory(SvgDecoder.Factory())
                                .build(),
                            contentDescription = "Reveal",
                            modifier = Modifier.size(20.dp),
                            colorFilter = ColorFilter.tint(DarkMuted)
                        )
                    }
                },
                state = if (errorMessage != null) TextFieldState.ERROR else TextFieldState.NORMAL
            )

            // Shown whenever errorMessage is non-null. The slide offset is half the banner's
            // height, so the banner rises from below as it enters and moves down as it fades out.
            AnimatedVisibility(
                visible = errorMessage != null,
                enter = fadeIn() + slideInVertically { it / 2 },
                exit = fadeOut() + slideOutVertically { it / 2 }
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp)
                        .background(DarkRed.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                        .border(1.dp, DarkRed.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp).padding(top = 1.dp),
                        tint = DarkRed
                    )
                    Spacer(modifier = Modifier.width(9.dp))
                    // The content stays composed during the exit animation after errorMessage has
                    // become null. The elvis fallback gives it an empty string to show meanwhile.
                    Text(
                        text = errorMessage ?: "",
                        color = Color(0xFFFFC0CA),
                        fontSize = 12.5.sp,
                        lineHeight = 18.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Submission needs at least one non-whitespace character and no check in progress. For
            // example "   " gives false, and so does any input while isVerifying is true, which
            // keeps a second coroutine from starting during a check.
            val canSubmit = phrase.trim().isNotEmpty() && !isVerifying

            // Shadow is applied before clip so it is drawn outside the rounded shape rather than
            // clipped away. Clip precedes background and clickable, so the gradient and the ripple
            // follow the 16dp corners. When submission is not possible, the whole button drops to
            // 45% opacity and loses its shadow.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .alpha(if (canSubmit) 1.0f else 0.45f)
                    .shadow(
                        elevation = if (canSubmit) 20.dp else 0.dp,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = DarkCyan,
                        spotColor = DarkCyan
                    )
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(DarkCyan, DarkBlue)
                        )
                    )
                    .clickable(enabled = canSubmit) {
                        // Only leading and trailing whitespace is removed; inner spaces and letter
                        // case are kept. For example "  my Phrase " is checked as "my Phrase".
                        val trimmed = phrase.trim()
                        // Shows errEmpty and stops when nothing but whitespace was entered.
                        if (trimmed.isBlank()) {
                            errorMessage = t.errEmpty
                            return@clickable
                        }

                        // Set before the session check so the spinner appears at once. The early
                        // return below resets it so the button becomes usable again.
                        isVerifying = true
                        // The account waiting for verification comes from the shared
                        // SessionSetupManager. Without it there is nothing to check the phrase
                        // against, so the user is told to log in again.
                        val sessionAccount = com.calvenix.shared.session.SessionSetupManager.pendingAccountData
                        if (sessionAccount == null) {
                            errorMessage = t.errSession
                            isVerifying = false
                            return@clickable
                        }

                        // verifyPhrase first asks the server for the stored verify hash and
                        // compares it with the hash of this phrase. Only when the server returns
                        // none does it compare against serverHalfHash. A failed request returns
                        // false, so the user sees errWrong just as for a wrong phrase. On a match
                        // it stores the phrase in pendingAccountData and clears serverHalfHash.
                        coroutineScope.launch {
                            // Checks the phrase against the pending account and the server half hash
                            val verified = SessionSetupManager.verifyPhrase(sessionAccount, trimmed, serverHalfHash)
                            // Cleared before either branch, so the button is usable again after a
                            // wrong phrase and the spinner is gone when onPhraseVerified runs.
                            isVerifying = false
                            if (verified) {
                                onPhraseVerified()
                            } else {
                                errorMessage = t.errWrong
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // While verifying, the spinner replaces both the lock icon and the label. The
                // button keeps its fixed 52dp height and full width.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    if (isVerifying) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color(0xFF05101F),
                            strokeWidth = 2.5.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = Color(0xFF05101F)
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = t.cta,
                            color = Color(0xFF05101F),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = CalvenixTypography.headlineLarge.fontFamily
                        )
                    }
                }
            }

            // Reminder panel, always shown under the button, with an info icon beside the text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 22.dp)
                    .background(Color.White.copy(alpha = 0.025f), RoundedCornerShape(13.dp))
                    .border(1.dp, DarkLine, RoundedCornerShape(13.dp))
                    .padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp).padding(top = 2.dp),
                    tint = DarkMuted
                )
                Spacer(modifier = Modifier.width(9.dp))
                val reminderText = t.reminder
                // The text is split on every period. For the English text parts[0] is "No
                // recovery", so "No recovery." is bolded and substring(12) appends the rest,
                // starting at " We never stored". Only parts[0] is used; the other parts only show
                // whether a period exists.
                val parts = reminderText.split(".")
                // The first sentence of the reminder is shown in bold white
                Text(
                    text = buildAnnotatedString {
                        // With no period at all, split returns one part and the whole reminder is
                        // appended in the default style. A text whose only period is its last
                        // character still takes this branch, and substring then appends nothing.
                        if (parts.size > 1) {
                            withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)) {
                                append(parts[0] + ".")
                            }
                            append(reminderText.substring(parts[0].length + 1))
                        } else {
                            append(reminderText)
                        }
                    },
                    color = DarkMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}
