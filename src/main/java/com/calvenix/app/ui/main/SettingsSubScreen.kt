/*
 * Names each settings page the settings UI can switch between.
 */
package com.calvenix.app.ui.main

enum class SettingsSubScreen { MAIN, PROFILE, SECURITY, PERMISSIONS, DEVICES, PROTECTOR, INVITE_DEFAULTS, CHATS_MESSAGING, SOUNDS, PUSH_NOTIFICATIONS, ABOUT_APP, HOW_IT_WORKS, HELP_CONTACT, DEBUG }
