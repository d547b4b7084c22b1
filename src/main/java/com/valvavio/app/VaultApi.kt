/*
 * Wraps the member vault endpoints. Most operations POST a JSON body with an "action" field to the
 * manage path, and file deletion sends DELETE to the vault path with the id URL-encoded. Names are
 * trimmed before sending.
 */
package com.valvavio.app

import android.net.Uri
import org.json.JSONObject

object VaultApi {
    suspend fun overview(): JSONObject = ValvavioServices.get(managePath)

    suspend fun createFolder(name: String): JSONObject =
        ValvavioServices.post(managePath, JSONObject().put("action", "create-folder").put("name", name.trim()))

    suspend fun renameFolder(id: String, name: String): JSONObject =
        ValvavioServices.post(
            managePath,
            JSONObject().put("action", "rename-folder").put("id", id).put("name", name.trim()),
        )

    suspend fun deleteFolder(id: String): JSONObject =
        ValvavioServices.post(managePath, JSONObject().put("action", "delete-folder").put("id", id))

    suspend fun renameFile(id: String, originalName: String, newName: String): JSONObject {
        // Keep the original extension (a leading dot does not count as one)
        val dot = originalName.lastIndexOf('.')
        // "report.pdf" gives ".pdf", while ".env" has its dot at 0 and gives "".
        val extension = if (dot > 0) originalName.substring(dot) else ""
        val typed = newName.trim()
        // A blank name throws IllegalArgumentException before any request is made.
        require(typed.isNotBlank())
        // With ".pdf", typing "Q3" sends "Q3.pdf", and "Q3.PDF" is sent unchanged.
        val finalName = if (extension.isNotEmpty() && !typed.endsWith(extension, ignoreCase = true)) "$typed$extension" else typed
        return ValvavioServices.post(
            managePath,
            JSONObject().put("action", "rename-file").put("id", id).put("name", finalName),
        )
    }

    suspend fun moveFile(id: String, folderId: String?): JSONObject =
        ValvavioServices.post(
            managePath,
            JSONObject().put("action", "move-file").put("id", id).put("folderId", folderId ?: JSONObject.NULL),
        )

    suspend fun deleteFile(id: String): JSONObject =
        ValvavioServices.delete("$vaultPath?id=${Uri.encode(id)}")

    private const val vaultPath = "/api/member/vault"
    private const val managePath = "/api/member/vault/manage"
}
