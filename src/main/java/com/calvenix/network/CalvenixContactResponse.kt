/*
 * Carries a required success flag plus an optional contact, creator contact, error code and error
 * description, each defaulting to null.
 */
package com.calvenix.network

data class CalvenixContactResponse(
    val success: Boolean,
    val contact: CalvenixContact? = null,
    val creatorContact: CalvenixContact? = null,
    val error_code: String? = null,
    val error_desc: String? = null,
)
