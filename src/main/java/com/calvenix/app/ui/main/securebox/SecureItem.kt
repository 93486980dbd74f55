/*
 * Immutable record of one stored item; being a data class, it gets equality and copy.
 */
package com.calvenix.app.ui.main.securebox

data class SecureItem(
    val id: Int,
    val category: SecureCategory,
    val tpl: String,
    val title: String,
    val fields: Map<String, String>,
    val createdAt: String?,
    val modifiedAt: String?,
    val fileId: String?,
    val size: Long,
)
