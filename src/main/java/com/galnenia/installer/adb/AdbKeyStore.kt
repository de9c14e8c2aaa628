/*
 * Supplies the ADB key pair stored in the app's files directory, generating it once and reading it
 * back from disk on every call.
 */
package com.galnenia.installer.adb

import android.content.Context
import dadb.AdbKeyPair
import java.io.File

object AdbKeyStore {

    private const val KEY_FILE = "adb_key"
    private const val PUB_KEY_FILE = "adb_key.pub"

    fun getKeyPair(context: Context): AdbKeyPair {
        val privateKey = File(context.filesDir, KEY_FILE)
        val publicKey = File(context.filesDir, PUB_KEY_FILE)

        // If either file is missing, a new pair is generated into both paths.
        if (privateKey.exists() && publicKey.exists()) {
            return AdbKeyPair.read(privateKey, publicKey)
        }

        // 首次运行：生成新密钥对
        AdbKeyPair.generate(privateKey, publicKey)
        return AdbKeyPair.read(privateKey, publicKey)
    }
}
