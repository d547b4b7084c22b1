/*
 * Builds a JSON array with one object per selected file, holding its name, a fixed generic content
 * type and its bytes as Base64.
 */
package com.valvavio.app

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

fun attachments(files: List<SMFile>) = JSONArray().also { array ->
  for (file in files) {
    array.put(
      JSONObject().put("filename", file.filename).put("contentType", "application/octet-stream")
        .put("data", Base64.encodeToString(file.bytes, Base64.NO_WRAP))
    )
  }
}
