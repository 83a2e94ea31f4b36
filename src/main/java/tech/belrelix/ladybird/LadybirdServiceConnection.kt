/*
 * Turns a ServiceConnection callback into two Messenger messages to the bound service: the
 * resource folder path under KEY_RESOURCE_ROOT, then the raw ipcFd wrapped in a
 * ParcelFileDescriptor under KEY_IPC_SOCKET, sent in that order on every connection.
 */
package tech.belrelix.ladybird

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor

/** Hands a helper service its resource root, then its end of the engine's IPC socket. */
class LadybirdServiceConnection(private val ipcFd: Int, private val resourceDir: String) : ServiceConnection {
    /**
     * A no-op until setOnDisconnect replaces it, so a lost service is ignored by default.
     */
    private var onDisconnect: () -> Unit = {}

    fun setOnDisconnect(block: () -> Unit) {
        onDisconnect = block
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        val messenger = Messenger(service)
        messenger.send(Message.obtain(null, MSG_SET_RESOURCE_ROOT).apply {
            data.putString(KEY_RESOURCE_ROOT, resourceDir)
        })
        messenger.send(Message.obtain(null, MSG_TRANSFER_SOCKET).apply {
            data.putParcelable(KEY_IPC_SOCKET, ParcelFileDescriptor.fromFd(ipcFd))
        })
    }

    override fun onServiceDisconnected(name: ComponentName?) = onDisconnect()
}
