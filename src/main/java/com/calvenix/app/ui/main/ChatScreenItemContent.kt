package com.calvenix.app.ui.main

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.calvenix.network.CalvenixApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one chat row (the body of ChatScreen's `items` lambda): a hidden-message indicator, or a
 * message bubble with its remembered action callbacks.
 */
@Composable
internal fun ChatScreenItemContent(
    msg: ChatMessage,
    coroutineScope: CoroutineScope,
    apiClient: CalvenixApiClient,
    token: String,
    masterKey: String,
    messages: SnapshotStateList<ChatMessage>,
    myProfileId: Int,
    isGroupChat: Boolean,
    context: Context,
    protectorDisableLinks: Boolean,
    replyingToMessage: MutableState<ChatMessage?>,
    secureBoxFullHash: String,
    imageViewerBytes: MutableState<ByteArray?>,
    imageViewerSender: MutableState<String?>,
    imageViewerTime: MutableState<String?>,
    showImageViewer: MutableState<Boolean>
) {
    // Only the exact status "hidden" takes this path. The branches are separate groups, so
    // switching status drops the other branch's remembered values.
    if (msg.userStatus == "hidden") {
        // Keyed on scope, client, token and msg; a change to any of them rebuilds the callback.
        val onShow = remember(coroutineScope, apiClient, token, msg) {
            MakeVisibleLaunch(coroutineScope, apiClient, token, msg, messages)
        }
        HiddenMessageIndicator(onClick = { onShow() })
    } else {
        val onHide = remember(coroutineScope, apiClient, token, msg) {
            HideMessageLaunch(coroutineScope, apiClient, token, msg, messages)
        }
        val onDeleteForMe = remember(coroutineScope, apiClient, token, msg) {
            DeleteMessageLaunch(coroutineScope, apiClient, token, msg, messages, replyingToMessage)
        }
        // Keyed on msg alone, so it survives changes to token or client.
        val onReply = remember(msg) { ReplyToMessageAction(msg, replyingToMessage) }
        val onStar = remember(coroutineScope, msg, apiClient, token) {
            MessageActionStarter(coroutineScope, messages, msg, apiClient, token)
        }
        // myProfileId is an extra key here, so a profile change rebuilds this callback. Unlike the
        // other callbacks, this one takes a single argument.
        val onReact = remember(coroutineScope, msg, myProfileId, apiClient, token) {
            ToggleReactionAction(coroutineScope, messages, msg, myProfileId, apiClient, token)
        }
        // context and masterKey are extra keys here because this callback also captures them.
        val onCopyToSecureBox = remember(msg, context, masterKey, coroutineScope, apiClient, token) {
            CopyToSecureBoxAction(msg, secureBoxFullHash, context, coroutineScope, masterKey, apiClient, token)
        }
        val onDeleteForEveryone = remember(coroutineScope, apiClient, token, msg) {
            ChatSendAction(coroutineScope, apiClient, token, msg, messages, replyingToMessage)
        }
        // Created once; the image viewer states are stable holders
        val onImageClick = remember {
            ImageViewerOpener(imageViewerBytes, imageViewerSender, imageViewerTime, showImageViewer)
        }
        // MessageBubble gets the remembered callbacks. Each one is rebuilt only when its own keys
        // change.
        MessageBubble(
            msg = msg,
            token = token,
            masterKey = masterKey,
            apiClient = apiClient,
            messages = messages,
            myProfileId = myProfileId,
            isGroupChat = isGroupChat,
            onHide = { onHide() },
            onDeleteForMe = { onDeleteForMe() },
            onReply = { onReply() },
            onStar = onStar,
            onReact = onReact,
            onCopyToSecureBox = onCopyToSecureBox,
            onDeleteForEveryone = onDeleteForEveryone,
            onImageClick = onImageClick,
            disableRemoteLinks = protectorDisableLinks
        )
    }
}
