/*
 * Holds optional metadata strings read from a document, each null when absent. hasInteresting is
 * true when any field except application is non-blank, so setting only application gives false.
 */
package com.calvenix.app.protector

/**
 * Document metadata.
 * Null fields were simply absent from the document.
 */
data class DocMeta(
    val author: String? = null,
    val lastModifiedBy: String? = null,
    val company: String? = null,
    val manager: String? = null,
    val application: String? = null,
    val created: String? = null,
    val modified: String? = null,
    val userPath: String? = null
) {
    val hasInteresting: Boolean
        get() = listOf(author, lastModifiedBy, company, manager, userPath, created, modified)
            .any { !it.isNullOrBlank() }
}
