/*
 * Defines composable lambdas stored in top-level vals: three short white text labels and the body
 * of a collapsible panel. The panel body must be run with an AnimatedVisibilityScope receiver. It
 * shows a row of two equal boxes joined by a "+" and then four paragraphs separated by 11dp
 * spacers. Every visible string comes from CalvenixLocaleManager.zString, which is called again
 * each time a lambda runs, and the lambdas share no state.
 */
package com.calvenix.app.ui.signing

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkInk
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.calvenixTypography

/**
 * Each label lambda draws an escaped character sequence followed by a visible code (US, GR or RU),
 * always in white no matter which theme colours apply.
 */
internal val usFlagLabel: @Composable () -> Unit = {
    Text("\uD83C\uDDFA\uD83C\uDDF8 US", color = Color.White)
}

internal val grFlagLabel: @Composable () -> Unit = {
    Text("\uD83C\uDDEC\uD83C\uDDF7 GR", color = Color.White)
}

internal val ruFlagLabel: @Composable () -> Unit = {
    Text("\uD83C\uDDF7\uD83C\uDDFA RU", color = Color.White)
}

/**
 * Because AnimatedVisibilityScope is the receiver type, this lambda can only be invoked from a
 * caller that supplies that scope.
 */
internal val splitPhraseContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The two boxes and the "+" share this row and are centred vertically.
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both boxes use weight(1f), so they split equally whatever width the "+" and its 8dp
            // horizontal padding leave over. Because background and border come before padding in
            // the chain, the 9dp padding sits inside the outline.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(Color(0x1236E6E0), RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0x4D36E6E0), RoundedCornerShape(10.dp))
                    .padding(9.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = CalvenixLocaleManager.zString("[CP_SPLIT_DEV_T]", "On your device"),
                    style = calvenixTypography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    color = darkInk
                )
                Text(
                    text = CalvenixLocaleManager.zString("[CP_SPLIT_DEV]", "half the key"),
                    style = calvenixTypography.bodySmall,
                    color = darkMuted
                )
            }
            Text(
                text = "+",
                color = darkMuted,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
            // This box mirrors the device box in size and layout but uses a different tint.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(Color(0x128B6BFF), RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0x4D8B6BFF), RoundedCornerShape(10.dp))
                    .padding(9.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = CalvenixLocaleManager.zString("[CP_SPLIT_SRV_T]", "On the server"),
                    style = calvenixTypography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    color = darkInk
                )
                Text(
                    text = CalvenixLocaleManager.zString("[CP_SPLIT_SRV]", "other half"),
                    style = calvenixTypography.bodySmall,
                    color = darkMuted
                )
            }
        }

        // The same 11dp gap separates the split row and each of the following paragraphs.
        Spacer(modifier = Modifier.height(11.dp))

        // The sentence is fetched as three separately keyed pieces so that only the middle piece
        // can be styled. A translation must therefore fit this fixed before, highlight, after
        // order.
        val cp11a = CalvenixLocaleManager.zString("[CP_WHY_1_1]", "Your phrase is turned into a fixed 256-character ")
        val cp11b = CalvenixLocaleManager.zString("[CP_WHY_1_2]", "HASH")
        val cp11c = CalvenixLocaleManager.zString(
            "[CP_WHY_1_3]",
            " — the same phrase always produces the same hash. That hash is split in two: one half stays on your device, the other is kept on the server."
        )
        val annotated1 = buildAnnotatedString {
            append(cp11a)
            // The span's colour overrides the Text's darkMuted colour only for the middle piece.
            // The other two pieces keep darkMuted.
            withStyle(SpanStyle(color = darkCyan, fontWeight = FontWeight.SemiBold)) {
                append(cp11b)
            }
            append(cp11c)
        }
        Text(
            text = annotated1,
            style = calvenixTypography.bodySmall,
            color = darkMuted
        )

        Spacer(modifier = Modifier.height(11.dp))

        // This uses the same three-piece split as the first paragraph, but here the middle piece
        // is highlighted with darkInk instead of darkCyan.
        val cp21a = CalvenixLocaleManager.zString("[CP_WHY_2_1]", "When you sign in, the two halves are joined back into a single ")
        val cp21b = CalvenixLocaleManager.zString("[CP_WHY_2_2]", "crypto key")
        val cp21c = CalvenixLocaleManager.zString(
            "[CP_WHY_2_3]",
            ". That key encrypts your sensitive data and your SecureBOX. It's the same idea crypto wallets use for their recovery phrase."
        )
        val annotated2 = buildAnnotatedString {
            append(cp21a)
            withStyle(SpanStyle(color = darkInk, fontWeight = FontWeight.SemiBold)) {
                append(cp21b)
            }
            append(cp21c)
        }
        Text(
            text = annotated2,
            style = calvenixTypography.bodySmall,
            color = darkMuted
        )

        Spacer(modifier = Modifier.height(11.dp))

        // The whole paragraph comes from a single key and has no styled span, so it renders
        // entirely in darkMuted.
        Text(
            text = CalvenixLocaleManager.zString(
                "[CP_WHY_3]",
                "So if your phone is lost or seized, the key isn't whole on it. And on its own the server can't read your data either, because its half is useless without yours."
            ),
            style = calvenixTypography.bodySmall,
            color = darkMuted
        )

        Spacer(modifier = Modifier.height(11.dp))

        // Here the fetched text has only two pieces, and the leading piece is the one that gets
        // styled.
        val cp4a = CalvenixLocaleManager.zString("[CP_WHY_4_1]", "Note: ")
        val cp4b = CalvenixLocaleManager.zString(
            "[CP_WHY_4_2]",
            "to sign in from another device you'll need this exact phrase. Once encryption starts, the phrase can't be changed — for the safety of your own data."
        )
        // The styled span comes first, so the bold "Note: " prefix is followed by the plain
        // remainder in darkMuted.
        val annotated4 = buildAnnotatedString {
            withStyle(SpanStyle(color = darkInk, fontWeight = FontWeight.SemiBold)) {
                append(cp4a)
            }
            append(cp4b)
        }
        Text(
            text = annotated4,
            style = calvenixTypography.bodySmall,
            color = darkMuted
        )
    }
}
