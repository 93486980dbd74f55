/*
 * Holds a contact list, a hasMore flag and a total count, defaulting to empty, false and zero.
 */
package com.calvenix.network

data class CalvenixContactsResponse(
    val contacts: List<CalvenixContact> = emptyList(),
    val hasMore: Boolean = false,
    val total: Int = 0,
)
