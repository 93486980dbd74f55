/*
 * Draws a scrollable, read-only explainer screen: a back row, a header, an intro paragraph, six
 * feature cards, and a gradient button that opens an external web page. Every visible string comes
 * from a keyed CalvenixLocaleManager.zString call, and the collected currentLanguage value also
 * picks the path of that web page. Each card is drawn by the private HowCard, so all cards share
 * one style and differ only in icon, accent, title and body. The screen does not navigate by
 * itself: going back is left to the caller's onBackClick. The only state it holds is the scroll
 * position and one remembered interaction source.
 */
package com.calvenix.app.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkLine
import com.calvenix.app.ui.theme.DarkMuted
import com.calvenix.app.ui.theme.CalvenixTypography

// Accent palette for the cards and the call-to-action gradient.
private val CyanColor = Color(0xFF36E6E0)
private val VioletColor = Color(0xFF8B6BFF)
private val BlueColor = Color(0xFF4D8BFF)
private val GreenColor = Color(0xFF2EE6A6)
private val AmberColor = Color(0xFFFFCF6B)

@Composable
fun HowCalvenixWorksScreen(onBackClick: () -> Unit) {
    // The context is read here, during composition, because the click lambda further down needs it
    // and cannot read a CompositionLocal itself.
    val ctx = LocalContext.current

    // Observing currentLanguage recomposes the zString lookups when the user switches language.
    val lang by com.calvenix.app.ui.locales.CalvenixLocaleManager.currentLanguage.collectAsState()

    // Opens the landing page in the user's current language (/gr/ for "gr", else /us/).
    val moreUrl = "https://messenger.example/" + if (lang == "gr") "gr/" else "us/"

    // verticalScroll comes before padding, so the padding is part of the scrolled content and
    // scrolls away with it instead of staying as a fixed inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // ── Back breadcrumb ──
        val interactionSource = remember { MutableInteractionSource() }
        // The interaction source is created in remember so the same instance survives
        // recompositions. Passing indication = null means the back row shows no ripple when
        // tapped. Because clickable comes before padding, the padded area also counts as part of
        // the tap target.
        Row(
            modifier = Modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onBackClick,
                )
                .padding(top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only this icon has a content description. That description is a fixed literal, so it
            // does not change with the selected language.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(18.dp), Color.White)
            Spacer(Modifier.width(6.dp))
            Text(
                CalvenixLocaleManager.zString("sec_back", "Settings"),
                fontSize = 14.sp, color = Color.White, fontWeight = FontWeight.Bold,
            )
        }

        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null content description marks this icon as decorative. The title text next to
            // it carries the meaning for accessibility services.
            Icon(
                Icons.AutoMirrored.Filled.Help, null,
                Modifier.size(26.dp), CyanColor,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = CalvenixLocaleManager.zString("hzw_title", "How calvenix works"),
                fontFamily = CalvenixTypography.headlineLarge.fontFamily,
                fontSize = 28.sp, color = Color.White, fontWeight = FontWeight.Bold,
            )
        }
        // The subtitle uses the shared DarkMuted color, so it reads as secondary to the white
        // title above it.
        Text(
            CalvenixLocaleManager.zString("hzw_sub", "The basics, in plain language."),
            fontSize = 13.5.sp, color = DarkMuted, lineHeight = 19.sp,
            modifier = Modifier.padding(bottom = 16.dp),
        )

        // ── Plain-English intro ──
        Text(
            CalvenixLocaleManager.zString(
                "hzw_intro",
                "calvenix is a private messenger built on one idea: if it isn't on your phone, it can't be found. Here's how that works.",
            ),
            fontSize = 14.sp, color = Color.White.copy(alpha = 0.82f), lineHeight = 21.sp,
            modifier = Modifier.padding(bottom = 20.dp),
        )

        // ── Cards ──
        HowCard(
            icon = Icons.Default.Smartphone, accent = CyanColor,
            title = CalvenixLocaleManager.zString("hzw_c1_t", "Nothing stays on your phone"),
            body = CalvenixLocaleManager.zString(
                "hzw_c1_b",
                "Messages, photos and files are never saved on your device. They live encrypted on the server and open only on your screen, while you read them. Close the app and your phone holds nothing.",
            ),
        )
        // Each card is followed by a 12dp gap. The last card has no gap after it, because the 24dp
        // spacer before the button takes its place.
        Spacer(Modifier.height(12.dp))
        // Each card passes a title key and a body key that share the same hzw_cN prefix. Keep the
        // pairs matched when you add, remove or reorder cards.
        HowCard(
            icon = Icons.Default.Lock, accent = VioletColor,
            title = CalvenixLocaleManager.zString("hzw_c2_t", "A key split in two"),
            body = CalvenixLocaleManager.zString(
                "hzw_c2_b",
                "Your secret phrase creates an encryption key that's split in half \u2014 one half on the server, one on your device. Neither half works alone. Only you, by typing your phrase, can complete it.",
            ),
        )
        Spacer(Modifier.height(12.dp))
        HowCard(
            icon = Icons.Default.MailOutline, accent = BlueColor,
            title = CalvenixLocaleManager.zString("hzw_c3_t", "Invites, not phone numbers"),
            body = CalvenixLocaleManager.zString(
                "hzw_c3_b",
                "No phone number, no email. You connect by handing someone a disposable invite code. Rotate or revoke it anytime \u2014 people already connected keep talking; only new strangers are shut out.",
            ),
        )
        Spacer(Modifier.height(12.dp))
        HowCard(
            icon = Icons.Default.Notifications, accent = GreenColor,
            title = CalvenixLocaleManager.zString("hzw_c4_t", "Only your people reach you"),
            body = CalvenixLocaleManager.zString(
                "hzw_c4_b",
                "There's no directory and no number to leak \u2014 so there's no spam. The only people who can message you are the ones you handed an invite to. Every notification means something.",
            ),
        )
        Spacer(Modifier.height(12.dp))
        HowCard(
            icon = Icons.Default.Shield, accent = AmberColor,
            title = CalvenixLocaleManager.zString("hzw_c5_t", "Built for the worst day"),
            body = CalvenixLocaleManager.zString(
                "hzw_c5_b",
                "Different PINs open different accounts, with no limit \u2014 so no one can tell how many you have. And a separate panic password can wipe your data the moment it's used to log in.",
            ),
        )
        Spacer(Modifier.height(12.dp))
        // The sixth card reuses CyanColor, the same accent as the first card. Each of the other
        // cards uses its own accent.
        HowCard(
            icon = Icons.Default.AutoAwesome, accent = CyanColor,
            title = CalvenixLocaleManager.zString("hzw_c6_t", "Clean & private by default"),
            body = CalvenixLocaleManager.zString(
                "hzw_c6_b",
                "Hidden metadata \u2014 photo GPS, document authors \u2014 is stripped before anything is sent. Voice and video calls are end-to-end encrypted. No ads, no tracking, no analytics.",
            ),
        )

        // ── "Read more" CTA — gradient pill ──
        Spacer(Modifier.height(24.dp))
        // The modifier order matters here. clip comes before background, so the gradient gets the
        // rounded corners. clickable comes after clip, so the tap ripple is clipped to the same
        // shape. padding comes last, so the padded area is also tappable.
        Box(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(listOf(CyanColor, VioletColor)))
                .clickable {
                    // startActivity throws ActivityNotFoundException when no app can handle
                    // ACTION_VIEW for this Uri. runCatching swallows that or any other failure, so
                    // the tap then does nothing and shows nothing.
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets the launch succeed even when ctx is not an
                        // Activity context. The moreUrl captured here is the value from the latest
                        // composition. For example, lang "gr" picks the gr/ path, while any other
                        // value, such as "de", falls through to us/.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(moreUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label and the icon sit in a Row inside a centered Box, so the pair stays
            // centered as a unit whatever the length of the translated text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    CalvenixLocaleManager.zString("hzw_more", "Read more at messenger.example"),
                    fontSize = 14.sp, color = Color(0xFF05101F), fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                // The trailing icon uses the same dark color as the label, so it contrasts with
                // the gradient. The null content description leaves the label alone to describe
                // the button.
                Icon(Icons.Default.OpenInNew, null, Modifier.size(16.dp), Color(0xFF05101F))
            }
        }
        // The note below the button gets only a small 8dp gap, so it reads as a caption for the
        // button rather than as a separate section.
        Spacer(Modifier.height(8.dp))
        // Note: the full details live on the landing page.
        Text(
            CalvenixLocaleManager.zString("hzw_more_note", "Full details, FAQ and the advanced modes."),
            fontSize = 12.sp, color = DarkMuted, lineHeight = 16.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        )

        // The bottom spacer leaves room after the last line of text, so that text is not flush
        // with the screen edge when scrolled to the end.
        Spacer(Modifier.height(28.dp))
    }
}

/** Single how-it-works card — icon in an accent square, semibold title, muted body. */
@Composable
private fun HowCard(icon: ImageVector, accent: Color, title: String, body: String) {
    // clip and border both use the same 16dp RoundedCornerShape, so the background and its outline
    // share one corner radius. Alignment.Top keeps the icon square level with the title when the
    // body wraps onto several lines.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DarkGlass)
            .border(1.dp, DarkLine, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon square is tinted with the accent color at 12% alpha, while the icon itself uses
        // the full accent. This gives each card a soft colored badge without a second color
        // parameter.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 20dp inside a 38dp box, and contentAlignment centers it, which leaves
            // 9dp of margin on each side.
            Icon(icon, null, Modifier.size(20.dp), accent)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column whatever width remains after the 38dp badge and the
        // 14dp spacer. This makes long titles and bodies wrap instead of pushing the row wider
        // than the card.
        Column(Modifier.weight(1f)) {
            Text(
                title, fontSize = 15.sp, color = Color.White,
                fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
            )
            // A 5dp gap separates the semibold title from the smaller, muted body text beneath it.
            Spacer(Modifier.height(5.dp))
            Text(
                body, fontSize = 13.sp, color = DarkMuted, lineHeight = 19.sp,
            )
        }
    }
}
