/*
 * Holds ready-made Compose content lambdas as properties of a singleton object, so each lambda
 * instance is created once and reused by every caller. The lambdas draw back-arrow icons, two
 * plain button labels and three icon-plus-text button rows. Each visible text comes from
 * CalvenixLocaleManager.zString, called with an ACCEPT_INVITE_ key and a literal string. The
 * object keeps no mutable state, so the order of use does not matter.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager

object ComposableSingletonsAcceptInviteSheetKt {
  /**
   * The same drawing as backIcon2 and backIcon3, but each is a separate property and object, so
   * each call site can take its own one.
   */
  internal val backIcon: @Composable () -> Unit = {
      Icon(
          Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
          tint = Color.White
      )
  }

  internal val backIcon2: @Composable () -> Unit = {
      Icon(
          Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
          tint = Color.White
      )
  }

  /**
   * The RowScope receiver fits a Row-based content slot, such as a Material3 Button's. Its dark
   * colour 0xFF05101F is also used by activateButtonContent.
   */
  internal val grantButtonLabel: @Composable RowScope.() -> Unit = {
      Text(
          CalvenixLocaleManager.zString("ACCEPT_INVITE_SCANNER_GRANT", "Allow camera"),
          color = Color(0xFF05101F),
          fontWeight = FontWeight.Bold
      )
  }

  /**
   * Alpha 0.85 dims the white, and 13sp SemiBold keeps this label smaller than grantButtonLabel.
   */
  internal val manualButtonLabel: @Composable RowScope.() -> Unit = {
      Text(
          CalvenixLocaleManager.zString("ACCEPT_INVITE_SCANNER_MANUAL", "Enter code instead"),
          color = Color.White.copy(alpha = 0.85F),
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold
      )
  }

  internal val backIcon3: @Composable () -> Unit = {
      Icon(
          Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
          tint = Color.White
      )
  }

  internal val pasteButtonContent: @Composable RowScope.() -> Unit = {
      Row(
          verticalAlignment = Alignment.CenterVertically
      ) {
          // No contentDescription, because the Text beside the icon already names the action.
          Icon(
              Icons.Default.ContentPaste,
              contentDescription = null,
              modifier = Modifier.size(15.dp),
              tint = Color.White
          )
          // A fixed 6dp gap, also used by the clear and activate rows.
          Spacer(Modifier.width(6.dp))
          Text(
              CalvenixLocaleManager.zString(
                  "ACCEPT_INVITE_BTN_PASTE",
                  "Paste"
              ), color = Color.White, fontSize = 13.sp
          )
      }
  }

  /**
   * Same layout as pasteButtonContent, with only the icon and text key changed.
   */
  internal val clearButtonContent: @Composable RowScope.() -> Unit = {
      Row(
          verticalAlignment = Alignment.CenterVertically
      ) {
          Icon(
              Icons.Default.Close,
              contentDescription = null,
              modifier = Modifier.size(15.dp),
              tint = Color.White
          )
          Spacer(Modifier.width(6.dp))
          Text(
              CalvenixLocaleManager.zString(
                  "ACCEPT_INVITE_BTN_CLEAR",
                  "Clear"
              ), color = Color.White, fontSize = 13.sp
          )
      }
  }

  /**
   * The 16dp icon and 15sp bold text make this row larger than the paste and clear rows, which use
   * 15dp and 13sp.
   */
  internal val activateButtonContent: @Composable RowScope.() -> Unit = {
      Row(
          verticalAlignment = Alignment.CenterVertically
      ) {
          Icon(
              Icons.Default.Check,
              contentDescription = null,
              modifier = Modifier.size(16.dp),
              tint = Color(0xFF05101F)
          )
          Spacer(Modifier.width(6.dp))
          Text(
              CalvenixLocaleManager.zString(
                  "ACCEPT_INVITE_BTN_ACTIVATE",
                  "Activate invite"
              ), color = Color(0xFF05101F), fontSize = 15.sp, fontWeight = FontWeight.Bold
          )
      }
  }

  /**
   * Draws nothing; it fits a slot that needs a composable but should stay empty.
   */
  internal val emptyLambda: @Composable () -> Unit = { }
}
