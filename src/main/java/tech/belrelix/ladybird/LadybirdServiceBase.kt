package tech.belrelix.ladybird

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor

// Коды сообщений для сервисов
const val MSG_SET_RESOURCE_ROOT = 1
/**
 * Codes are matched by value, so each must stay distinct.
 */
const val MSG_TRANSFER_SOCKET = 2

/** Bundle keys of the two messages. */
const val KEY_RESOURCE_ROOT = "resourceRoot"
const val KEY_IPC_SOCKET = "ipcSocket"

/**
 * A helper process of the engine. Its Messenger takes the resource root, which starts the native
 * side, then the IPC socket, whose loop runs on a thread of its own.
 */
abstract class LadybirdServiceBase(private val tagName: String) : Service() {
    private val messenger = Messenger(IncomingHandler())

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    /** Returns true when the service handled [msg] itself; by default it handles none. */
    open fun handleServiceSpecificMessage(msg: Message): Boolean = false

    private external fun initNativeCode(resourceDir: String, tagName: String)
    private external fun nativeThreadLoop(ipcSocket: Int)

    private inner class IncomingHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_SET_RESOURCE_ROOT ->
                    initNativeCode(msg.data.getString(KEY_RESOURCE_ROOT) ?: "", tagName)
                MSG_TRANSFER_SOCKET -> {
                    @Suppress("DEPRECATION") // the typed form needs API 33
                    val socket = msg.data.getParcelable<ParcelFileDescriptor>(KEY_IPC_SOCKET)
                        ?: return
                    // The thread holds the descriptor open for as long as the loop runs.
                    Thread({ nativeThreadLoop(socket.fd) }, "$tagName-ipc").start()
                }
                else -> if (!handleServiceSpecificMessage(msg)) super.handleMessage(msg)
            }
        }
    }
}
