/*
 * Shows the centred landing screen of the signing flow over the aura background: the logo, a title
 * and a subtitle, then a Log in button that calls onStart and a text link that calls onRegister.
 * The screen keeps no state and does no work itself, so both actions are plain callbacks for the
 * caller to handle.
 */
package com.calvenix.app.ui.signing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import com.calvenix.app.ui.components.AuraBackground
import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.theme.CalvenixTypography
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkMuted

/** First screen of the signing flow: log in with an existing account or create one. */
@Composable
fun WelcomeScreen(onStart: () -> Unit, onRegister: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AuraBackground()
        // Unlike the other signing screens, this column does not scroll; its content is centred
        // vertically within the full height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, end = 24.dp, top = 30.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            SigningLogo()
            Spacer(modifier = Modifier.height(28.dp))
            Text(
                text = zString("[WEL_TITLE]", "Private messaging"),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = CalvenixTypography.headlineLarge.fontFamily,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = zString("[WEL_SUB]", "End-to-end encrypted chats and calls. No email, no phone number."),
                color = DarkMuted,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(36.dp))
            // Log in uses the shared gradient button, always enabled, with onStart passed through
            // unchanged as its click handler.
            SigningButton(text = zString("[LOG_BTN]", "Log in"), enabled = true, onClick = onStart)
            // Account creation is a plain text link that fills the full width, so the whole row is
            // the tap target.
            Text(
                text = zString("[WEL_CREATE]", "Create an account"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp)
                    .clickable { onRegister() },
                color = DarkCyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
