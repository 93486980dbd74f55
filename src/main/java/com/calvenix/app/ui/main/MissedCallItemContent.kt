package com.calvenix.app.ui.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calvenix.app.service.MissedCallStore

/**
 * The Missed Calls item body: renders the call at the given index with a
 * delete action bound to that single call.
 */
internal fun missedCallItemContent(
    items: List<Any?>,
    context: Context,
    pid: Int,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val call = items[index] as MissedCallStore.MissedCall
    MissedCallRow(
        call = call,
        // Delete this call.
        onDelete = remember(context, call) {
            { MissedCallStore.delete(context, pid, call.callId, call.timestamp) }
        },
    )
}
