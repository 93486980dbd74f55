/*
 * Lists four tab choices: contacts, invites, securebox and settings.
 */
package com.calvenix.app.ui.components

enum class CalvenixTab {
    CONTACTS,
    INVITES,
    SECUREBOX,
    SETTINGS
}
