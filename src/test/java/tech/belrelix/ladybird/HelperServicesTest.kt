/*
 * Checks the helper service handoff under Robolectric. The test binds through
 * HelperServiceLauncher with a recording Messenger standing in for WebContentService, and checks
 * that the two messages arrive in order carrying the path and a descriptor. It then replays them
 * into the real service. Through the NativeSide shadow of LadybirdServiceBase, it checks that
 * native init receives the path and tag before the thread loop receives a valid socket.
 */
package tech.belrelix.ladybird

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HelperServicesTest.NativeSide::class])
class HelperServicesTest {
    /** Records what reaches the services' native side. */
    @Implements(value = LadybirdServiceBase::class, isInAndroidSdk = false)
    class NativeSide {
        /**
         * Shadowed, so the call is recorded here instead of reaching native code.
         */
        @Implementation
        fun initNativeCode(resourceDir: String, tagName: String) { calls.add("init $resourceDir $tagName") }

        @Implementation
        fun nativeThreadLoop(ipcSocket: Int) { calls.add("loop ${ipcSocket > 0}") }

        companion object { val calls = CopyOnWriteArrayList<String>() }
    }

    /**
     * Polls up to 100 times, 20 ms apart, running the main looper each time, so it waits about 2 s
     * at most.
     */
    private fun idleUntil(done: () -> Boolean) = repeat(100) {
        if (!done()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun bindHandsTheServiceItsResourceRootThenItsSocket() {
        val app = RuntimeEnvironment.getApplication()
        val received = CopyOnWriteArrayList<Message>()
        // Message.obtain(it) copies each message, since the looper recycles the original once the
        // handler returns.
        val recorder = Messenger(Handler(Looper.getMainLooper()) { received.add(Message.obtain(it)) })
        val component = ComponentName(app, WebContentService::class.java)
        // Binding this component returns the recorder's binder, so the connection's messages land
        // in received.
        shadowOf(app).setComponentNameAndServiceForBindService(component, recorder.binder)
        // The pipe gives two real descriptors: socket's fd goes to bind, and peer is later sent to
        // the service as its socket.
        val (socket, peer) = ParcelFileDescriptor.createPipe()
        HelperServiceLauncher.bind(app, "WebContent", socket.fd, "/data/res")
        idleUntil { received.size == 2 }
        assertEquals(listOf(MSG_SET_RESOURCE_ROOT, MSG_TRANSFER_SOCKET), received.map { it.what })
        assertEquals("/data/res", received[0].data.getString(KEY_RESOURCE_ROOT))
        assertNotNull(received[1].data.getParcelable(KEY_IPC_SOCKET, ParcelFileDescriptor::class.java))

        // The service's side. Robolectric reads no descriptor of a ParcelFileDescriptor made from a
        // raw fd, so the socket travels as the pipe's own end here.
        val service = Messenger(Robolectric.setupService(WebContentService::class.java).onBind(Intent()))
        service.send(Message.obtain(received[0]))
        service.send(Message.obtain(null, MSG_TRANSFER_SOCKET).apply { data.putParcelable(KEY_IPC_SOCKET, peer) })
        idleUntil { NativeSide.calls.size == 2 }
        // "loop true" only shows that the descriptor number was positive.
        assertEquals(listOf("init /data/res WebContentService", "loop true"), NativeSide.calls)

        val bound = shadowOf(app).boundServiceConnections.size
        // An unknown service name binds nothing, so the number of bound connections stays the
        // same.
        HelperServiceLauncher.bind(app, "Unknown", socket.fd, "/data/res")
        assertEquals(bound, shadowOf(app).boundServiceConnections.size)
        socket.close()
        peer.close()
    }
}
