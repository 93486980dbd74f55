/*
 * Lists the three stages of the registration flow, in declared order.
 */
package com.calvenix.app.ui.signing.register

enum class RegisterStep { NICKNAME_PASSWORD, CRYPTO_PHRASE, ACCOUNT_PREVIEW }
