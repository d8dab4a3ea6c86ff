package com.selvaza.adbstore

import android.content.Context
import android.util.Base64
import android.util.Log
import android.widget.Toast
import com.tananaev.adblib.AdbBase64
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 透過 adblib 函式庫與 ADB 守護進程通訊的輔助類別。
 *
 * 此類別處理建立與管理指令執行所需的 ADB 連接與加密金鑰。
 */
class AdbHelper(context: Context) {

    // 使用弱引用來持有 Context。
    private val contextRef = WeakReference(context)
    private val TAG = "AdbHelper"

    // 金鑰檔案名稱
    private val publicKeyName = "public.key"
    private val privateKeyName = "private.key"

    companion object {
        /**
         * 安全地將一個路徑字串用於 Shell 環境。
         * 它不撰寫任何跳脫邏輯，而是採用 Base64 編碼來處理特殊字元。
         *
         * 輸入: `/path/to/a b'c"d`
         * 輸出: `"$(echo 'L3BhdGgvdG8vYSBiJ2MiZA==' | base64 -d)"`
         *
         * @param path 要進行跳脫的原始路徑字串。
         * @return 一個安全，可以直接在 Shell 中使用的字串。
         */
        fun shPath(path: String): String {
            // NO_WRAP keeps the encoding on one line, and the Base64 alphabet contains no single
            // quote, so the value cannot break out of the quoted echo argument.
            val base64Path = Base64.encodeToString(path.toByteArray(), Base64.NO_WRAP)
            // 透過一個子殻命令來執行 base64 解碼，如此，這個解碼過程的輸出的字串，會被當作是路徑來使用。
            return "\"\$(echo '$base64Path' | base64 -d)\""
        }
    }

    /**
     * 透過 adblib 連接到本地 ADB 守護進程來執行一個 shell 指令。
     * @param command 要執行的 shell 指令。
     * @param silent 如果為 true，則不顯示 Toast 通知。
     * @param callback 在指令執行完成後透過 (成功/失敗, 輸出結果) 呼叫。
     */
    fun executeCommand(
        command: String,
        silent: Boolean = false,
        callback: ((Boolean, String) -> Unit)? = null
    ) {
        // If the context has already been collected, this returns without ever calling the
        // callback.
        val context = contextRef.get() ?: return
        // A fresh scope is made on each call and is not tied to any lifecycle; the network work
        // runs off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            var success = false
            var output = ""
            var connection: AdbConnection? = null
            var socket: Socket? = null

            try {
                // The constructor connects immediately, so a daemon that is not listening throws
                // here and ends up in the catch block.
                socket = Socket("127.0.0.1", 5555)
                // A new pair is generated only when reading returns null, so unreadable key files
                // get overwritten by a new pair.
                val crypto = readCryptoConfig(context.filesDir) ?: writeNewCryptoConfig(context.filesDir)

                if (crypto == null) {
                    throw IllegalStateException("無法建立或讀取 ADB 金鑰。")
                }

                connection = AdbConnection.create(socket, crypto)
                // This blocks until the daemon accepts this key.
                connection.connect()
                val adbStream = connection.open("shell:$command")

                val outputStream = ByteArrayOutputStream()
                // The loop ends only when read throws, which is how end of stream is detected; any
                // exception ends it.
                while (true) {
                    try {
                        outputStream.write(adbStream.read())
                    } catch (e: Exception) {
                        break
                    }
                }
                try {
                    adbStream.close()
                } catch (ce: Exception) {
                    // ignore
                }
                output = String(outputStream.toByteArray()).trim()

                Log.d(TAG, "指令 '$command' 已透過 ADB 成功傳送")
                Log.d(TAG, "執行結果: $output")

                // 檢查輸出是否包含 "Success"
                success = output.contains("Success", ignoreCase = true)

                // For example, output "Success" gives true, while an empty output gives false even
                // if the command ran.
                if (!silent) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, if (success) "指令執行成功" else "指令執行完畢", Toast.LENGTH_SHORT).show()
                    }
                }

            } catch (e: Exception) {
                // On failure, success stays false and the callback receives the exception message.
                output = e.message ?: "未知錯誤"
                Log.e(TAG, "ADB 指令執行失敗: $output", e)
                if (!silent) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "錯誤: $output", Toast.LENGTH_LONG).show()
                    }
                }
                // This restores the interrupt flag that catching the exception cleared.
                if (e is InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            } finally {
                // Without a connection, the socket it would have closed is closed here.
                if (connection != null) connection.close() else socket?.close()
                // Because it runs in finally, the callback fires on the main thread on both paths.
                withContext(Dispatchers.Main) {
                    callback?.invoke(success, output)
                }
            }
        }
    }

    /**
     * 從內部儲存媒體中讀取現有的 ADB 加密金鑰配置，如果不存在則回傳 null。
     */
    private fun readCryptoConfig(dataDir: File?): AdbCrypto? {
        if (dataDir == null) return null

        val pubKey = File(dataDir, publicKeyName)
        val privKey = File(dataDir, privateKeyName)

        // Both files must exist, otherwise null is returned and the caller generates a new pair.
        if (!pubKey.exists() || !privKey.exists()) return null

        return try {
            AdbCrypto.loadAdbKeyPair(AndroidBase64(), privKey, pubKey)
        } catch (e: Exception) {
            // Returning null on a failed load makes executeCommand regenerate the keys.
            null
        }
    }

    /**
     * 產生新的 ADB 加密金鑰並將其儲存到內部儲存體中。
     */
    private fun writeNewCryptoConfig(dataDir: File?): AdbCrypto? {
        if (dataDir == null) return null

        val pubKey = File(dataDir, publicKeyName)
        val privKey = File(dataDir, privateKeyName)

        // A failure while saving discards the generated pair and returns null.
        return try {
            val crypto = AdbCrypto.generateAdbKeyPair(AndroidBase64())
            crypto.saveAdbKeyPair(privKey, pubKey)
            crypto
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 一個簡單的 AdbBase64 實做，供 adblib 使用。
     */
    class AndroidBase64 : AdbBase64 {
        /**
         * NO_WRAP produces output without line breaks.
         */
        override fun encodeToString(data: ByteArray): String {
            return Base64.encodeToString(data, Base64.NO_WRAP)
        }
    }
}
