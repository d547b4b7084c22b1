/*
 * Sends the composed message through PrivateMailApi, then reports the outcome and resets the
 * compose form. All compose and screen state arrives as Compose state holders that the function
 * reads and writes directly. Upload progress flows back through coroutines launched on the given
 * scope, and busy is cleared and progress set to -1 however sending ends.
 */
package com.valvavio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun sendMail(
    uploadProgress: MutableIntState,
    to: MutableState<String>,
    cc: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    replyId: MutableState<String>,
    references: MutableState<String>,
    outgoingFiles: MutableState<List<OutgoingMailFile>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    composing: MutableState<Boolean>,
    folder: MutableState<String>,
    error: MutableState<String>,
    messages: MutableState<List<MailSummary>>,
    total: MutableIntState,
) {
    uploadProgress.intValue = 0
    try {
        // The progress callback does not touch state itself; each percent is handed to
        // updateUploadProgress in its own coroutine on scope.
        val result = PrivateMailApi.send(
            to = to.value,
            cc = cc.value,
            subject = subject.value,
            body = body.value,
            inReplyTo = replyId.value,
            references = references.value,
            files = outgoingFiles.value,
            progress = { percent ->
                scope.launch { updateUploadProgress(percent, busy, uploadProgress) }
            },
        )
        // Rejected recipients take precedence over the saved flag, so one rejected address with
        // saved true still shows the rejection notice.
        notice.value = if (result.rejected.isNotEmpty()) {
            "Some recipients rejected: ${result.rejected.joinToString(", ")}"
        } else if (result.saved) {
            "Email sent and saved in Sent."
        } else {
            "Email accepted by SMTP. Sent copy unavailable."
        }
        // The form is cleared only after a successful send, so on failure every field stays filled
        // for a retry.
        outgoingFiles.value = emptyList()
        composing.value = false
        to.value = ""
        cc.value = ""
        subject.value = ""
        body.value = ""
        replyId.value = ""
        references.value = ""
        // The list is reloaded only when the Sent folder is open, since that is where the new copy
        // would appear.
        if (folder.value == "Sent") refreshMail(busy, error, messages, total, folder)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic catch below does not report it as a send
        // failure.
        throw e
    } catch (e: Exception) {
        // An exception alone does not show whether the message was already accepted, hence the
        // advice to check Sent before resending.
        error.value = "${e.message ?: "Sending failed."} Check Sent before retrying."
    } finally {
        uploadProgress.intValue = -1
        busy.value = false
    }
}
