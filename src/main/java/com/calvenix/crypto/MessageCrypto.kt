package com.calvenix.crypto

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.asKotlinRandom

/**
 * Calvenix End-to-End Encryption Protocol
 * 
 * Algorithm: AES-256-GCM
 * Format: "zke1:" + Base64(IV + CipherText with appended AuthTag)
 * 
 * The encryption key is derived from the shared master key.
 * 
 * Security features:
 * - Random 12-byte IV per message
 * - 128-bit authentication tag (prevents tampering)
 * - AES-256 key (256-bit symmetric encryption)
 */
object MessageCrypto {

    private const val ENCRYPTED_PREFIX = "zke1:"
    private const val ALGORITHM = "AES/GCM/NoPadding"
    private const val KEY_ALGORITHM = "AES"
    private const val TAG_LENGTH = 128 // bits
    private const val IV_LENGTH = 12   // bytes

    /**
     * Encrypt a plain text message using the shared master key.
     * 
     * @param plainText The message to encrypt
     * @param masterKeyHex The master phrase key as 64 hex characters
     * @return Encrypted payload string "zke1:<base64>" or null on failure
     */
    fun encrypt(plainText: String, masterKeyHex: String): String? {
        return try {
            val keyBytes = normalizeKey(masterKeyHex)
            val secretKey = SecretKeySpec(keyBytes, KEY_ALGORITHM)
            
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            
            val iv = cipher.iv // Auto-generated secure random IV
            val encryptedBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            
            // Combine IV + encrypted data
            val payload = ByteArray(iv.size + encryptedBytes.size)
            System.arraycopy(iv, 0, payload, 0, iv.size)
            System.arraycopy(encryptedBytes, 0, payload, iv.size, encryptedBytes.size)
            
            ENCRYPTED_PREFIX + Base64.encodeToString(payload, Base64.NO_WRAP)
        } catch (e: Exception) {
            android.util.Log.e("CALVENIX_CRYPTO", "encrypt FAILED: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * Decrypt an encrypted message body.
     * 
     * @param encryptedText The "zke1:..." encrypted body
     * @param masterKeyHex The master phrase key as 64 hex characters
     * @return Decrypted plain text, or "[Encrypted message]" if decryption fails
     */
    fun decrypt(encryptedText: String, masterKeyHex: String): String {
        if (!encryptedText.startsWith(ENCRYPTED_PREFIX)) {
            return encryptedText // Not encrypted, return as-is
        }
        
        return try {
            val base64Data = encryptedText.removePrefix(ENCRYPTED_PREFIX)
            val payload = Base64.decode(base64Data, Base64.NO_WRAP)
            
            // Split IV and cipher text
            val iv = payload.copyOfRange(0, IV_LENGTH)
            val cipherText = payload.copyOfRange(IV_LENGTH, payload.size)
            
            val keyBytes = normalizeKey(masterKeyHex)
            val secretKey = SecretKeySpec(keyBytes, KEY_ALGORITHM)
            
            val cipher = Cipher.getInstance(ALGORITHM)
            val gcmSpec = GCMParameterSpec(TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
            
            val decryptedBytes = cipher.doFinal(cipherText)
            String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            "[Encrypted message]"
        }
    }

    /**
     * Check if a message body is E2E encrypted.
     */
    fun isEncrypted(body: String?): Boolean {
        return body?.startsWith(ENCRYPTED_PREFIX) == true
    }

    /**
     * Convert hex string to byte array.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.lowercase().replace(" ", "")
        if (clean.length % 2 != 0) throw IllegalArgumentException("Hex string must have even length")
        return ByteArray(clean.length / 2) { i ->
            ((Character.digit(clean[i * 2], 16) shl 4) +
                    Character.digit(clean[i * 2 + 1], 16)).toByte()
        }
    }

    /**
     * Normalize a master key to exactly 32 bytes for AES-256.
     * 
     * Strips any dashes/spaces, then takes the first 64 hex chars
     * or pads with '0' up to 64 hex chars.
     */
    private fun normalizeKey(masterKey: String): ByteArray {
        val clean = masterKey.lowercase().replace("-", "").replace(" ", "")
        
        val normalized = if (clean.length >= 64) {
            clean.take(64)
        } else {
            clean.padEnd(64, '0')
        }
        
        return hexToBytes(normalized)
    }

    /**
     * Generate a new master key: a timestamp followed by random hex chars, 64 chars in total.
     */
    fun generateMasterKey(): String {
        val timestamp = java.text.SimpleDateFormat("yyyyMMddHHmmssSSS", java.util.Locale.US)
            .format(java.util.Date())
        val random = SecureRandom().asKotlinRandom()
        val randomPart = (1..(64 - timestamp.length)).map { 
            "0123456789abcdef".random(random) 
        }.joinToString("")
        return timestamp + randomPart
    }

    // =========================================================================
    // Contact Exchange Crypto
    // =========================================================================

    private const val MK_ENCRYPTED_PREFIX = "zkmk1:"

    /**
     * Compute the full 512-bit (128 hex chars) hash from the crypto phrase.
     */
    fun computeFullHash(cryptoPhrase: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-512")
        return digest.digest(cryptoPhrase.toByteArray(Charsets.UTF_8))
            .fold("") { str, byte -> str + "%02x".format(byte) }
    }

    /**
     * Compute the 160-bit (40 hex chars) verification hash from the full hash.
     */
    fun computeVerifyEncryptHash(cryptoPhrase: String): String {
        val fullHash = computeFullHash(cryptoPhrase)
        val digest = java.security.MessageDigest.getInstance("SHA-1")
        return digest.digest(fullHash.toByteArray(Charsets.UTF_8))
            .fold("") { str, byte -> str + "%02x".format(byte) }
    }

    /**
     * Derive a SecretKeySpec from the SHA-256 of the first 64 bytes of fullHash.
     */
    private fun keyFromFullHash(fullHash: String): SecretKeySpec {
        val allBytes = hexToBytes(fullHash.take(128))
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        return SecretKeySpec(digest.digest(allBytes), KEY_ALGORITHM)
    }

    /**
     * Encrypt the actual 64-char hex master key with the crypto phrase hash.
     * Format: "zkmk1:" + Base64(IV + CipherText)
     */
    fun encryptMasterKey(masterKeyHex: String, fullHash: String): String {
        return try {
            // fullHash should be 128 hex chars. Otherwise it is treated as the phrase and hashed.
            val hash = if (fullHash.length == 128) fullHash else computeFullHash(fullHash)
            
            val secretKey = keyFromFullHash(hash)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val iv = cipher.iv
            val cipherText = cipher.doFinal(masterKeyHex.toByteArray(Charsets.UTF_8))
            val payload = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, payload, 0, iv.size)
            System.arraycopy(cipherText, 0, payload, iv.size, cipherText.size)
            MK_ENCRYPTED_PREFIX + Base64.encodeToString(payload, Base64.NO_WRAP)
        } catch (e: Exception) { "" }
    }

    /**
     * Decrypt the master key from an encrypted string.
     * @param encryptedMasterKey The "zkmk1:..." string
     * @param fullHash The 512-bit hash of the crypto phrase
     * @return The 64-char hex master key, or "" if decryption fails
     */
    fun decryptMasterKey(encryptedMasterKey: String, fullHash: String): String {
        if (!encryptedMasterKey.startsWith(MK_ENCRYPTED_PREFIX)) return encryptedMasterKey
        return try {
            // fullHash should be 128 hex chars. Otherwise it is treated as the phrase and hashed.
            val hash = if (fullHash.length == 128) fullHash else computeFullHash(fullHash)
            
            val base64Data = encryptedMasterKey.removePrefix(MK_ENCRYPTED_PREFIX)
            val payload = Base64.decode(base64Data, Base64.NO_WRAP)
            val iv = payload.copyOfRange(0, IV_LENGTH)
            val cipherText = payload.copyOfRange(IV_LENGTH, payload.size)
            val secretKey = keyFromFullHash(hash)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH, iv))
            String(cipher.doFinal(cipherText), Charsets.UTF_8)
        } catch (e: Exception) { "" }
    }

    // =========================================================================
    // File Crypto
    // =========================================================================

    private const val FILE_ENCRYPTED_PREFIX = "zkfe1:"

    fun encryptFile(fileBytes: ByteArray, masterKey: String): ByteArray {
        return try {
            val keyBytes = normalizeKey(masterKey)
            android.util.Log.d("CALVENIX_CRYPTO", "encryptFile: keyBytes.size=${keyBytes.size}")
            val secretKey = SecretKeySpec(keyBytes, KEY_ALGORITHM)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            
            val iv = cipher.iv
            val encryptedBytes = cipher.doFinal(fileBytes)
            
            val prefixBytes = FILE_ENCRYPTED_PREFIX.toByteArray(Charsets.UTF_8)
            val result = ByteArray(prefixBytes.size + iv.size + encryptedBytes.size)
            System.arraycopy(prefixBytes, 0, result, 0, prefixBytes.size)
            System.arraycopy(iv, 0, result, prefixBytes.size, iv.size)
            System.arraycopy(encryptedBytes, 0, result, prefixBytes.size + iv.size, encryptedBytes.size)
            
            android.util.Log.d("CALVENIX_CRYPTO", "encryptFile: SUCCESS, result.size=${result.size}")
            result
        } catch (e: Exception) {
            android.util.Log.e("CALVENIX_CRYPTO", "encryptFile FAILED: ${e.javaClass.simpleName}: ${e.message}", e)
            ByteArray(0)
        }
    }

    fun decryptFile(encryptedBytes: ByteArray, masterKey: String): ByteArray {
        return try {
            val prefixBytes = FILE_ENCRYPTED_PREFIX.toByteArray(Charsets.UTF_8)
            val startsWithPrefix = java.util.Arrays.equals(
                encryptedBytes.copyOfRange(0, prefixBytes.size), prefixBytes)
            
            if (!startsWithPrefix) {
                // Not encrypted
                return ByteArray(0)
            }
            
            val keyBytes = normalizeKey(masterKey)
            val secretKey = SecretKeySpec(keyBytes, KEY_ALGORITHM)
            
            val iv = encryptedBytes.copyOfRange(prefixBytes.size, prefixBytes.size + IV_LENGTH)
            val cipherText = encryptedBytes.copyOfRange(prefixBytes.size + IV_LENGTH, encryptedBytes.size)
            
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH, iv))
            cipher.doFinal(cipherText)
        } catch (e: Exception) {
            ByteArray(0) 
        }
    }

    // =========================================================================
    // Contact Exchange Encrypted Data
    // =========================================================================

    private const val CD_ENCRYPTED_PREFIX = "zkcd1:"

    /**
     * Encrypt the contact data collected during exchange.
     * Uses AES-GCM with a key derived from fullHash.
     */
    fun encryptContactData(
        masterKey: String,
        displayName: String?,
        contactPhotoUrl: String?,
        toUsername: String?,
        fullHash: String
    ): String {
        return try {
            val hash = if (fullHash.length == 128) fullHash else computeFullHash(fullHash)

            val json = org.json.JSONObject()
            json.put("mk", masterKey)
            json.put("dn", displayName ?: "")
            json.put("ph", contactPhotoUrl ?: "")
            json.put("un", toUsername ?: "")
            val plainJson = json.toString()

            val secretKey = keyFromFullHash(hash)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val iv = cipher.iv
            val cipherText = cipher.doFinal(plainJson.toByteArray(Charsets.UTF_8))
            val payload = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, payload, 0, iv.size)
            System.arraycopy(cipherText, 0, payload, iv.size, cipherText.size)
            CD_ENCRYPTED_PREFIX + Base64.encodeToString(payload, Base64.NO_WRAP)
        } catch (e: Exception) { "" }
    }

    /**
     * Decrypt contact data.
     * Returns a Map with keys: mk, dn, ph, un
     */
    fun decryptContactData(encryptedData: String, fullHash: String): Map<String, String> {
        if (!encryptedData.startsWith(CD_ENCRYPTED_PREFIX)) {
            // Unencrypted data: accept plain JSON
            val trimmed = encryptedData.trimStart()
            if (trimmed.startsWith("{")) {
                return try {
                    val json = org.json.JSONObject(trimmed)
                    mapOf(
                        "mk" to json.optString("mk", ""),
                        "dn" to json.optString("dn", ""),
                        "ph" to json.optString("ph", ""),
                        "un" to json.optString("un", "")
                    )
                } catch (_: Exception) { emptyMap() }
            }
            return emptyMap()
        }
        return try {
            val hash = if (fullHash.length == 128) fullHash else computeFullHash(fullHash)
            val base64Data = encryptedData.removePrefix(CD_ENCRYPTED_PREFIX)
            val payload = Base64.decode(base64Data, Base64.NO_WRAP)
            val iv = payload.copyOfRange(0, IV_LENGTH)
            val cipherText = payload.copyOfRange(IV_LENGTH, payload.size)
            val secretKey = keyFromFullHash(hash)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH, iv))
            val jsonStr = String(cipher.doFinal(cipherText), Charsets.UTF_8)
            val json = org.json.JSONObject(jsonStr)
            mapOf(
                "mk" to json.optString("mk", ""),
                "dn" to json.optString("dn", ""),
                "ph" to json.optString("ph", ""),
                "un" to json.optString("un", "")
            )
        } catch (_: Exception) { emptyMap() }
    }

    // =========================================================================
    // Universal Vault Encryption
    // =========================================================================

    private const val VAULT_ENCRYPTED_PREFIX = "zkvb1:"

    fun encryptVaultBlob(plainJson: String, fullHash: String): String {
        return try {
            val hash = if (fullHash.length == 128) fullHash else computeFullHash(fullHash)
            val secretKey = keyFromFullHash(hash)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val iv = cipher.iv
            val cipherText = cipher.doFinal(plainJson.toByteArray(Charsets.UTF_8))
            val payload = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, payload, 0, iv.size)
            System.arraycopy(cipherText, 0, payload, iv.size, cipherText.size)
            VAULT_ENCRYPTED_PREFIX + Base64.encodeToString(payload, Base64.NO_WRAP)
        } catch (e: Exception) { 
            android.util.Log.e("CALVENIX_CRYPTO", "encryptVaultBlob FAILED: ${e.javaClass.simpleName}: ${e.message}")
            "" 
        }
    }

    fun decryptVaultBlob(encrypted: String, fullHash: String): String {
        if (!encrypted.startsWith(VAULT_ENCRYPTED_PREFIX)) return ""
        return try {
            val hash = if (fullHash.length == 128) fullHash else computeFullHash(fullHash)
            val base64Data = encrypted.removePrefix(VAULT_ENCRYPTED_PREFIX)
            val payload = Base64.decode(base64Data, Base64.NO_WRAP)
            val iv = payload.copyOfRange(0, IV_LENGTH)
            val cipherText = payload.copyOfRange(IV_LENGTH, payload.size)
            val secretKey = keyFromFullHash(hash)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH, iv))
            String(cipher.doFinal(cipherText), Charsets.UTF_8)
        } catch (e: Exception) { 
            android.util.Log.e("CALVENIX_CRYPTO", "decryptVaultBlob FAILED: ${e.javaClass.simpleName}: ${e.message}")
            "" 
        }
    }

    // =========================================================================
    // Reversible Password Encryption
    // Uses AES-256-GCM with key derived from profile-specific seed.
    // Each profile's entries use their profile ID as the key seed.
    // =========================================================================

    private const val PW_ENCRYPTED_PREFIX = "zkpw1:"

    fun encryptPassword(plainPassword: String, profileId: Int): String {
        return try {
            val keySeed = "zu" + profileId
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            val keyBytes = digest.digest(keySeed.toByteArray(Charsets.UTF_8))
            val secretKey = SecretKeySpec(keyBytes, KEY_ALGORITHM)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val iv = cipher.iv
            val cipherText = cipher.doFinal(plainPassword.toByteArray(Charsets.UTF_8))
            val payload = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, payload, 0, iv.size)
            System.arraycopy(cipherText, 0, payload, iv.size, cipherText.size)
            PW_ENCRYPTED_PREFIX + Base64.encodeToString(payload, Base64.NO_WRAP)
        } catch (e: Exception) { plainPassword }
    }

    fun decryptPassword(encryptedPassword: String, profileId: Int): String {
        if (!encryptedPassword.startsWith(PW_ENCRYPTED_PREFIX)) return encryptedPassword
        return try {
            val keySeed = "zu" + profileId
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            val keyBytes = digest.digest(keySeed.toByteArray(Charsets.UTF_8))
            val secretKey = SecretKeySpec(keyBytes, KEY_ALGORITHM)
            val base64Data = encryptedPassword.removePrefix(PW_ENCRYPTED_PREFIX)
            val payload = Base64.decode(base64Data, Base64.NO_WRAP)
            val iv = payload.copyOfRange(0, IV_LENGTH)
            val cipherText = payload.copyOfRange(IV_LENGTH, payload.size)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_LENGTH, iv))
            String(cipher.doFinal(cipherText), Charsets.UTF_8)
        } catch (e: Exception) { encryptedPassword }
    }
}
