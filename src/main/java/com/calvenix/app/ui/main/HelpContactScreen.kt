/*
 * Renders the help and contact screen, then drives the support-chat connection from a button tap.
 * When the active account's token changes, a LaunchedEffect fetches the support info and, for a
 * configured support profile, searches the contacts for an existing room with it. The tap is
 * handed to connectOrMessage, a plain function that gets read-only copies of the screen state plus
 * setter lambdas. It either opens the known room through NotificationNavigator or redeems the
 * invite code in a coroutine, then writes the room or an error text back through the setters. The
 * FAQ and email cards hand off to external apps through Intents.
 */
package com.calvenix.app.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.SessionManager
import com.calvenix.app.service.NotificationNavigator
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.calvenixTypography
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixSupportInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accent colours shared by the hero card, the CTA, the trust chips and the contact cards below.
 */
private val CyanColor = Color(0xFF36E6E0)
private val VioletColor = Color(0xFF8B6BFF)
private val GreenColor = Color(0xFF2EE6A6)
private val AmberColor = Color(0xFFFFCF6B)

/**
 * "Help & contact" screen: a "Settings" back link inside the scrollable
 * column, a large title + muted sub, then cards. "Connect with calvenix Support"
 * opens a private chat inside the app by redeeming the server-side support
 * invite (CalvenixApiClient.activateInvite) and deep-linking into the new room;
 * an already-known support chat is opened directly.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HelpContactScreen(onBackClick: () -> Unit) {
    // Used only by openUrl and openEmail to start external activities.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once per composition, so the effect and every CTA tap share the same client.
    val apiClient = remember { CalvenixApiClient() }
    // Collected as state, so switching or signing out the active account recomposes the screen and
    // changes tokenuuid.
    val account by SessionManager.activeAccountFlow.collectAsState()
    val tokenuuid = account?.tokenuuid
    val lang by CalvenixLocaleManager.currentLanguage.collectAsState()

    // A lang of "gr" selects the gr/ path and any other value selects us/. The #faq anchor is
    // always appended, and the URL is rebuilt whenever the language flow emits.
    val faqUrl = "https://helpdesk.example/" + (if (lang == "gr") "gr/" else "us/") + "#faq"

    // Stays null until the effect finishes and also when the fetch fails. Both the hero card and
    // the email address read this value.
    var supportInfo by remember { mutableStateOf<CalvenixSupportInfo?>(null) }
    // Starts as true, so the first frame shows the spinner and not the "coming soon" text.
    var loadingSupport by remember { mutableStateOf(true) }
    // Room of an existing chat with calvenix Support, if one was found.
    var supportContactRoom by remember { mutableStateOf<String?>(null) }
    // Connecting (redeeming the invite + opening the chat) state + err line.
    var connecting by remember { mutableStateOf(false) }
    // Holds any text for the amber line under the CTA. connectOrMessage writes errors here, and
    // also the "Connected" hint when no room comes back.
    var connectErr by remember { mutableStateOf<String?>(null) }

    // The built-in address is used while the info is null or when the server gives no email.
    val supportEmail = supportInfo?.email ?: "support@helpdesk.example"
    // These strings are resolved during composition because connectOrMessage is not composable and
    // cannot look them up itself.
    val alreadyConnectedMsg = CalvenixLocaleManager.zString(
        "hc_already",
        "You're already connected — opening your chat…",
    )
    val openedSupportMsg = CalvenixLocaleManager.zString(
        "hc_open_fallback",
        "Connected! You'll find calvenix in your Contacts.",
    )
    // Despite its name, this text is also the generic failure message. It is shown when there is
    // no token and when a failed redeem has no error_desc.
    val noActiveAccountMsg = CalvenixLocaleManager.zString(
        "hc_err",
        "Couldn't connect right now. Please try again.",
    )

    // Keyed on the token, so an account switch cancels the running load and starts a fresh one for
    // the new account.
    LaunchedEffect(tokenuuid) {
        loadingSupport = true
        // Start each (re)load from a clean slate.
        connectErr = null
        supportContactRoom = null
        // A failed request yields null. The screen then shows the unconfigured text and the
        // built-in email address.
        val info = apiClient.getSupportInfo(tokenuuid).getOrNull()
        supportInfo = info
        // If already in a chat with calvenix Support, find its room so the CTA can
        // deep-link straight into that conversation.
        val spid = info?.profileId
        // All four checks must pass. With no token, no profile id, or support not configured, the
        // contact lookup is skipped and the CTA keeps its "Connect" label.
        if (info != null && info.configured && spid != null && tokenuuid != null) {
            // Only the contacts this call returns, capped by limit = 200, are searched. A support
            // contact outside that set is not found, and the CTA then takes the invite path.
            val res = apiClient.getContacts(tokenuuid, limit = 200)
            // On failure the room stays null from the reset above, so the tap falls through to
            // redeeming the invite.
            if (res.isSuccess) {
                supportContactRoom = res.getOrNull()?.contacts
                    ?.firstOrNull { it.toProfileId == spid }?.room
            }
        }
        // Cleared only after both requests finish. If an account switch cancels this run, the new
        // run sets loading back to true anyway.
        loadingSupport = false
    }

    // The scroll modifier comes before padding, so the padding belongs to the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Back row — arrow + bold "Settings" label. Sits above the title.
        val backInteraction = remember { MutableInteractionSource() }
        // clickable is placed before padding so the padded area is also tappable. indication =
        // null removes the ripple on this row.
        Row(
            modifier = Modifier
                .clickable(
                    interactionSource = backInteraction,
                    indication = null,
                    onClick = onBackClick,
                )
                .padding(top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The AutoMirrored variant flips the arrow for right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = CalvenixLocaleManager.zString("sec_back", "Settings"),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Title block — icon + big bold title, muted sub-line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This icon is decorative, so contentDescription is null and accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.SupportAgent,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = CyanColor,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = CalvenixLocaleManager.zString("hc_title", "Help & contact"),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = calvenixTypography.headlineLarge.fontFamily,
            )
        }
        Text(
            text = CalvenixLocaleManager.zString(
                "hc_sub",
                "Questions or trouble? Reach the team directly.",
            ),
            modifier = Modifier.padding(bottom = 18.dp),
            color = darkMuted,
            fontSize = 13.5.sp,
            lineHeight = 19.sp,
        )

        // While loading, only the spinner replaces the cards. The back row and the title above
        // stay interactive.
        if (loadingSupport) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = CyanColor,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // Comparing against true handles both a null info and configured == false, and either
            // leads to the "coming soon" text.
            if (supportInfo?.configured == true) {
                // ── Support chat hero card: cyan→violet tinted card with a
                //    contextual CTA — "Connect" first; once an existing support
                //    chat is known it becomes "Message calvenix Support".
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            Brush.linearGradient(
                                colors = listOf(
                                    CyanColor.copy(alpha = 0.12f),
                                    VioletColor.copy(alpha = 0.12f),
                                ),
                            ),
                        )
                        .border(
                            width = 1.dp,
                            color = Color(0x3378A0FF),
                            shape = RoundedCornerShape(20.dp),
                        )
                        .padding(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This is the circular gradient badge behind the support icon.
                    Box(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.linearGradient(colors = listOf(CyanColor, VioletColor)),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.SupportAgent,
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = Color(0xFF05101F),
                        )
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    // The text is centred across the full width so that wrapped lines stay centred
                    // in the card.
                    Text(
                        text = CalvenixLocaleManager.zString(
                            "hc_hero_title",
                            "Talk to the people who built calvenix",
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 25.sp,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = CalvenixLocaleManager.zString(
                            "hc_hero_body",
                            "Connect with the calvenix team right here — a real, private, encrypted chat inside the app. Ask anything, report a problem, or get help with your account. We take your security as seriously as you do.",
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White.copy(alpha = 0.78f),
                        fontSize = 13.5.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                    )
                    // This spacing separates the body text from the trust chips.
                    Spacer(modifier = Modifier.height(16.dp))
                    // Trust chips — small tinted pills with icon + label.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        maxItemsInEachRow = Int.MAX_VALUE,
                    ) {
                        // Each chip gets its own accent, which tints both its icon and its
                        // background.
                        TrustChip(Icons.Default.SupportAgent, CalvenixLocaleManager.zString("hc_t1", "Real humans"), CyanColor)
                        TrustChip(Icons.Default.Lock, CalvenixLocaleManager.zString("hc_t2", "Private"), GreenColor)
                        TrustChip(Icons.Default.CheckCircle, CalvenixLocaleManager.zString("hc_t3", "We reply"), AmberColor)
                    }
                    // This spacing separates the chips from the CTA.
                    Spacer(modifier = Modifier.height(20.dp))
                    // Single contextual CTA (cyan→violet): opens the known
                    // support chat, otherwise redeems the support invite.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                if (connecting) {
                                    // background() takes a Brush here, so the flat colour is
                                    // wrapped in SolidColor to match the type of the gradient
                                    // branch.
                                    SolidColor(CyanColor.copy(alpha = 0.18f))
                                } else {
                                    // The gradient goes left to right by default, matching the
                                    // badge above.
                                    Brush.linearGradient(
                                        colors = listOf(CyanColor, VioletColor),
                                    )
                                },
                            )
                            .clickable(
                                enabled = !connecting,
                                onClick = {
                                    connectOrMessage(
                                        tokenuuid = tokenuuid,
                                        noActiveAccountMsg = noActiveAccountMsg,
                                        scope = scope,
                                        supportInfo = supportInfo,
                                        supportContactRoom = supportContactRoom,
                                        setErr = { connectErr = it },
                                        setConnecting = { connecting = it },
                                        setSupportContactRoom = { supportContactRoom = it },
                                        apiClient = apiClient,
                                        openedSupportLabel = openedSupportMsg,
                                        alreadyConnectedLabel = alreadyConnectedMsg,
                                        lang = lang,
                                    )
                                },
                            )
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The row hides the send icon while connecting, so only the "Connecting…"
                        // label is centred.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon and its spacer are added or removed together, so the label
                            // spacing stays consistent.
                            if (!connecting) {
                                Icon(
                                    imageVector = Icons.Default.Send,
                                    contentDescription = null,
                                    modifier = Modifier.size(17.dp),
                                    tint = Color(0xFF05101F),
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                            }
                            // Order matters here: connecting wins over a known room. That way the
                            // label shows progress even while a stored room is about to trigger
                            // the fast path.
                            Text(
                                text = when {
                                    connecting -> CalvenixLocaleManager.zString(
                                        "hc_connecting", "Connecting…",
                                    )
                                    supportContactRoom != null -> CalvenixLocaleManager.zString(
                                        "hc_message", "Message calvenix Support",
                                    )
                                    else -> CalvenixLocaleManager.zString(
                                        "hc_connect", "Connect with calvenix Support",
                                    )
                                },
                                color = if (connecting) CyanColor else Color(0xFF05101F),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // This amber line shows both real errors and the "Connected" contacts hint.
                    if (connectErr != null) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = connectErr!!,
                            modifier = Modifier.fillMaxWidth(),
                            color = AmberColor,
                            fontSize = 12.5.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 17.sp,
                        )
                    }
                }
            } else {
                // Shown when the info failed to load or support is not configured. The FAQ and
                // email cards still follow.
                Text(
                    text = CalvenixLocaleManager.zString(
                        "hc_unconfigured",
                        "Live support chat is coming soon. For now, email us below and we'll help.",
                    ),
                    color = darkMuted,
                    fontSize = 13.5.sp,
                    lineHeight = 20.sp,
                )
            }

            // FAQ — open in the browser to the website FAQ section for this locale.
            Spacer(modifier = Modifier.height(14.dp))
            // Tapping opens the FAQ URL for the current language in an external app.
            ContactCard(
                icon = Icons.Default.QuestionAnswer,
                accent = CyanColor,
                title = CalvenixLocaleManager.zString("hc_faq_t", "Frequently asked questions"),
                subtitle = CalvenixLocaleManager.zString(
                    "hc_faq_b", "Quick answers about how calvenix works.",
                ),
                subtitleColor = darkMuted,
                trailing = Icons.Default.OpenInNew,
                onClick = { openUrl(context, faqUrl) },
            )

            // Email — opens the user's mail app to the support address.
            Spacer(modifier = Modifier.height(12.dp))
            // The subtitle shows the address that will be used, in cyan, so it reads like a link.
            ContactCard(
                icon = Icons.Default.Email,
                accent = VioletColor,
                title = CalvenixLocaleManager.zString("hc_email_label", "Email us"),
                subtitle = supportEmail,
                subtitleColor = CyanColor,
                trailing = null,
                onClick = { openEmail(context, supportEmail) },
            )
        }
        // This bottom spacer lets the last card scroll clear of the screen edge.
        Spacer(modifier = Modifier.height(28.dp))
    }
}

/** Opens an external http(s) URL in the system browser / capable app. */
private fun openUrl(context: android.content.Context, url: String) {
    // Any failure is swallowed, for example when no app can handle the Intent. The tap then does
    // nothing and shows no message.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Fires the system email composer pre-addressed to the support mailbox. */
private fun openEmail(context: android.content.Context, address: String) {
    runCatching {
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps and pre-fills the
        // recipient.
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * The single contextual "Connect / Message calvenix Support" CTA action.
 *
 *  - If we already found an existing support chat, jump straight to it
 *    through NotificationNavigator.
 *  - Otherwise redeem the server-side support invite; the response carries the
 *    new contact whose room we open. If the user is already connected
 *    (ERR_ALREADY_CONTACTS / ERR_ALREADY_ACTIVATED), the existing room is looked
 *    up among the contacts and opened, else a hint is shown.
 */
private fun connectOrMessage(
    tokenuuid: String?,
    noActiveAccountMsg: String,
    scope: CoroutineScope,
    supportInfo: CalvenixSupportInfo?,
    supportContactRoom: String?,
    setErr: (String?) -> Unit,
    setConnecting: (Boolean) -> Unit,
    setSupportContactRoom: (String?) -> Unit,
    apiClient: CalvenixApiClient,
    openedSupportLabel: String,
    alreadyConnectedLabel: String,
    lang: String,
) {
    // Without info the tap does nothing. The hero card is only shown when info is configured, so
    // this guard is normally never hit.
    val info = supportInfo ?: return
    val profileId = info.profileId

    // Fast path: already in a chat with calvenix Support — deep-link straight in.
    if (supportContactRoom != null) {
        // The fast path needs no token. profileId is passed as-is, even when it is null.
        NotificationNavigator.request(supportContactRoom, profileId)
        return
    }

    // Without an invite code the tap returns silently, with no error and no spinner.
    val code = info.inviteCode ?: return
    // This check runs after the fast path, so a signed-out user can still open a stored room but
    // cannot redeem.
    if (tokenuuid == null) {
        setErr(noActiveAccountMsg)
        return
    }

    // Setting connecting before the launch disables the button on the next recomposition, which
    // blocks a second redeem while the first is in flight.
    setConnecting(true)
    // Clears any error from an earlier tap, so a stale message does not sit beside the new
    // attempt.
    setErr(null)
    scope.launch {
        // The language is sent with the redeem request.
        val result = apiClient.activateInvite(tokenuuid, code, lang)
        // Reset before any branch, so every outcome below leaves the button enabled again.
        setConnecting(false)
        val resp = result.getOrNull()
        // Success requires a successful Result, a parsed body and the body's own success flag. A
        // request that succeeds but carries success = false falls through to the error-code
        // checks.
        if (result.isSuccess && resp != null && resp.success) {
            val room = resp.contact?.room
            if (room != null) {
                // Storing the room flips the CTA label to "Message calvenix Support", and the next
                // tap takes the fast path instead of redeeming the invite again.
                setSupportContactRoom(room)
                // Opens the new room right away, using the same navigator call as the fast path.
                NotificationNavigator.request(room, profileId)
            } else {
                // Connected, but no room returned — show a contacts hint.
                setErr(openedSupportLabel)
            }
            // This return ends the coroutine, so the conflict handling below runs only on failure.
            return@launch
        }
        // ERR_ALREADY_CONTACTS / ERR_ALREADY_ACTIVATED → user is already
        // chatting with calvenix Support; resolve the existing room and open it
        // instead of failing.
        val code409 = resp?.error_code
        // These two codes count as "already connected". Any other code, or a null response, skips
        // to the final error line.
        if (code409 == "ERR_ALREADY_CONTACTS" || code409 == "ERR_ALREADY_ACTIVATED") {
            // The same contact search as the load effect is used here, with the same limit of 200.
            // Without a profile id, no lookup can be made.
            val existing = if (profileId != null) {
                val res = apiClient.getContacts(tokenuuid, limit = 200)
                res.getOrNull()?.contacts
                    ?.firstOrNull { it.toProfileId == profileId }
                    ?.room
            } else {
                null
            }
            // When the room is found it is stored, so later taps use the fast path. Otherwise the
            // user only sees the "already connected" hint.
            if (existing != null) {
                setSupportContactRoom(existing)
                NotificationNavigator.request(existing, profileId)
            } else {
                setErr(alreadyConnectedLabel)
            }
            return@launch
        }
        // The server's error text is preferred. The generic failure message covers a failed
        // request or a missing description.
        setErr(resp?.error_desc ?: noActiveAccountMsg)
    }
}

/** A small pastel trust pill: tinted background + icon + label. */
@Composable
private fun TrustChip(icon: ImageVector, label: String, accent: Color) {
    // The tint is the accent at 12% alpha, so each chip's background matches its icon and label
    // colour.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(accent.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = accent,
        )
        Spacer(modifier = Modifier.width(5.dp))
        // softWrap = false and maxLines = 1 keep each label on one line, so the FlowRow moves a
        // whole chip to the next row instead of breaking its text.
        Text(
            text = label,
            color = accent,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** A glass row card — tinted icon tile + title + subtitle (+ optional trailing). */
@Composable
private fun ContactCard(
    icon: ImageVector,
    accent: Color,
    title: String,
    subtitle: String,
    subtitleColor: Color,
    trailing: ImageVector?,
    onClick: () -> Unit,
) {
    // The whole card is the tap target. Its click ripple is clipped to the rounded shape because
    // clip comes before clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(darkGlass)
            .border(width = 1.dp, color = darkLine, shape = RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile uses the accent at 14% alpha behind a fully tinted icon.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = accent,
            )
        }
        Spacer(modifier = Modifier.width(14.dp))
        // weight(1f) gives the text column all the leftover width, which keeps the optional
        // trailing icon pinned to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = subtitle,
                color = subtitleColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 17.sp,
            )
        }
        // Passing null leaves out both the spacer and the icon, as the email card does.
        if (trailing != null) {
            Spacer(modifier = Modifier.width(10.dp))
            Icon(
                imageVector = trailing,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = darkMuted,
            )
        }
    }
}
