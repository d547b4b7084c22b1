/*
 * Part of the stand-in for the remote service (see StubServer.kt): the member vault. Files and
 * folders are kept in memory per member; the manage summary reports storage use against a 5 GB
 * quota, and a file whose folder is deleted returns to the vault root.
 */
package com.valvavio.stub

import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

internal class VaultFile(val id: String, val owner: String, var name: String, val bytes: ByteArray, val quality: String, var folder: String?)
private class VaultFolder(val id: String, val owner: String, var name: String)
private class Vault {
    val files = CopyOnWriteArrayList<VaultFile>()
    val folders = CopyOnWriteArrayList<VaultFolder>()
}

private val vaults = WeakHashMap<StubServer, Vault>()
private const val QUOTA = 5_000_000_000L

internal fun StubServer.vaultFile(owner: String, id: String): VaultFile? =
    synchronized(vaults) { vaults[this] }?.files?.firstOrNull { it.id == id && it.owner == owner }

private fun category(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
    "pdf", "doc", "docx", "txt", "odt", "xls", "xlsx" -> "documents"
    "jpg", "jpeg", "png", "webp", "gif", "heic" -> "photos"
    "mp4", "mov", "webm", "mkv" -> "videos"
    else -> "other"
}

fun StubServer.vaultRoutes() {
    val vault = synchronized(vaults) { vaults.getOrPut(this) { Vault() } }
    fun requiredName(call: Call): String {
        val name = call.json().optString("name").trim()
        if (name.isEmpty()) call.fail(400, "A name is required.")
        if (name.length > 160) call.fail(400, "The name is too long.")
        return name
    }

    route("GET", "/api/member/vault/manage") { call ->
        val email = call.requireMember()
        val folders = vault.folders.filter { it.owner == email }
        val files = vault.files.filter { it.owner == email }
        val used = files.sumOf { it.bytes.size.toLong() }
        call.send(200, JSONObject()
            .put("storage", JSONObject().put("used", used).put("quota", QUOTA).put("remaining", QUOTA - used)
                .put("percentage", used * 100.0 / QUOTA).put("saved", 0))
            .put("folders", JSONArray(folders.map { JSONObject().put("id", it.id).put("name", it.name) }))
            .put("files", JSONArray(files.map { file ->
                JSONObject().put("id", file.id).put("name", file.name).put("size_bytes", file.bytes.size)
                    .put("file_format", file.name.substringAfterLast('.', "file")).put("upload_option", file.quality)
                    .put("category", category(file.name)).put("folder_id", file.folder ?: JSONObject.NULL)
                    .put("folder_name", folders.firstOrNull { it.id == file.folder }?.name ?: "Unfiled")
            })))
    }
    route("POST", "/api/member/vault/manage") { call ->
        val email = call.requireMember()
        val body = call.json()
        val id = body.optString("id")
        val folder = vault.folders.firstOrNull { it.id == id && it.owner == email }
        val file = vault.files.firstOrNull { it.id == id && it.owner == email }
        when (body.optString("action")) {
            "create-folder" -> vault.folders += VaultFolder(nextId().toString(), email, requiredName(call))
            "rename-folder" -> (folder ?: call.fail(404, "Folder not found.")).name = requiredName(call)
            "delete-folder" -> {
                vault.folders.remove(folder ?: call.fail(404, "Folder not found."))
                vault.files.filter { it.folder == folder.id }.forEach { it.folder = null }
            }
            "rename-file" -> (file ?: call.fail(404, "File not found.")).name = requiredName(call)
            "move-file" -> {
                val target = if (body.isNull("folderId")) null else body.optString("folderId")
                if (target != null && vault.folders.none { it.id == target && it.owner == email }) call.fail(404, "Folder not found.")
                (file ?: call.fail(404, "File not found.")).folder = target
            }
            else -> call.fail(400, "Unknown action.")
        }
        call.send(200, JSONObject().put("ok", true))
    }
    route("POST", "/api/member/vault") { call ->
        val email = call.requireMember()
        val part = call.parts().firstOrNull { it.name == "file" && it.filename != null } ?: call.fail(400, "Choose a file.")
        val quality = call.field("quality").orEmpty()
        if (quality !in listOf("original", "optimized")) call.fail(400, "Choose an upload quality.")
        val folder = call.field("folderId")?.takeIf { it.isNotBlank() }
        if (folder != null && vault.folders.none { it.id == folder && it.owner == email }) call.fail(404, "Folder not found.")
        val file = VaultFile(nextId().toString(), email, part.filename!!, part.bytes, quality, folder)
        vault.files += file
        call.send(200, JSONObject().put("ok", true).put("id", file.id).put("quality", quality))
    }
    route("GET", "/api/member/vault") { call ->
        val file = vaultFile(call.requireMember(), call.query["id"].orEmpty()) ?: call.fail(404, "File not found.")
        call.sendBytes(200, "application/octet-stream", file.bytes)
    }
    route("DELETE", "/api/member/vault") { call ->
        val file = vaultFile(call.requireMember(), call.query["id"].orEmpty()) ?: call.fail(404, "File not found.")
        vault.files.remove(file)
        call.send(200, JSONObject().put("ok", true))
    }
}
