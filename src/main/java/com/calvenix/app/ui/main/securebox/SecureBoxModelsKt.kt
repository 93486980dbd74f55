/*
 * Converts vault item contents to and from a JSON body. encodeVaultBody nests the fields map under
 * "fields". decodeSecureItem decrypts an item's encryptedData with fullHash, parses it the same
 * way and returns null on any failure.
 */
package com.calvenix.app.ui.main.securebox

import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixSecureBoxItem
import org.json.JSONObject

// Body shape: {"tpl":"…","title":"…","fields":{…}}.

/** Builds the JSON body stored in a vault item. */
fun encodeVaultBody(tpl: String, title: String, fields: Map<String, String>): String {
    val f = JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }
    return JSONObject().apply {
        put("tpl", tpl); put("title", title); put("fields", f)
    }.toString()
}

fun decodeSecureItem(item: CalvenixSecureBoxItem, fullHash: String): SecureItem? {
    if (fullHash.isEmpty()) return null
    // An empty decryption result counts as a failure and ends the call with null.
    val plain = MessageCrypto.decryptVaultBlob(item.encryptedData, fullHash).ifEmpty { return null }
    return try {
        val o = JSONObject(plain)
        val f = o.optJSONObject("fields") ?: JSONObject()
        val fields = HashMap<String, String>().apply { f.keys().forEach { k -> put(k, f.optString(k, "")) } }
        // A missing tpl falls back to "note" and a missing title to an empty string.
        SecureItem(
            item.id, SecureCategory.fromWire(item.category),
            o.optString("tpl", "note"), o.optString("title", ""), fields,
            item.createdAt, item.modifiedAt,
            item.fileId, item.size,
        )
    } catch (_: Exception) { null }
}
