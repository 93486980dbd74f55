/*
 * Steps of the accept-invite flow; each ordinal is used as a tab index.
 */
package com.calvenix.app.ui.main

enum class AcceptInviteStep {
    OPTIONS, SCANNER, INPUT
}
