/*
 * Renders a settings screen where the user picks a default sound for four events (incoming
 * message, send, voice call, video call) and previews it. Each choice is read from and written to
 * shared preferences under a key suffixed with the active profile id. The incoming choice is also
 * pushed to CalvenixSoundPlayer.setIncomingChannelSound, once on entry and again on each change.
 * SoundsScreen owns the four selections and one MediaPlayer holder, while SoundCategory draws a
 * row and reports picks and play taps back through callbacks. preview resolves a sound name to a
 * raw resource and plays it, releasing the previous player first.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.SessionManager
import com.calvenix.app.service.CalvenixSoundPlayer
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkInk
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.DarkBg
import com.calvenix.crypto.SecureStorageManager

/**
 * Catalog of selectable sounds. The first value of each entry is the string stored in preferences
 * and the raw resource name preview looks up; the second is the menu label. This order is the menu
 * order after the leading "No sound" entry.
 */
val CALVENIX_SOUNDS = listOf(
    CalvenixSound("snd_02newmessage", "New Message"),
    CalvenixSound("snd_04newmessage2", "New Message 2"),
    CalvenixSound("snd_05msgreceive", "Message Receive"),
    CalvenixSound("snd_31sendmessage", "Send Message"),
    CalvenixSound("snd_32sendmessage", "Send Message 2"),
    CalvenixSound("snd_03phoneringtone1", "Phone Ringtone"),
    CalvenixSound("snd_04ringtone4", "Ringtone 4"),
    CalvenixSound("snd_05telephonerotary", "Telephone Rotary"),
    CalvenixSound("snd_06office_ring", "Office Ring"),
    CalvenixSound("snd_09softbell", "Soft Bell"),
    CalvenixSound("snd_06taskcomplete", "Task Complete"),
    CalvenixSound("snd_10gamesuccesseffect", "Game Success"),
    CalvenixSound("snd_01china1", "China"),
    CalvenixSound("snd_01countdown", "Countdown"),
    CalvenixSound("snd_02musicpiano", "Music Piano"),
    CalvenixSound("snd_07asian", "Asian"),
    CalvenixSound("snd_07dream", "Dream"),
    CalvenixSound("snd_08subwaytrain", "Subway Train"),
    CalvenixSound("snd_20irishpennywhistlemusicalloop", "Irish Whistle"),
    CalvenixSound("snd_03blabla", "BlaBla"),
    CalvenixSound("snd_11dogbarking", "Dog Barking"),
    CalvenixSound("snd_12dogbark", "Dog Bark"),
    CalvenixSound("snd_13donkey1", "Donkey"),
    CalvenixSound("snd_14horse1", "Horse 1"),
    CalvenixSound("snd_15horse2", "Horse 2")
)

