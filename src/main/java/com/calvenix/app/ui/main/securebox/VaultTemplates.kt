/*
 * Defines the fixed record templates, each an ordered list of field definitions that carry a field
 * key, an English fallback label, a translation key, an entry kind and a keyboard. Lookup by
 * string key goes through ALL, and NOTE is returned whenever no template matches.
 */
package com.calvenix.app.ui.main.securebox

/**
 * The fixed record templates. Extend by adding a [VaultTemplate] and registering it in [ALL].
 */
object VaultTemplates {

    /**
     * The note template has a single multiline field, and byKey returns it for null or unmatched
     * keys, so byKey(null) and byKey("foo") both give NOTE.
     */
    val NOTE = VaultTemplate("note", "Note", "[SB_TPL_NOTE]", "note", listOf(
        VaultFieldDef("body", "Note", "[SB_F_BODY]", VaultFieldKind.MULTILINE)
    ))

    /**
     * Only url asks for the URL keyboard, while password is SECRET with the default TEXT keyboard.
     */
    val SITE = VaultTemplate("site", "Site login", "[SB_TPL_SITE]", "site", listOf(
        VaultFieldDef("url", "URL", "[SB_F_URL]", VaultFieldKind.LINE, VaultKeyboard.URL),
        VaultFieldDef("login", "Login / email / username", "[SB_F_LOGIN]"),
        VaultFieldDef("password", "Password", "[SB_F_PASSWORD]", VaultFieldKind.SECRET),
        VaultFieldDef("description", "Description", "[SB_F_DESCRIPTION]", VaultFieldKind.MULTILINE)
    ))

    /**
     * Here full_name uses [SB_F_CARD_NAME], whereas IBAN and ID label the same field key with
     * [SB_F_NAME].
     */
    val CARD = VaultTemplate("card", "Credit card", "[SB_TPL_CARD]", "card", listOf(
        VaultFieldDef("full_name", "Full name (as on card)", "[SB_F_CARD_NAME]"),
        VaultFieldDef("number", "Card number", "[SB_F_CARD_NUMBER]", VaultFieldKind.LINE, VaultKeyboard.NUMBER),
        VaultFieldDef("expiry", "Expiry date", "[SB_F_EXPIRY]"),
        VaultFieldDef("cvc", "CVC", "[SB_F_CVC]", VaultFieldKind.SECRET, VaultKeyboard.NUMBER),
        VaultFieldDef("pin", "PIN", "[SB_F_PIN]", VaultFieldKind.SECRET, VaultKeyboard.NUMBER),
        VaultFieldDef("description", "Description", "[SB_F_DESCRIPTION]", VaultFieldKind.MULTILINE)
    ))

    val IBAN = VaultTemplate("iban", "IBAN", "[SB_TPL_IBAN]", "iban", listOf(
        VaultFieldDef("full_name", "Full name", "[SB_F_NAME]"),
        VaultFieldDef("iban", "IBAN number", "[SB_F_IBAN]"),
        VaultFieldDef("currency", "Currency", "[SB_F_CURRENCY]"),
        VaultFieldDef("description", "Description", "[SB_F_DESCRIPTION]", VaultFieldKind.MULTILINE)
    ))

    /**
     * The expiry and dob fields are plain LINE text fields, so no date format is enforced by the
     * template.
     */
    val ID = VaultTemplate("id", "Passport / ID / Driver", "[SB_TPL_ID]", "id", listOf(
        VaultFieldDef("full_name", "Full name", "[SB_F_NAME]"),
        VaultFieldDef("number", "Number", "[SB_F_NUMBER]"),
        VaultFieldDef("expiry", "Expiry date", "[SB_F_EXPIRY]"),
        VaultFieldDef("dob", "Date of birth", "[SB_F_DOB]"),
        VaultFieldDef("doc_type", "Type (ID, Passport, Driver…)", "[SB_F_DOC_TYPE]"),
        VaultFieldDef("description", "Description", "[SB_F_DESCRIPTION]", VaultFieldKind.MULTILINE)
    ))

    /**
     * Four of the six fields are SECRET: the password and all three phrase fields.
     */
    val CRYPTO = VaultTemplate("crypto", "Crypto wallet", "[SB_TPL_CRYPTO]", "crypto", listOf(
        VaultFieldDef("wallet", "Wallet", "[SB_F_WALLET]"),
        VaultFieldDef("password", "Password", "[SB_F_PASSWORD]", VaultFieldKind.SECRET),
        VaultFieldDef("phrase1", "Crypto phrase 1", "[SB_F_PHRASE1]", VaultFieldKind.SECRET),
        VaultFieldDef("phrase2", "Crypto phrase 2", "[SB_F_PHRASE2]", VaultFieldKind.SECRET),
        VaultFieldDef("phrase3", "Crypto phrase 3", "[SB_F_PHRASE3]", VaultFieldKind.SECRET),
        VaultFieldDef("description", "Description", "[SB_F_DESCRIPTION]", VaultFieldKind.MULTILINE)
    ))

    /**
     * ALL must stay below the template properties because object properties initialize top to
     * bottom, so placed earlier it would hold nulls. Since find returns the first match, list
     * order decides which template a duplicated key resolves to.
     */
    val ALL: List<VaultTemplate> = listOf(NOTE, SITE, CARD, IBAN, ID, CRYPTO)

    /** The template with the given key; unknown or null keys fall back to [NOTE]. */
    fun byKey(key: String?): VaultTemplate = ALL.find { it.key == key } ?: NOTE
}
