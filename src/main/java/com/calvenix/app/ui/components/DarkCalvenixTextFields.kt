/*
 * Draws a form input made of an optional label, a bordered Material3 TextField and optional helper
 * text stacked in a full-width column. The border color comes from the validation state first and
 * the focus second. The outer halo and the helper-text color come from the state alone. Focus is
 * tracked in local state that the field's focus callback updates and also forwards to the caller.
 * Every IME action goes to the single onImeAction callback, and a missing keyboardType falls back
 * according to noVoice.
 */
package com.calvenix.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.calvenix.app.ui.theme.darkGreen
import com.calvenix.app.ui.theme.darkInk
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed
import com.calvenix.app.ui.theme.calvenixTypography

/**
 * Has no text state of its own: the caller owns value and must feed each onValueChange result back
 * in. maxLines follows singleLine unless passed, so singleLine = false with no maxLines gives
 * unlimited growth. minLines defaults to 1. The when blocks over state list NORMAL, SUCCESS and
 * ERROR with no else branch, so TextFieldState has exactly those three entries.
 */
@Composable
fun DarkCalvenixTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "",
    helperText: String? = null,
    isPassword: Boolean = false,
    noVoice: Boolean = true, // Se keyboardType è null, usa la tastiera Password per evitare l'input vocale
    keyboardType: KeyboardType? = null,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    state: TextFieldState = TextFieldState.NORMAL
) {
    // Colori
    val inputBg = Color(0x08FFFFFF) // sfondo campo di inserimento
    val textColor = darkInk       // testo, etichetta e cursore
    val mutedColor = darkMuted

    // Stato interno per il Focus
    var isFocused by remember { mutableStateOf(false) }

    // Logica colore bordo:
    // Se errore -> Rosso, Se successo -> Verde, Se Focus -> Verde, Altrimenti -> Linea sottile
    val borderColor = when {
        // Validation state is checked before focus, so a focused field in ERROR stays red. Traced:
        // NORMAL and focused gives darkGreen, NORMAL and unfocused gives darkLine, SUCCESS gives
        // darkGreen either way.
        state == TextFieldState.ERROR -> darkRed
        state == TextFieldState.SUCCESS -> darkGreen
        isFocused -> darkGreen
        else -> darkLine
    }

    // Logica colore Offset/Ombra:
    val offsetShadowColor = when (state) {
        TextFieldState.NORMAL -> Color.Transparent // Nessuna ombra
        TextFieldState.SUCCESS -> darkGreen.copy(alpha = 0.12f) // Ombra verde 12%
        TextFieldState.ERROR -> darkRed.copy(alpha = 0.12f) // Ombra rossa 12%
    }

    // fillMaxWidth is chained after the caller's modifier, so the column always takes full width
    // even when the caller sets a width.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ETICHETTA (Label)
        if (label != null) {
            // The check is only for null, so an empty label still renders a Text with its 8dp
            // bottom padding.
            Text(
                text = label,
                style = calvenixTypography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = textColor,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        // CORPO DEL CAMPO CON ALONE COLORATO
        // Il Box disegna due bordi: un alone largo (3dp) e sopra il bordo vero (1.5dp).
        // Se lo stato è NORMALE, l'alone ha spessore 0 ed è trasparente.
        // Se lo stato è SUCCESS/ERROR, appare l'alone colorato.

        Box(
            modifier = Modifier
                .fillMaxWidth()
                // Alone gestito tramite un bordo aggiuntivo
                .border(
                    if (state == TextFieldState.NORMAL) 0.dp else 3.dp,
                    offsetShadowColor,
                    RoundedCornerShape(14.dp)
                )
                .border(1.5.dp, borderColor, RoundedCornerShape(14.dp)), // Bordo pulito sopra
            contentAlignment = Alignment.TopStart
        ) {
            // The password transformation only changes what is drawn; onValueChange still receives
            // the real characters.
            val visualTransformation =
                if (isPassword) PasswordVisualTransformation() else VisualTransformation.None
            // Con noVoice si usa KeyboardType.Password per evitare l'input vocale proattivo.
            val effectiveKeyboardType = keyboardType
                ?: if (noVoice) KeyboardType.Password else KeyboardType.Text

            // The indicator colors are all transparent, so the only visible outline is the one
            // drawn by the Box borders around the field. The shape matches the 14dp corners of
            // those borders so the container fill lines up with them.
            TextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = singleLine,
                minLines = minLines,
                maxLines = maxLines,
                visualTransformation = visualTransformation,
                leadingIcon = leadingIcon,
                trailingIcon = trailingIcon,
                placeholder = {
                    Text(
                        text = placeholder,
                        style = calvenixTypography.bodyMedium,
                        color = Color(0xFF5E6A86)
                    )
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = effectiveKeyboardType,
                    imeAction = imeAction
                ),
                keyboardActions = KeyboardActions(
                    onGo = { onImeAction?.invoke() },
                    onSearch = { onImeAction?.invoke() },
                    onSend = { onImeAction?.invoke() },
                    onNext = { onImeAction?.invoke() },
                    onDone = { onImeAction?.invoke() }
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged {
                        // Writing isFocused triggers recomposition, which recomputes borderColor.
                        // The caller is notified after the local state is updated.
                        isFocused = it.isFocused
                        onFocusChanged?.invoke(it.isFocused)
                    },
                shape = RoundedCornerShape(14.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = textColor,
                    unfocusedTextColor = textColor,
                    focusedContainerColor = inputBg,
                    unfocusedContainerColor = inputBg,
                    disabledContainerColor = inputBg,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    cursorColor = textColor
                )
            )
        }

        // HELPER TEXT (Messaggio di aiuto/errore)
        if (helperText != null) {
            // Unlike the border, the helper color ignores focus: a NORMAL field keeps muted helper
            // text while focused even though its border turns green.
            val helperColor = when (state) {
                TextFieldState.NORMAL -> mutedColor
                TextFieldState.SUCCESS -> darkGreen
                TextFieldState.ERROR -> darkRed
            }

            // Shown only when helperText is non-null, so callers clear the message by passing
            // null. An empty string still takes up the 8dp top padding.
            Text(
                text = helperText,
                style = calvenixTypography.bodySmall,
                color = helperColor,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
