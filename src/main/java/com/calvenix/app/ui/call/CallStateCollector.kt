/*
 * Reacts to a CallViewModel's CallUiState emissions only when the state differs from the last one
 * seen, which is kept in a Ref shared with whoever creates the collector. For each new state it
 * runs three passes in order: start or cancel the 180-second safety watchdog, show or tear down
 * the call notification, then loop, stop or play call sounds. On ENDED the last pass also clears
 * ActiveCall and hides the ongoing-call service.
 */
package com.calvenix.app.ui.call

import androidx.lifecycle.viewModelScope
import com.calvenix.app.service.ActiveCall
import com.calvenix.app.service.CallFlowLogger
import com.calvenix.app.service.CallSoundPlayer
import com.calvenix.app.service.CalvenixConnectionService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class CallStateCollector(
    private val last: Ref.ObjectRef<CallState>,
    private val viewModel: CallViewModel,
) : FlowCollector<CallUiState> {
  override suspend fun emit(st: CallUiState) {
    if (st.state == last.element) return
    last.element = st.state
    // The state is recorded before this check, so with no appContext the transition's effects are
    // skipped and never retried.
    val ctx = viewModel.appContext ?: return
    when (st.state) {
      CallState.IDLE, CallState.ACTIVE, CallState.ENDED -> {
        viewModel.safetyWatchdogJob?.cancel()
      }
      else -> {
        // Start the cap once (don't restart it on every intermediate state).
        if (viewModel.safetyWatchdogJob?.isActive != true) {
          viewModel.safetyWatchdogJob =
              viewModel.viewModelScope.launch {
                // Force-end a call still stuck in a transitional state after 180s.
                delay(180_000L)
                val s = viewModel._uiState.value.state
                // The state is read again when the timer fires, so a call that has reached IDLE,
                // ACTIVE or ENDED is left alone.
                if (s != CallState.IDLE && s != CallState.ACTIVE && s != CallState.ENDED) {
                  CallFlowLogger.log("CallVM", "safetyWatchdog", "force-end: stuck >180s", "state" to s.name)
                  viewModel.endCall()
                }
              }
        }
      }
    }
    when (st.state) {
      CallState.ACTIVE,
      CallState.INVITING,
      CallState.RINGING_REMOTE,
      CallState.WAITING_OFFER,
      CallState.CHECKING,
      CallState.CONNECTING -> viewModel.ensureCallNotif(ctx)
      CallState.ENDED -> viewModel.teardownCallNotif(ctx)
      else -> Unit
    }
    when (st.state) {
      CallState.INVITING, CallState.CHECKING -> {
        CallSoundPlayer.loop(ctx, "snd_call_connecting")
      }
      CallState.RINGING_REMOTE -> {
        CallSoundPlayer.loop(ctx, "snd_call_ringback")
      }
      CallState.ENDED -> {
        CallSoundPlayer.stopLoop()
        // BUSY passes two sound names to playOnce; FAIL and NORMAL pass one each.
        val kind = viewModel.classifyEnd(ctx, st.endReason)
        when (kind) {
          CallEndKind.BUSY -> CallSoundPlayer.playOnce(ctx, "snd_call_busy", "snd_call_end")
          CallEndKind.FAIL -> CallSoundPlayer.playOnce(ctx, "snd_call_fail")
          CallEndKind.NORMAL -> CallSoundPlayer.playOnce(ctx, "snd_call_end")
        }
        ActiveCall.clear()
        try {
          CalvenixConnectionService.hideCallOngoing(ctx)
        } catch (_: Exception) {}
      }
      else -> CallSoundPlayer.stopLoop()
    }
  }
}
