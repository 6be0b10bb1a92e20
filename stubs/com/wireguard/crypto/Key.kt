/*
 * Stand-in for WireGuard's tunnel library (com.wireguard.crypto, its Android AAR is not served):
 * 32-byte Curve25519 keys and a real X25519 key pair made by the JDK.
 */
package com.wireguard.crypto

import java.util.Base64

/**
 * Unlike WireGuard's Key, this stub overrides no equals or hashCode, so two keys with the same
 * bytes are not equal.
 */
class Key private constructor(private val bytes: ByteArray) {

    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    fun toHex(): String = bytes.joinToString("") { String.format("%02x", it) }

    companion object {
        const val LENGTH = 32

        @Throws(KeyFormatException::class)
        fun fromBase64(text: String): Key {
            val bytes = try {
                Base64.getDecoder().decode(text)
            } catch (e: IllegalArgumentException) {
                throw KeyFormatException("key is not base64: $text")
            }
            if (bytes.size != LENGTH) {
                throw KeyFormatException("key must be $LENGTH bytes, not ${bytes.size}")
            }
            return Key(bytes)
        }

        /** The raw key is the last 32 bytes of the JDK's X.509 or PKCS#8 encoding. */
        internal fun fromEncoded(encoded: ByteArray): Key = Key(encoded.copyOfRange(encoded.size - LENGTH, encoded.size))
    }
}

class KeyFormatException(message: String) : Exception(message)

class KeyPair {
    val privateKey: Key
    val publicKey: Key

    init {
        val pair = java.security.KeyPairGenerator.getInstance("X25519").generateKeyPair()
        privateKey = Key.fromEncoded(pair.private.encoded)
        publicKey = Key.fromEncoded(pair.public.encoded)
    }
}
