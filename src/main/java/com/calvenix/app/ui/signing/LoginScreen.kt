/*
 * Draws the sign-in form as a composable that reads all of its state from LoginViewModel flows and
 * writes text edits back into them. Each keystroke is pushed into the view model's username and
 * password flows. The keyboard Done action and the gradient button both call submitLogin with
 * onLoginSuccess, but only when the same length, lockout, loading and success checks pass. The
 * view model's error and success values decide which animated banner appears, how each field is
 * styled and what the button says, while remainingLockSeconds drives a shrinking red track.
 * Display text comes from zString keys with English defaults, and a small menu switches
 * CalvenixLocaleManager between three language codes.
 */
package com.calvenix.app.ui.signing

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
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
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.calvenix.app.R
import com.calvenix.app.ui.components.AuraBackground
import com.calvenix.app.ui.components.DarkCalvenixTextField
import com.calvenix.app.ui.components.TextFieldState
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.signing.login.LoginViewModel
import com.calvenix.app.ui.theme.DarkBlue
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkGreen
import com.calvenix.app.ui.theme.DarkLine
import com.calvenix.app.ui.theme.DarkMuted
import com.calvenix.app.ui.theme.DarkRed
import com.calvenix.app.ui.theme.CalvenixTypography
import com.calvenix.app.ui.theme.DarkAmber
import kotlin.collections.listOf

