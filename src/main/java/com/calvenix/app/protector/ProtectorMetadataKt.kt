/*
 * Treats an attachment as executable when the extension after its last dot is in a fixed
 * blocklist, or when its lowercased MIME type exactly equals one of several executable or
 * installer types.
 */
@file:JvmName("ProtectorMetadataKt")

package com.calvenix.app.protector

import java.util.Locale

private val BLOCKED_EXEC_EXT = setOf(
    "exe","msi","dll","so","bin","elf","apk","aab","app","ipa","dmg","pkg","deb","rpm",
    "bat","cmd","com","scr","sh","bash","zsh","ksh","csh","run",
    "ps1","psm1","vbs","vbe","wsf","wsh","js","jse",
    "jar","gadget","cpl","msc","hta","reg","lnk",
    "py","pyc","pyo","rb","pl","php","phtml","jsp","asp","aspx","cgi",
    "action","command","workflow","scpt","crx","xpi"
)

internal fun isExecutableAttachment(name: String?, mime: String?): Boolean {
    // A name with no dot gives an empty extension, so only the MIME check applies. For example,
    // "setup.EXE " becomes "exe" and is blocked.
    val ext = name?.substringAfterLast('.', "")?.trim()?.lowercase() ?: ""
    if (ext.isNotEmpty() && ext in BLOCKED_EXEC_EXT) return true
    val m = mime?.lowercase() ?: ""
    // The comparison is exact, so a MIME string with parameters appended does not match.
    return m == "application/x-msdownload" || m == "application/x-executable" ||
        m == "application/vnd.android.package-archive" || m == "application/x-sh" ||
        m == "application/x-bat" || m == "application/x-msdos-program" ||
        m == "application/x-elf" || m == "application/x-mach-binary" ||
        m == "application/vnd.microsoft.portable-executable"
}
