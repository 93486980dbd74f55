package com.calvenix.network

/** One SecureBox item as the server keeps it; encryptedData is the vault blob. */
data class CalvenixSecureBoxItem(
    val id: Int,
    val category: String? = null,
    val encryptedData: String,
    val createdAt: String? = null,
    val modifiedAt: String? = null,
    val fileId: String? = null,
    val size: Long = 0L,
)
