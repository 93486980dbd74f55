/*
 * Renders the three-step registration form, reading every field, error and progress flag from
 * RegisterViewModel state flows and writing user input back through the view model. The current
 * RegisterStep selects which block the `when` near the bottom draws. Next buttons and IME actions
 * call nextStep, back calls previousStep, and the final button hands onRegistered to
 * submitRegistration. Error text from the view model is turned into display text before it reaches
 * the shared error banner. Language changes go through CalvenixLocaleManager, whose current
 * language also picks the flag shown in the header. PreviewRow and RevealToggle are small helpers
 * used only by this screen.
 */
package com.calvenix.app.ui.signing

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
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
import com.calvenix.app.ui.signing.register.RegisterStep
import com.calvenix.app.ui.signing.register.RegisterViewModel
import com.calvenix.app.ui.theme.CalvenixTypography
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.app.ui.theme.DarkLine
import com.calvenix.app.ui.theme.DarkMuted

/**
 * Sign-up in three steps driven by [RegisterViewModel]: nickname and password (the nickname is
 * checked with the server), the crypto phrase, then a preview that submits the account.
 * Back goes to the previous step, and leaves the screen from the first one.
 */
@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    onRegistered: () -> Unit,
    viewModel: RegisterViewModel = viewModel()
) {
    val context = LocalContext.current
    // Each collectAsState subscription recomposes the screen when its flow emits, so the step
    // blocks below redraw with the view model's latest values.
    val step by viewModel.currentStep.collectAsState()
    val username by viewModel.username.collectAsState()
    val password by viewModel.password.collectAsState()
    val cryptoPhrase by viewModel.cryptoPhrase.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isNicknameAvailable by viewModel.isNicknameAvailable.collectAsState()
    val nicknameValidationError by viewModel.nicknameValidationError.collectAsState()
    val isCheckingNickname by viewModel.isCheckingNickname.collectAsState()

    // previousStep reports whether it moved back; false means there was no earlier step, so the
    // screen is left through onBack. The same lambda serves the system back key and the arrow
    // button, so both paths behave the same.
    val goBack = { if (!viewModel.previousStep()) onBack() }
    // While this screen is composed, the system back press is intercepted, so it cannot bypass the
    // step logic in goBack.
    BackHandler { goBack() }

    // Error tokens of the view model are mapped like LoginScreen maps its [LOG_ERR_*] tokens;
    // other messages arrive already localised.
    val err = errorMessage
    // Tokens with a payload use the form TOKEN|payload, and the part after the first pipe replaces
    // %s in the template. For example "[REG_ERR_GENERAL]|timeout" becomes "General error: timeout"
    // with the English text, and a payload such as "a|b" stays whole because only the first pipe
    // splits. The exact check and the prefix check cannot collide, since "[REG_ERR_TAKEN]" is not
    // a prefix of "[REG_ERR_TAKEN_FORMAT]|".
    val localizedErr = when {
        err == null -> null
        err == "[REG_ERR_TAKEN]" -> zString(err, "This nickname is already taken.")
        err.startsWith("[REG_ERR_TAKEN_FORMAT]|") ->
            zString("[REG_ERR_TAKEN_FORMAT]", "The nickname %s is already taken.").replace("%s", err.substringAfter("|"))
        err.startsWith("[REG_ERR_GENERAL]|") ->
            zString("[REG_ERR_GENERAL]", "General error: %s").replace("%s", err.substringAfter("|"))
        err == "[REG_ERR_NO_INTERNET]" -> zString(err, "No internet connection available")
        err == "[REG_ERR_SERVER_COMM]" -> zString(err, "Problem communicating with the server!")
        else -> err
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        AuraBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, top = 30.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // 1. Back, logo & language selector
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { goBack() }) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back", tint = DarkMuted)
                    }
                    SigningLogo()
                }
                // The menu's open flag is local UI state, not held by the view model, so it
                // survives recomposition but resets when the screen leaves composition.
                var expanded by remember { mutableStateOf(false) }
                val currentLang by CalvenixLocaleManager.currentLanguage.collectAsState()
                Box {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.04f))
                            .border(1.dp, DarkLine, RoundedCornerShape(12.dp))
                            .clickable { expanded = true }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        // Only "gr" and "ru" have their own label; "en" and any other code fall
                        // back to the US flag.
                        when (currentLang) {
                            "gr" -> grFlagLabel()
                            "ru" -> ruFlagLabel()
                            else -> usFlagLabel()
                        }
                    }
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.background(DarkGlass)
                    ) {
                        // Each item sets the language with the current context and then closes the
                        // menu; the chip above follows currentLanguage, not this menu.
                        DropdownMenuItem(text = usFlagLabel, onClick = { CalvenixLocaleManager.setLanguage("en", context); expanded = false })
                        DropdownMenuItem(text = grFlagLabel, onClick = { CalvenixLocaleManager.setLanguage("gr", context); expanded = false })
                        DropdownMenuItem(text = ruFlagLabel, onClick = { CalvenixLocaleManager.setLanguage("ru", context); expanded = false })
                    }
                }
            }

            // The step number is the enum ordinal plus one, so it follows the declaration order of
            // RegisterStep. The title `when` below has no else branch, so it covers exactly these
            // three steps, giving numbers 1 to 3.
            Text(
                text = zString("[REG_STEP]", "Step %s of 3").replace("%s", (step.ordinal + 1).toString()),
                modifier = Modifier.padding(bottom = 6.dp),
                color = DarkCyan,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = when (step) {
                    RegisterStep.NICKNAME_PASSWORD -> zString("[REG_TITLE_1]", "Create your account")
                    RegisterStep.CRYPTO_PHRASE -> zString("[REG_TITLE_2]", "Your encryption phrase")
                    RegisterStep.ACCOUNT_PREVIEW -> zString("[REG_TITLE_3]", "Check and confirm")
                },
                modifier = Modifier.padding(bottom = 22.dp),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = CalvenixTypography.headlineLarge.fontFamily
            )

            // The banner sits above every step, so a message set during one step stays visible
            // after moving to another until errorMessage becomes null.
            SigningErrorBanner(localizedErr)

            when (step) {
                RegisterStep.NICKNAME_PASSWORD -> {
                    // This state is remembered inside this branch, so leaving the step drops it
                    // and the password is hidden again when the user comes back.
                    var passwordRevealed by remember { mutableStateOf(false) }
                    // The helper text uses the first case that applies: a validation error, then a
                    // check in progress, then available, then taken, and finally the format hint.
                    DarkCalvenixTextField(
                        value = username,
                        onValueChange = { viewModel.setUsername(it) },
                        modifier = Modifier.padding(bottom = 8.dp),
                        label = zString("[LOG_NICK_LBL]", "Nickname"),
                        helperText = nicknameValidationError ?: when {
                            isCheckingNickname -> zString("[REG_NICK_CHECKING]", "Checking availability…")
                            isNicknameAvailable == true -> zString("[REG_NICK_FREE]", "This nickname is available.")
                            isNicknameAvailable == false -> zString("[REG_ERR_TAKEN]", "This nickname is already taken.")
                            else -> zString("[REG_NICK_HINT]", "Latin letters, numbers and periods, 3 to 40 characters.")
                        },
                        imeAction = ImeAction.Next,
                        onFocusChanged = { focused -> if (!focused) viewModel.onUsernameLostFocus() },
                        state = when {
                            // The field colour follows its own order. A validation error or a
                            // taken nickname gives ERROR even if availability is true, true alone
                            // gives SUCCESS, and null (unknown or still checking) stays NORMAL.
                            nicknameValidationError != null || isNicknameAvailable == false -> TextFieldState.ERROR
                            isNicknameAvailable == true -> TextFieldState.SUCCESS
                            else -> TextFieldState.NORMAL
                        }
                    )
                    // This starts the availability check directly, as a second way besides leaving
                    // the field, which calls onUsernameLostFocus.
                    Text(
                        text = zString("[REG_NICK_CHECK]", "Check availability"),
                        modifier = Modifier
                            .padding(bottom = 18.dp)
                            .clickable { viewModel.checkNicknameAvailability() },
                        color = DarkCyan,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // isPassword is the inverse of the reveal flag. Done on the keyboard advances
                    // the same way as the Next button.
                    DarkCalvenixTextField(
                        value = password,
                        onValueChange = { viewModel.setPassword(it) },
                        modifier = Modifier.padding(bottom = 18.dp),
                        label = zString("[LOG_PW_LBL]", "Password"),
                        helperText = zString("[REG_PW_HINT]", "4 to 64 characters. There is no password reset."),
                        isPassword = !passwordRevealed,
                        imeAction = ImeAction.Done,
                        onImeAction = { viewModel.nextStep() },
                        trailingIcon = { RevealToggle(passwordRevealed) { passwordRevealed = !passwordRevealed } }
                    )
                    // The button is always enabled and never blocks, so whether this step advances
                    // depends only on nextStep.
                    SigningButton(text = zString("[REG_NEXT]", "Next"), enabled = true) { viewModel.nextStep() }
                }

                RegisterStep.CRYPTO_PHRASE -> {
                    // Like passwordRevealed, this flag is dropped when the step changes, so the
                    // explanation starts closed on each visit.
                    var whyOpen by remember { mutableStateOf(false) }
                    Text(
                        text = zString("[REG_CP_LEDE]", "This phrase encrypts your data. Write it down: it can't be reset or changed later."),
                        modifier = Modifier.padding(bottom = 18.dp),
                        color = DarkMuted,
                        fontSize = 14.sp,
                        lineHeight = 22.sp
                    )
                    // Unlike the nickname and password, edits are written straight to the view
                    // model's cryptoPhrase value rather than through a setter. The field is
                    // multi-line with at least two lines, and Done still calls nextStep.
                    DarkCalvenixTextField(
                        value = cryptoPhrase,
                        onValueChange = { viewModel.cryptoPhrase.value = it },
                        modifier = Modifier.padding(bottom = 12.dp),
                        label = zString("[REG_CP_LBL]", "Encryption phrase"),
                        placeholder = "my secret life on the road",
                        helperText = zString("[REG_CP_HINT]", "Capitals and spaces count."),
                        singleLine = false,
                        minLines = 2,
                        imeAction = ImeAction.Done,
                        onImeAction = { viewModel.nextStep() }
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 20.dp)
                            .background(Color.White.copy(alpha = 0.025f), RoundedCornerShape(13.dp))
                            .border(1.dp, DarkLine, RoundedCornerShape(13.dp))
                    ) {
                        Text(
                            text = zString("[REG_CP_WHY]", "Why is the phrase split?"),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { whyOpen = !whyOpen }
                                .padding(14.dp),
                            color = DarkInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Tapping the question above toggles whyOpen, which animates the
                        // explanation in or out.
                        AnimatedVisibility(visible = whyOpen, content = splitPhraseContent)
                    }
                    // The button is disabled while the phrase is empty or only whitespace, so "
                    // " keeps Next dimmed. The IME Done action on the field calls nextStep without
                    // this check.
                    SigningButton(text = zString("[REG_NEXT]", "Next"), enabled = cryptoPhrase.isNotBlank()) { viewModel.nextStep() }
                }

                RegisterStep.ACCOUNT_PREVIEW -> {
                    // The preview shows the nickname and the phrase in clear text but masks the
                    // password with one bullet per character, so "abcd" shows as four bullets.
                    PreviewRow(zString("[LOG_NICK_LBL]", "Nickname"), username)
                    PreviewRow(zString("[LOG_PW_LBL]", "Password"), "•".repeat(password.length))
                    PreviewRow(zString("[REG_CP_LBL]", "Encryption phrase"), cryptoPhrase)
                    Spacer(modifier = Modifier.height(14.dp))
                    // The button is dimmed and shows a spinner while isLoading is true, and
                    // SigningButton ignores clicks then, so a second tap cannot start another
                    // submission. onRegistered is passed to submitRegistration rather than called
                    // here.
                    SigningButton(
                        text = zString("[REG_SUBMIT]", "Create account"),
                        enabled = !isLoading,
                        isLoading = isLoading
                    ) { viewModel.submitRegistration(onRegistered) }
                }
            }
        }
    }
}

/**
 * Draws one read-only card of the preview step: a small muted label over the value, padded inside
 * a rounded, bordered background.
 */
@Composable
private fun PreviewRow(label: String, value: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(13.dp))
            .border(1.dp, DarkLine, RoundedCornerShape(13.dp))
            .padding(14.dp)
    ) {
        Text(text = label, color = DarkMuted, fontSize = 12.sp)
        Text(text = value, color = DarkInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The eye button of the password fields (the same raw SVGs as LoginScreen). */
@Composable
private fun RevealToggle(revealed: Boolean, onToggle: () -> Unit) {
    // The icon is the visible or hidden eye SVG chosen from revealed, decoded with Coil's
    // SvgDecoder and tinted muted. The caller owns the flag and flips it in onToggle.
    IconButton(onClick = onToggle) {
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(if (revealed) R.raw.ic_eye_visible else R.raw.ic_eye_hidden)
                .decoderFactory(SvgDecoder.Factory())
                .build(),
            contentDescription = "Reveal",
            modifier = Modifier.size(20.dp),
            colorFilter = ColorFilter.tint(DarkMuted)
        )
    }
}
