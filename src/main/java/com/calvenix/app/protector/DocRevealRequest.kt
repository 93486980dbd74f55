package com.calvenix.app.protector

/**
 * A document's metadata and file name to show, with the close callback.
 */
class DocRevealRequest(
    val meta: DocMeta,
    val fileName: String,
    val onClose: () -> Unit
)
