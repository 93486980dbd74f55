/*
 * Selectable notification sounds, each paired with its English display label.
 */
package com.calvenix.app.ui.main

internal enum class SoundOption(val enLabel: String) {
    DEFAULT("Default"), CRYSTAL("Crystal"), PULSE("Pulse"),
    CHIME("Chime"), WHISPER("Whisper"), ECHO("Echo"), SILENT("Silent")
}
