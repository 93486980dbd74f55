package com.calvenix.network

/**
 * One entry in a CalvenixAvatarCategory images list, identified by id.
 */
public data class CalvenixAvatarImage(
    val id: Int,
    val title: String,
    val url: String
)
