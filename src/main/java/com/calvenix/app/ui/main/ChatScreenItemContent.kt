package com.calvenix.app.ui.main

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.calvenix.network.CalvenixApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one chat row: a hidden-message indicator, or a message bubble with its remembered action
 * callbacks.
 */
internal class ChatScreenItemContent(
    val items: List<Any?>,
    val coroutineScope: CoroutineScope,
    val apiClient: CalvenixApiClient,
    val token: String,
    val masterKey: String,
    val messages: SnapshotStateList<ChatMessage>,
    val myProfileId: Int,
    val isGroupChat: Boolean,
    val context: Context,
    val protectorDisableLinks: Boolean,
    val replyingToMessage: MutableState<ChatMessage?>,
    val secureBoxFullHash: String?,
    val imageViewerBytes: MutableState<ByteArray?>,
    val imageViewerSender: MutableState<String?>,
    val imageViewerTime: MutableState<String?>,
    val showImageViewer: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * changed packs three bits per parameter, bits 1-3 for itemScope and bits 4-6 for index. A
     * zero slot means unknown, so that parameter is compared against the composer.
     */
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed

        if ((changed and 0b1110) == 0) {
            // 0b100 records itemScope as changed and 0b10 as the same.
            dirty = dirty or if (composer.changed(itemScope)) 0b100 else 0b10
        }

        if ((changed and 0b1110000) == 0) {
            // The same encoding shifted three bits for index: 0b100000 means changed and 0b10000
            // means the same.
            dirty = dirty or if (composer.changed(index)) 0b100000 else 0b10000
        }

        // Skips only when both itemScope and index read as the same and the composer allows
        // skipping. Any other bit pattern recomposes the row.
        if ((dirty and 0b1011011011) == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
        }

        // index must lie within items, or this throws.
        val it = items[index]

        // Every item must be a ChatMessage; anything else throws ClassCastException here.
        val msg = it as ChatMessage
        // Every group start needs a matching end on each branch. Unbalanced groups leave the
        // composer's slots misaligned.
        composer.startReplaceableGroup(-1822180654)
        sourceInformation(composer, "C:ChatScreen.kt#bdgv69")
        // Only the exact status "hidden" takes this path. The branches use different group keys,
        // so switching status drops the other branch's remembered values.
        if (msg.userStatus == "hidden") {
            composer.startReplaceableGroup(-1822423137)
            sourceInformation(composer, "1321@63781L385,1320@63722L466")
            composer.startReplaceableGroup(-1224400529)
            sourceInformation(composer, "CC(remember):ChatScreen.kt#9igjgp")
            // Keyed on scope, client, token and msg; a change to any of them rebuilds the
            // callback.
            val invalid = (((composer.changedInstance(coroutineScope) or composer.changedInstance(apiClient)) or composer.changed(token)) or composer.changedInstance(msg))
            var remembered: Any? = composer.rememberedValue()
            // Composer.Empty marks an unused slot, so the first composition always builds the
            // callback.
            if (invalid || remembered == Composer.Empty) {
                val value: Any = ChatScreenLambda_25_25_1_2_1_1(coroutineScope, apiClient, token, msg, messages)
                composer.updateRememberedValue(value)
                remembered = value
            }
            val viewAutoDeleteDetails = remembered as Function0<Unit>
            composer.endReplaceableGroup()
            HiddenMessageIndicator(viewAutoDeleteDetails, composer, 0)
            composer.endReplaceableGroup()
        } else {
            composer.startReplaceableGroup(-1821602133)
            sourceInformation(composer, "1341@64716L383,1348@65136L361,1338@64602L79,1355@65532L676,1367@66244L1421,1389@67711L4515,1436@72274L345,1443@72658L260,1330@64234L8768")
            val bubbleToken = token
            val bubbleMasterKey = masterKey
            val bubbleApiClient = apiClient
            val bubbleMessages = messages
            val bubbleMyProfileId = myProfileId
            val bubbleIsGroupChat = isGroupChat
            // Remember groups are matched by position on recomposition. Reordering them, or making
            // one conditional, hands each callback another's stored value.
            composer.startReplaceableGroup(-1224400529)
            sourceInformation(composer, "CC(remember):ChatScreen.kt#9igjgp")
            val invalid2 = (((composer.changedInstance(coroutineScope) or composer.changedInstance(apiClient))
                    or composer.changed(token)) or composer.changedInstance(msg))
            var remembered2: Any? = composer.rememberedValue()
            if (invalid2 || remembered2 == Composer.Empty) {
                val value2: Any = ChatScreenLambda_25_25_1_2_2_1(coroutineScope, apiClient, token, msg, messages)
                composer.updateRememberedValue(value2)
                remembered2 = value2
            }
            val retryPQWithLongerTimeouts = remembered2 as Function0<Unit>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-1224400529)
            sourceInformation(composer, "CC(remember):ChatScreen.kt#9igjgp")
            val invalid3 = (((composer.changedInstance(coroutineScope) or composer.changedInstance(apiClient))
                    or composer.changed(token)) or composer.changedInstance(msg))
            var remembered3: Any? = composer.rememberedValue()
            if (invalid3 || remembered3 == Composer.Empty) {
                val value3: Any =
                    ChatScreenLambda_25_25_1_2_3_1(coroutineScope, apiClient, token, msg, messages, replyingToMessage)
                composer.updateRememberedValue(value3)
                remembered3 = value3
            }
            val retryConnection = remembered3 as Function0<Unit>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-1633490746)
            sourceInformation(composer, "CC(remember):ChatScreen.kt#9igjgp")
            // Keyed on msg alone, so it survives changes to token or client.
            val invalid4 = composer.changedInstance(msg)
            var remembered4: Any? = composer.rememberedValue()
            if (invalid4 || remembered4 == Composer.Empty) {
                val value4: Any = ChatScreenLambda_25_25_1_2_4_1(msg, replyingToMessage)
                composer.updateRememberedValue(value4)
                remembered4 = value4
            }
            val transferToNewDevice = remembered4 as Function0<Unit>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-1224400529)
            sourceInformation(composer, "CC(remember):ChatScreen.kt#9igjgp")
            // Same keys as the other network callbacks, listed in a different order.
            val invalid5 = (((composer.changedInstance(coroutineScope) or composer.changedInstance(msg))
                    or composer.changedInstance(apiClient)) or composer.changed(token))
            var remembered5: Any? = composer.rememberedValue()
            if (invalid5 || remembered5 == Composer.Empty) {
                val value5: Any =
                    ChatScreenLambda_25_25_1_2_5_1(coroutineScope, messages, msg, apiClient, token)
                composer.updateRememberedValue(value5)
                remembered5 = value5
            }
            val reportMessageToBackend = remembered5 as Function0<Unit>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-1224400529)
            sourceInformation(composer, "CC(remember):ChatScreen.kt#9igjgp")
            // myProfileId is an extra key here, so a profile change rebuilds this callback.
            val invalid6 = ((((composer.changedInstance(coroutineScope) or composer.changedInstance(msg)) or
                    composer.changed(myProfileId)) or composer.changedInstance(apiClient)) or composer.changed(token))
            var remembered6: Any? = composer.rememberedValue()
            if (invalid6 || remembered6 == Composer.Empty) {
                val value6: Any =
                    ChatScreenLambda_25_25_1_2_6_1(coroutineScope, messages, msg, myProfileId, apiClient, token)
                composer.updateRememberedValue(value6)
                remembered6 = value6
            }
            // Unlike the other callbacks, this one takes a single argument.
            val archiveGroupChat = remembered6 as Function1<Any?, Unit>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-1224400529)
            sourceInformation(composer, "CC(remember):ChatScreen.kt#9igjgp")
            // context and masterKey are extra keys here because this callback also captures them.
            val invalid7 =
                ((((composer.changedInstance(msg) or composer.changedInstance(context)) or composer.changed(masterKey)) or composer.changedInstance(coroutineScope))
                        or composer.changedInstance(apiClient)) or composer.changed(token)
            var remembered7: Any? = composer.rememberedValue()
            if (invalid7 || remembered7 == Composer.Empty) {
                val value7: Any = ChatScreenLambda_25_25_1_2_7_1(
                    msg,
                    secureBoxFullHash,
                    context,
                    coroutineScope,
                    masterKey,
                    apiClient,
                    token
                )
                composer.updateRememberedValue(value7)
                remembered7 = value7
            }
            val onDownloadAPK = remembered7 as Function0<Unit>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-1224400529)
            sourceInformation(composer, "CC(remember):ChatScreen.kt#9igjgp")
            val invalid8 = (((composer.changedInstance(coroutineScope) or composer.changedInstance(apiClient))
                    or composer.changed(token)) or composer.changedInstance(msg))
            var remembered8: Any? = composer.rememberedValue()
            if (invalid8 || remembered8 == Composer.Empty) {
                val value8: Any =
                    ChatScreenLambda_25_25_1_2_8_1(coroutineScope, apiClient, token, msg, messages, replyingToMessage)
                composer.updateRememberedValue(value8)
                remembered8 = value8
            }
            val dismissMassWipe = remembered8 as Function0<Unit>
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-1224400529)
            sourceInformation(composer, "CC(remember):ChatScreen.kt#9igjgp")
            // Created once; the image viewer states are stable holders
            var onImageClick: Any? = composer.rememberedValue()
            if (onImageClick == Composer.Empty) {
                val value9: Any =
                    ChatScreenLambda_25_25_1_2_9_1(imageViewerBytes, imageViewerSender, imageViewerTime, showImageViewer)
                composer.updateRememberedValue(value9)
                onImageClick = value9
            }
            composer.endReplaceableGroup()
            // MessageBubble gets the remembered callbacks. Each one is rebuilt only when its own
            // keys change.
            MessageBubble(
                msg = msg,
                token = bubbleToken,
                masterKey = bubbleMasterKey,
                apiClient = bubbleApiClient,
                messages = bubbleMessages,
                myProfileId = bubbleMyProfileId,
                isGroupChat = bubbleIsGroupChat,
                retryPQWithLongerTimeouts = retryPQWithLongerTimeouts,
                retryConnection = retryConnection,
                transferToNewDevice = transferToNewDevice,
                reportMessageToBackend = reportMessageToBackend,
                archiveGroupChat = archiveGroupChat,
                onPrivateKeyMigrationComplete = onDownloadAPK,
                onAddRelayForSend = dismissMassWipe,
                onImageClick = onImageClick as Function3<ByteArray, String, String, Unit>,
                disableRemoteLinks = protectorDisableLinks,
                composer,
                0b110000000000000 or ((dirty and 0b1110) shr 3 and 0b1110),
                0b110110000000000000,
                0b0
            )
            composer.endReplaceableGroup()
        }
        // Closes the group opened before the status check; both branches reach it.
        composer.endReplaceableGroup()
        // Ends the trace event started above; both ends check that tracing is in progress.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