/**
 * The screen never navigates by itself: it hands onLoginSuccess to submitLogin and calls
 * onNavigateSignUp only from the link at the bottom. The default viewModel() argument supplies the
 * LoginViewModel of the current ViewModelStoreOwner, and a caller can pass its own instance
 * instead.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onNavigateSignUp: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    // Each collectAsState call recomposes the screen when its flow emits. Every check below reads
    // these snapshots rather than the flows, so a check always matches the values of the
    // composition it runs in.
    val username by viewModel.username.collectAsState()
    val password by viewModel.password.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val successMessage by viewModel.successMessage.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Zero means submitting is allowed. Any positive value disables both the button and the Done
    // action, and it also shows the countdown track under the password field.
    val remainingLockSeconds by viewModel.remainingLockSeconds.collectAsState()
    // A non-null value here is a key. It is passed to zString for the helper line and also
    // switches the matching field to the error state.
    val fieldErrorUser by viewModel.fieldErrorUser.collectAsState()
    val fieldErrorPass by viewModel.fieldErrorPass.collectAsState()

    val focusManager = LocalFocusManager.current
    // This uses plain remember, not rememberSaveable, so the password goes back to masked when the
    // activity is recreated.
    var passwordRevealed by remember { mutableStateOf(false) }

    // Localized strings
    val titleStr = zString("[LOG_TITLE]", "Welcome back")
    // This prefix is later followed by a space and a cyan domain in the subtitle row.
    val subStr = zString("[LOG_SUB]", "Log in to")
    val nickLabelStr = zString("[LOG_NICK_LBL]", "Nickname")
    val nickHintStr = zString("[LOG_NICK_HINT]", "The nickname you used when you registered.")
    val pwLabelStr = zString("[LOG_PW_LBL]", "Password")
    val btnLoadingStr = zString("[LOG_BTN_LOADING]", "Signing in…")
    val btnSuccessStr = zString("[LOG_BTN_SUCCESS]", "Signed in ✓")
    val btnLabelStr = zString("[LOG_BTN]", "Log in")
    val noAccStr = zString("[LOG_NO_ACC]", "Don't have an account?")
    // The text starts with a space because it is drawn as its own Text right after noAccStr, with
    // no spacer between them.
    val signUpStr = zString("[LOG_SIGN_UP]", " Sign up")

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        AuraBackground()

        // The tap-to-clear modifier comes before verticalScroll, so it covers the whole visible
        // column. Taps that a child such as a field, the button or the menu consumes do not clear
        // focus.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .pointerInputTapClear(focusManager)
                .verticalScroll(rememberScrollState())
                .padding(
                    top = maxOf(30.dp, 30.dp),
                    start = 24.dp,
                    end = 24.dp,
                    bottom = 48.dp
                ),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // 1. Logo & Language Selector
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Holds only the logo. Coil needs SvgDecoder here because the image is an SVG raw
                // resource, and its default decoders do not read SVG.
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val context = LocalContext.current
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(R.raw.calvenix_logo)
                            .decoderFactory(SvgDecoder.Factory())
                            .build(),
                        contentDescription = "App Logo",
                        modifier = Modifier.height(44.dp)
                    )
                }

                // Language switcher
                var expanded by remember { mutableStateOf(false) }
                // The language is collected here so the chip label follows language changes made
                // anywhere, not only those made through this menu.
                val currentLang by com.calvenix.app.ui.locales.CalvenixLocaleManager.currentLanguage.collectAsState()
                // Any code other than gr or ru, including en and unknown values, shows the EN
                // label.
                val langLabel = when (currentLang) {
                    "gr" -> "🇬🇷 GR"
                    "ru" -> "🇷🇺 RU"
                    else -> "🇺🇸 EN"
                }

                Box {
                    // The chip only opens the menu. The items set the language and close the menu,
                    // and a tap outside the menu closes it through onDismissRequest.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.04f))
                            .border(1.dp, DarkLine, RoundedCornerShape(12.dp))
                            .clickable(onClick = { expanded = true })
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Text(
                            text = langLabel,
                            color = DarkMuted,
                            style = CalvenixTypography.bodySmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Anchored to the enclosing Box, so the menu opens beside the chip.
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.background(DarkGlass)
                    ) {
                        // Each item first sets the language and then closes the menu. The new code
                        // comes back through currentLanguage, which updates the chip label above.
                        DropdownMenuItem(
                            text = { Text("EN") },
                            onClick = {
                                com.calvenix.app.ui.locales.CalvenixLocaleManager.setLanguage("en")
                                expanded = false
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("GR") },
                            onClick = {
                                com.calvenix.app.ui.locales.CalvenixLocaleManager.setLanguage("gr")
                                expanded = false
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("RU") },
                            onClick = {
                                com.calvenix.app.ui.locales.CalvenixLocaleManager.setLanguage("ru")
                                expanded = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // 2. Card Wrapper Header
            Column(modifier = Modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                // Title Heading Header
                Text(
                    text = titleStr,
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = CalvenixTypography.headlineLarge.fontFamily
                )

                // Decorative Header Subtitle with line
                Row(
                    modifier = Modifier.padding(bottom = 26.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The two weighted hairlines split the row's free width equally. This keeps
                    // the subtitle centred between them however long the translated prefix is.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(1.dp)
                            .background(DarkLine)
                    )
                    Spacer(modifier = Modifier.width(13.dp))
                    Text(
                        text = buildAnnotatedString {
                            // The localized prefix, a space and the cyan semibold domain are built
                            // into one AnnotatedString, so they wrap as a single text.
                            append(subStr)
                            append(" ")
                            withStyle(SpanStyle(color = DarkCyan, fontWeight = FontWeight.SemiBold)) {
                                append("portal.example")
                            }
                        },
                        color = DarkMuted,
                        fontSize = 13.5.sp
                    )
                    Spacer(modifier = Modifier.width(13.dp))
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(1.dp)
                            .background(DarkLine)
                    )
                }

                // Error / Success Components (Animate Slide/Fade)
                // Error Box
                val hasError = errorMessage != null && successMessage == null
                // hasError is false whenever a success message exists, so the error banner stays
                // hidden even if the view model still holds an error. Both banners fade while
                // sliding by half their own height.
                AnimatedVisibility(
                    visible = hasError,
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
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = DarkRed
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // errorMessage is copied into a local val because a delegated local cannot
                        // be smart-cast. The copy lets the when branches treat err as non-null
                        // after the first check.
                        val err = errorMessage
                        // Error values are keys, one of which carries a payload. Known keys map to
                        // their own English defaults, and any unknown key still goes through
                        // zString with Error as its default. A null result shows Error through the
                        // elvis operator below.
                        val localizedErr = when {
                            err == null -> null
                            err == "[LOG_ERR_LOCKED]" -> {
                                // The seconds are appended after the lookup, so a translation
                                // holds only the sentence before the number. With 12 seconds left
                                // the English default reads "Too many failed attempts. Try again
                                // in 12s.", and it updates on every emission of
                                // remainingLockSeconds.
                                val base = zString(err, "Too many failed attempts. Try again in")
                                "$base $remainingLockSeconds" + "s."
                            }
                            // General errors arrive as the key, a pipe and a detail text.
                            // substringAfter splits at the first pipe, so a detail that contains
                            // pipes is kept whole, and every %s in the pattern is replaced. For
                            // example, [LOG_ERR_GENERAL]|timeout becomes "General error: timeout".
                            err.startsWith("[LOG_ERR_GENERAL]|") -> {
                                val details = err.substringAfter("|")
                                val basePattern = zString("[LOG_ERR_GENERAL]", "General error: %s")
                                basePattern.replace("%s", details)
                            }
                            err == "[LOG_ERR_WRONG_NICK_PW]" -> zString(err, "Incorrect nickname or password!")
                            err == "[LOG_ERR_NO_INTERNET]" -> zString(err, "No internet connection available")
                            err == "[LOG_ERR_SERVER_COMM]" -> zString(err, "Problem communicating with the server!")
                            else -> zString(err, "Error")
                        }

                        Text(
                            text = localizedErr ?: "Error",
                            color = Color(0xFFFFC0CA),
                            fontSize = 13.sp,
                            lineHeight = 19.5.sp
                        )
                    }
                }

                // Success Box
                val showSuccess = successMessage != null
                // Shown whenever successMessage is non-null, whatever the error flow holds.
                AnimatedVisibility(
                    visible = showSuccess,
                    enter = fadeIn() + slideInVertically { h -> h / 2 },
                    exit = fadeOut() + slideOutVertically { h -> h / 2 }
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 20.dp)
                            .background(DarkGreen.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                            .border(1.dp, DarkGreen.copy(alpha = 0.30f), RoundedCornerShape(14.dp))
                            .padding(13.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = DarkGreen
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // successMessage is used directly as the zString key, with Success as the
                        // default.
                        Text(
                            text = zString(successMessage!!, "Success"),
                            color = Color(0xFFA6F4D8),
                            fontSize = 13.sp,
                            lineHeight = 19.5.sp
                        )
                    }
                }

                // 3. Input fields
                val nicknameRequester = remember { FocusRequester() }
                // Both requesters are remembered so the same instances stay attached across
                // recompositions. passwordRequester lets the Next key move focus from the nickname
                // field to the password field.
                val passwordRequester = remember { FocusRequester() }
                // Reads the same composition local as focusManager above. The Done action uses it
                // only to drop focus when submission is blocked.
                val loginFocusManager = LocalFocusManager.current

                // Nickname Field
                DarkCalvenixTextField(
                    value = username,
                    onValueChange = {
                        viewModel.username.value = it
                        viewModel.onFieldInput()
                    },
                    modifier = Modifier
                        .padding(bottom = 18.dp)
                        .focusRequester(nicknameRequester),
                    label = nickLabelStr,
                    helperText = fieldErrorUser?.let { zString(it, "Error") } ?: nickHintStr,
                    imeAction = ImeAction.Next,
                    onImeAction = {
                        // Focus may not be attachable yet; moving on is optional
                        try {
                            // requestFocus throws when the requester is not attached to a
                            // focusable node. The catch swallows that, so Next then does nothing.
                            passwordRequester.requestFocus()
                        } catch (e: Exception) {
                        }
                    },
                    state = when {
                        // Error takes precedence over success, so a field with its own error stays
                        // in the error state after a success message appears.
                        fieldErrorUser != null -> TextFieldState.ERROR
                        successMessage != null -> TextFieldState.SUCCESS
                        else -> TextFieldState.NORMAL
                    }
                )

                // Password Field with reveal tick
                DarkCalvenixTextField(
                    value = password,
                    onValueChange = {
                        viewModel.password.value = it
                        viewModel.onFieldInput()
                    },
                    modifier = Modifier
                        .padding(bottom = 18.dp)
                        .focusRequester(passwordRequester),
                    label = pwLabelStr,
                    placeholder = "",
                    helperText = fieldErrorPass?.let { zString(it, "Error") } ?: " ",
                    isPassword = !passwordRevealed,
                    imeAction = ImeAction.Done,
                    onImeAction = {
                        if (username.trim().length >= 3 &&
                            password.trim().length >= 4 &&
                            remainingLockSeconds == 0 &&
                            !isLoading && successMessage == null
                        ) {
                            // These are the same conditions as canSubmit below. They are written
                            // out again because a local function must be declared before it is
                            // called. Keep the two in step, or the keyboard and the button will
                            // disagree.
                            viewModel.submitLogin(onLoginSuccess)
                        } else {
                            // When submission is blocked, Done only clears focus and shows no
                            // message.
                            loginFocusManager.clearFocus()
                        }
                    },
                    trailingIcon = {
                        IconButton(onClick = { passwordRevealed = !passwordRevealed }) {
                            // isPassword is the negation of passwordRevealed. The visible-eye icon
                            // therefore shows while the text is readable, and the hidden-eye icon
                            // shows while it is masked.
                            val context = LocalContext.current
                            AsyncImage(
                                model = ImageRequest.Builder(context)
                                    .data(if (passwordRevealed) R.raw.ic_eye_visible else R.raw.ic_eye_hidden)
                                    .decoderFactory(SvgDecoder.Factory())
                                    .build(),
                                contentDescription = "Reveal",
                                modifier = Modifier.size(20.dp),
                                colorFilter = ColorFilter.tint(DarkMuted)
                            )
                        }
                    },
                    state = when {
                        // Same order as the nickname field: the field's own error wins over the
                        // success state.
                        fieldErrorPass != null -> TextFieldState.ERROR
                        successMessage != null -> TextFieldState.SUCCESS
                        else -> TextFieldState.NORMAL
                    }
                )

                // 4. Lockout / Rate Indicator Countdown Track
                if (remainingLockSeconds > 0) {
                    // This is the fraction of the track that is filled. For example, 15 seconds
                    // left gives 15 / 30 = 0.5, which fills half the width. Each one-second linear
                    // tween moves toward the newest target, so the bar shrinks smoothly between
                    // emissions. When the count reaches zero, the whole block leaves composition
                    // and the bar disappears without animating to empty.
                    val progressTarget = remainingLockSeconds / 30f
                    val animatedProgress by animateFloatAsState(
                        targetValue = progressTarget,
                        animationSpec = tween(1000, easing = LinearEasing),
                        label = "lockProgress"
                    )
                    Box(
                        modifier = Modifier
                            .padding(bottom = 18.dp)
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(DarkLine, RoundedCornerShape(3.dp))
                    ) {
                        // The red fill sits inside the grey track. Its width is the animated
                        // fraction of the track's width.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(animatedProgress)
                                .fillMaxHeight()
                                .background(DarkRed, RoundedCornerShape(3.dp))
                        )
                    }
                }

                // 5. Neon Submit Button (Glowing button)
                // Submitting needs a nickname of 3+ and a password of 4+ characters
                fun canSubmit(): Boolean =
                    username.trim().length >= 3 &&
                            password.trim().length >= 4 &&
                            remainingLockSeconds == 0 &&
                            !isLoading && successMessage == null

                // canSub is computed once per composition and used for both the opacity and the
                // clickable flag. In this code a dimmed button is therefore never clickable.
                val canSub: Boolean = canSubmit()
                val neonBtnAlpha: Float = if (canSub) 1f else 0.4f

                // Loading takes precedence over success, and the plain label is shown otherwise.
                val btnMessage: String = if (isLoading) {
                    btnLoadingStr
                } else if (successMessage != null) {
                    btnSuccessStr
                } else {
                    btnLabelStr
                }

                // Modifier order matters here. alpha dims the glow and the gradient together.
                // shadow comes before clip, so the outer clip does not cut off the cyan glow.
                // clickable comes after clip, so the ripple stays inside the rounded corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .alpha(neonBtnAlpha)
                        .shadow(
                            elevation = 20.dp,
                            shape = RoundedCornerShape(16.dp),
                            spotColor = DarkCyan,
                            ambientColor = DarkCyan
                        )
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(DarkCyan, DarkBlue)
                            )
                        )
                        .clickable(
                            enabled = canSub,
                            onClick = {
                                viewModel.submitLogin(onLoginSuccess)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The button shows a spinner while loading and an arrow when idle. After
                        // success it shows no icon, so only the success label remains.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color(0xFF05101F),
                                strokeWidth = 2.5.dp
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                        } else if (successMessage == null) {
                            Icon(
                                imageVector = Icons.Default.ArrowForward,
                                contentDescription = null,
                                tint = Color(0xFF05101F),
                                modifier = Modifier.size(19.dp)
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                        }
                        Text(
                            text = btnMessage,
                            color = Color(0xFF05101F),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = CalvenixTypography.headlineLarge.fontFamily
                        )
                    }
                }

                // 6. Navigate Sign Up Link
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = noAccStr,
                        color = DarkMuted,
                        fontSize = 14.sp
                    )
                    // Only this text is clickable; the question beside it is not.
                    Text(
                        text = signUpStr,
                        modifier = Modifier.clickable { onNavigateSignUp() },
                        color = DarkCyan,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // 7. Bottom Warning Block (No password recovery)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 22.dp)
                        .background(DarkAmber.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
                        .border(1.dp, DarkAmber.copy(alpha = 0.20f), RoundedCornerShape(14.dp))
                        .padding(13.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        tint = DarkAmber,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(10.dp))

                    // The part up to </strong> is drawn bold, without the <strong> tag
                    val langStr = zString("[LOG_NO_RECOVERY]", "No password reset. We store no email or phone number.")
                    // A translation may wrap a leading phrase in strong tags. For example,
                    // "<strong>No reset.</strong> Rest" gives a bold "No reset." with the opening
                    // tag removed, followed by the plain " Rest". The English default has no tag,
                    // so it takes the else branch and is drawn unstyled.
                    val parts = langStr.split("</strong>")

                    Text(
                        text = buildAnnotatedString {
                            if (parts.size > 1) {
                                withStyle(style = SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)) {
                                    append(parts[0].replace("<strong>", ""))
                                }
                                append(parts[1])
                            } else {
                                append(langStr)
                            }
                        },
                        color = Color(0xFFFFE2AC),
                        fontSize = 12.5.sp,
                        lineHeight = 15.sp
                    )
                }

            }
        }
    }
}

/**
 * pointerInput is keyed on Unit, so the tap detector starts once and keeps the focusManager from
 * its first composition. Every tap that reaches this node clears focus from whichever field holds
 * it.
 */
private fun Modifier.pointerInputTapClear(focusManager: androidx.compose.ui.focus.FocusManager): Modifier {
    return this.pointerInput(Unit) {
        detectTapGestures {
            focusManager.clearFocus()
        }
    }
}