@Composable
fun SoundsScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    // With no active account the id falls back to -1, so selections land under keys such as
    // "sound_send_-1", shared by every signed-out visit.
    val pid = SessionManager.activeAccount?.profileid ?: -1
    val prefs = remember { SecureStorageManager(context).getSharedPreferences() }

    // Each remembered value is read once when the screen enters composition, and a later change of
    // active account while the screen stays shown does not reload it. Defaults apply when the key
    // is absent, e.g. a fresh profile 7 shows "Message Receive" for incoming.
    var incoming by remember { mutableStateOf(load(prefs, pid, "sound_incoming", "snd_05msgreceive")) }
    var send by remember { mutableStateOf(load(prefs, pid, "sound_send", "snd_31sendmessage")) }
    var voice by remember { mutableStateOf(load(prefs, pid, "sound_voice", "snd_03phoneringtone1")) }
    var video by remember { mutableStateOf(load(prefs, pid, "sound_video", "snd_04ringtone4")) }

    // A single holder is shared by every category's preview calls and the disposable effect, so
    // starting a preview in one category replaces one running from another.
    val player = remember { mutableStateOf<android.media.MediaPlayer?>(null) }

    // Keep the OS channel in sync and tear down any preview on leave
    LaunchedEffect(Unit) { CalvenixSoundPlayer.setIncomingChannelSound(context, incoming) }
    DisposableEffect(Unit) { SoundPlayerDisposable(player) }

    Box(Modifier.fillMaxSize().background(DarkBg)) {
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 28.dp)
    ) {
        // header (back + title)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onBackClick)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back chevron: points at 62%, 38% and 62% of the width form a left-pointing open
                // stroke, placed relative to the 18 dp canvas so it scales with size.
                Canvas(Modifier.size(18.dp)) {
                    val p = Path().apply {
                        moveTo(size.width * 0.62f, size.height * 0.25f)
                        lineTo(size.width * 0.38f, size.height * 0.5f)
                        lineTo(size.width * 0.62f, size.height * 0.75f)
                    }
                    drawPath(p, darkInk, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
                Spacer(Modifier.width(6.dp))
                Text(CalvenixLocaleManager.zString("[SND_TITLE]", "Sounds"), color = darkInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(CalvenixLocaleManager.zString("[SND_INTRO]", "Manage the notification sounds used by default. You can also set a different sound per contact (Contact → Settings → Sound)."),
                modifier = Modifier.padding(top = 4.dp, bottom = 20.dp), color = darkMuted, fontSize = 13.sp, lineHeight = 19.sp)

            // Rebuilt on each recomposition so the localized "No sound" label follows the current
            // locale. "none" is a sentinel that preview treats as stop, not as a resource name.
            val options = listOf(CalvenixSound("none", CalvenixLocaleManager.zString("[SND_NONE]", "No sound"))) + CALVENIX_SOUNDS

            // Selecting persists and previews at once. Only this category also updates the
            // incoming channel sound; the other three are only stored.
            SoundCategory(
                title = CalvenixLocaleManager.zString("[SND_INCOMING]", "Incoming message"),
                desc = CalvenixLocaleManager.zString("[SND_INCOMING_D]", "When a chat message arrives and you're not active"),
                options = options, selected = incoming,
                onSelect = { incoming = it; persist(prefs, pid, "sound_incoming", it); CalvenixSoundPlayer.setIncomingChannelSound(context, it); preview(player, context, it) },
                onPlay = { preview(player, context, incoming) }
            )
            SoundCategory(
                title = CalvenixLocaleManager.zString("[SND_SEND]", "Message send"),
                desc = CalvenixLocaleManager.zString("[SND_SEND_D]", "When you tap the send button"),
                options = options, selected = send,
                onSelect = { send = it; persist(prefs, pid, "sound_send", it); preview(player, context, it) },
                onPlay = { preview(player, context, send) }
            )
            SoundCategory(
                title = CalvenixLocaleManager.zString("[SND_VOICE]", "Voice ringtone"),
                desc = CalvenixLocaleManager.zString("[SND_VOICE_D]", "When you receive a voice call"),
                options = options, selected = voice,
                onSelect = { voice = it; persist(prefs, pid, "sound_voice", it); preview(player, context, it) },
                onPlay = { preview(player, context, voice) }
            )
            SoundCategory(
                title = CalvenixLocaleManager.zString("[SND_VIDEO]", "Video ringtone"),
                desc = CalvenixLocaleManager.zString("[SND_VIDEO_D]", "When you receive a video call"),
                options = options, selected = video,
                onSelect = { video = it; persist(prefs, pid, "sound_video", it); preview(player, context, it) },
                onPlay = { preview(player, context, video) }
            )

            Spacer(Modifier.height(10.dp))
            // Low-alpha cyan tint (0x11 fill alpha, 0x33 border alpha) sets the per-contact note
            // apart from the category rows.
            Row(
                Modifier.fillMaxWidth()
                    .background(Color(0x1136E6E0), RoundedCornerShape(14.dp))
                    .border(1.dp, Color(0x3336E6E0), RoundedCornerShape(14.dp))
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text("ℹ", color = darkCyan, fontSize = 15.sp)
                Text(CalvenixLocaleManager.zString("[SND_NOTE]", "You can set a different sound for each contact: Contact → Settings → Sound."),
                    color = Color(0xFFBFE9E4), fontSize = 12.5.sp, lineHeight = 18.sp)
            }
        }
    }
    }
}

/**
 * The key is the base key joined to the profile id, e.g. "sound_voice" and 42 give
 * "sound_voice_42". The elvis restores the default if the stored value is null.
 */
private fun load(prefs: android.content.SharedPreferences, pid: Int, key: String, def: String): String =
    prefs.getString("${key}_$pid", def) ?: def

private fun persist(prefs: android.content.SharedPreferences, pid: Int, key: String, value: String) {
    // apply() writes asynchronously without blocking the UI thread; the caller has already updated
    // the in-memory state, so the screen does not wait on disk.
    prefs.edit().putString("${key}_$pid", value).apply()
}

/**
 * Holds no state except its menu flag. It shows the title, the current label, a dropdown and a
 * play button, sends picks to onSelect and play taps to onPlay, and leaves storage and playback to
 * the caller.
 */
