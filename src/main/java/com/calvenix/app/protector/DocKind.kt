package com.calvenix.app.protector

/**
 * What kind of document this is.
 */
internal enum class DocKind { OOXML, ODF, PDF, NONE }
