/*
 * Saves enrollment settings in a private shared-preferences file and reads them back.
 * parseEnrollmentUri turns a link into ServerSettings, save writes the host and port as they are
 * and the token sealed, and load reads them back and unseals the token. seal creates the Keystore
 * key on first use, but unseal only looks it up. A missing key therefore makes load return null
 * instead of generating a new key that could not decrypt the old value.
 */
package com.example.wgapplink

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

private const val PREFS_NAME = "server"

private const val KEY_HOST = "host"

private const val KEY_PORT = "port"

private const val KEY_TOKEN = "token"

private const val KEYSTORE = "AndroidKeyStore"

private const val TRANSFORMATION = "AES/GCM/NoPadding"

private const val GCM_TAG_BITS = 128

/**
 * Stores the server settings learned from an enrollment URI, with the token
 * encrypted by an AES key kept in the Android Keystore under [keyAlias].
 * [scheme] is the URI scheme accepted for enrollment links.
 */
class ServerStore(private val scheme: String, private val keyAlias: String) {
    /** The token is stored encrypted; null if anything is missing or can't be decrypted. */
    fun load(context: Context): ServerSettings? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val host = prefs.getString(KEY_HOST, null) ?: return null
        // An absent port reads as 0, which the check below treats as not saved.
        val port = prefs.getInt(KEY_PORT, 0)
        val token = prefs.getString(KEY_TOKEN, null)?.unseal() ?: return null
        if (port == 0 || token.isEmpty()) return null
        return ServerSettings(host, port, token)
    }

    fun save(context: Context, settings: ServerSettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putString(KEY_HOST, settings.host)
            putInt(KEY_PORT, settings.port)
            putString(KEY_TOKEN, settings.token.seal())
        }
    }

    fun parseEnrollmentUri(uri: Uri): ServerSettings? {
        // With a matching scheme, "<scheme>://enroll?host=h&port=8443&token=t" yields
        // ServerSettings("h", 8443, "t"); any other scheme or URI host yields null.
        if (uri.scheme != scheme || uri.host != "enroll") return null
        val host = uri.getQueryParameter("host") ?: return null
        // A missing or non-numeric port rejects the whole URI.
        val port = uri.getQueryParameter("port")?.toIntOrNull() ?: return null
        val token = uri.getQueryParameter("token") ?: return null
        if (host.isEmpty() || token.isEmpty()) return null
        return ServerSettings(host, port, token)
    }

    private fun existingTokenKey(): SecretKey? {
        // The AndroidKeyStore must be loaded before keys can be read from it.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // If the alias holds no secret key, the result is null.
        return store.getKey(keyAlias, null) as? SecretKey
    }

    private fun tokenKey(): SecretKey {
        existingTokenKey()?.let { return it }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            init(
                KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            generateKey()
        }
    }

    // Stored as "<iv>:<ciphertext>", both Base64.
    private fun String.seal(): String {
        // No IV is supplied, so the cipher picks a fresh one on every seal, and cipher.iv reads it
        // back for storage.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, tokenKey()) }
        val encrypted = cipher.doFinal(encodeToByteArray())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val value = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        return "$iv:$value"
    }

    // Any failure (bad format, missing or changed key) reports absence instead of throwing.
    private fun String.unseal(): String? = try {
        // Base64 output never contains a colon, so the first colon always marks the split between
        // IV and ciphertext.
        val separator = indexOf(':').takeIf { it >= 0 } ?: return null
        val iv = Base64.decode(substring(0, separator), Base64.NO_WRAP)
        val encrypted = Base64.decode(substring(separator + 1), Base64.NO_WRAP)
        Cipher.getInstance(TRANSFORMATION).run {
            // A ciphertext that has been altered fails the GCM tag check in doFinal; that
            // exception is caught and yields null.
            init(Cipher.DECRYPT_MODE, existingTokenKey() ?: return null, GCMParameterSpec(GCM_TAG_BITS, iv))
            doFinal(encrypted).decodeToString()
        }
    } catch (_: Exception) {
        null
    }
}