@Composable
private fun SoundCategory(
    title: String,
    desc: String,
    options: List<CalvenixSound>,
    selected: String,
    onSelect: (String) -> Unit,
    onPlay: () -> Unit
) {
    // The open flag is local to each category, so a tap opens only that row's dropdown.
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
        Text(title, color = darkInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                Row(
                    Modifier.fillMaxWidth().height(50.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .border(1.dp, darkLine, RoundedCornerShape(13.dp))
                        .clickable { expanded = true }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the label of the matching option. A stored value absent from options,
                    // such as a name no longer in the catalog, is shown as the raw string.
                    Text(options.find { it.res == selected }?.label ?: selected,
                        color = darkInk, fontSize = 14.5.sp, modifier = Modifier.weight(1f))
                    Canvas(Modifier.size(16.dp)) {
                        val p = Path().apply {
                            moveTo(size.width * 0.28f, size.height * 0.4f)
                            lineTo(size.width * 0.5f, size.height * 0.62f)
                            lineTo(size.width * 0.72f, size.height * 0.4f)
                        }
                        drawPath(p, darkMuted, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
                // Height is capped at 360 dp so the 26-entry list (25 sounds plus "No sound")
                // scrolls instead of filling the screen.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false },
                    modifier = Modifier.background(Color(0xF2141C2E)).heightIn(max = 360.dp)) {
                    // The current choice is drawn cyan and semibold. Tapping any item, including
                    // the current one, closes the menu and calls onSelect, which here replays its
                    // preview.
                    options.forEach { o ->
                        DropdownMenuItem(
                            text = { Text(o.label, color = if (o.res == selected) darkCyan else darkInk, fontSize = 14.sp, fontWeight = if (o.res == selected) FontWeight.SemiBold else FontWeight.Normal) },
                            onClick = { expanded = false; onSelect(o.res) }
                        )
                    }
                }
            }
            // play preview button
            Box(
                Modifier.size(50.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(darkCyan.copy(alpha = 0.12f))
                    .border(1.dp, darkCyan.copy(alpha = 0.35f), RoundedCornerShape(13.dp))
                    .clickable { onPlay() },
                contentAlignment = Alignment.Center
            ) {
                // Play icon: a closed triangle spanning 34% to 74% of the width, filled rather
                // than stroked.
                Canvas(Modifier.size(18.dp)) {
                    val p = Path().apply {
                        moveTo(size.width * 0.34f, size.height * 0.25f)
                        lineTo(size.width * 0.74f, size.height * 0.5f)
                        lineTo(size.width * 0.34f, size.height * 0.75f)
                        close()
                    }
                    drawPath(p, darkCyan)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(desc, color = darkMuted, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/**
 * Starts asynchronous playback of one named raw sound and keeps the player in playerState so the
 * next call can release it.
 */
private fun preview(playerState: androidx.compose.runtime.MutableState<android.media.MediaPlayer?>, context: android.content.Context, res: String) {
    // "none" stops and forgets the current preview without starting anything.
    if (res == "none") { playerState.value?.release(); playerState.value = null; return }

    // getIdentifier returns 0 when no raw resource has that name. The check returns before
    // touching playerState, so a running preview keeps playing.
    val id = context.resources.getIdentifier(res, "raw", context.packageName)
    if (id == 0) {
        android.widget.Toast.makeText(context, "sound not found: $res", android.widget.Toast.LENGTH_SHORT).show(); return
    }

    // always stop & replace any running preview first
    playerState.value?.release()
    // Releasing before building the new player keeps two previews from overlapping. Clearing here
    // also keeps a released player out of the holder if construction below throws.
    playerState.value = null

    try {
        val mp = android.media.MediaPlayer()
        mp.setAudioAttributes(
            android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // Play the raw resource through its asset file descriptor
        context.resources.openRawResourceFd(id).use { afd ->
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        }
        mp.setVolume(1f, 1f)
        // Start waits for the prepared callback because prepareAsync returns before the data is
        // ready.
        mp.setOnPreparedListener { it.start() }
        // Identity check: if a newer preview has already replaced this one, completion of the old
        // player must not null out the holder.
        mp.setOnCompletionListener { it.release(); if (playerState.value === it) playerState.value = null }
        // Returning true reports the error as handled, so the completion listener is not called.
        // The player stays in the holder until the next preview releases it.
        mp.setOnErrorListener { _, what, extra ->
            android.util.Log.e("CALVENIX_SND", "MediaPlayer error $what/$extra for $res"); true
        }
        mp.prepareAsync()
        // Stored before preparation finishes, so a quick second tap releases a player that may
        // still be preparing.
        playerState.value = mp
    } catch (e: Exception) {
        // Reached if creating or configuring the player throws. The holder stays null because
        // assignment happens only after prepareAsync.
        android.util.Log.e("CALVENIX_SND", "preview failed for $res", e)
        android.widget.Toast.makeText(context, "playback error", android.widget.Toast.LENGTH_SHORT).show()
    }
}
