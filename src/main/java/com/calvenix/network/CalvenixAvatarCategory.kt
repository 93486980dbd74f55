package com.calvenix.network

/**
 * Modelli per la galleria delle foto profilo predefinite.
 */
public data class CalvenixAvatarCategory(
    val id: Int,
    val title: String,
    val iconUrl: String?,
    val images: List<CalvenixAvatarImage>
)
