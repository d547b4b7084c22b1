/*
 * Renders a text button that revokes access to the message whose id is held in shared state,
 * calling SecureMailApi.destroy on the given scope and then refreshing the message list. The busy
 * flag blocks overlapping requests, and the result is reported through the notice or error state.
 */
package com.valvavio.app

import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class RevokeButton(
  private val scope: CoroutineScope,
  private val revokeId: MutableState<String?>,
  private val busy: MutableState<Boolean>,
  private val notice: MutableState<String>,
  private val messages: MutableState<List<JSONObject>>,
  private val error: MutableState<String>
) {
  @Composable
  fun Content() {
    TextButton(onClick = onClick, content = revokeButtonLabel())
  }

  private val onClick =
    {
      val id = revokeId.value
      revokeId.value = null
      if (id != null && !busy.value) {
        busy.value = true
        scope.launch {
          try {
            SecureMailApi.destroy(id)
            notice.value = "Message access revoked."
            refreshMessages(messages, error)
          } catch (e: CancellationException) {
            // Cancellation must propagate instead of being shown as an error
            throw e
          } catch (e: Exception) {
            error.value = e.message ?: "Unable to destroy."
          } finally {
            // Reset here so the button works again after success, failure or cancellation.
            busy.value = false
          }
        }
      }
    }
}

internal fun revokeButtonLabel(): @Composable RowScope.() -> Unit = { Text("Destroy") }
