/*
 * Binds one of the engine's helper services by name, giving each binding its own
 * LadybirdServiceConnection built from the IPC descriptor and resource directory. Binding
 * callbacks run on one shared background thread, and every connection is added to a list held by
 * this object.
 */
package tech.belrelix.ladybird

import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.Executors

object HelperServiceLauncher {
    private val connectionExecutor = Executors.newSingleThreadExecutor()
    private val connections = mutableListOf<LadybirdServiceConnection>()

    @JvmStatic
    fun bind(context: Context, serviceName: String, ipcFd: Int, resourceDir: String) {
        // An unknown name is logged, and the method returns before anything is bound.
        val serviceClass = when (serviceName) {
            "RequestServer" -> RequestServerService::class.java
            "ImageDecoder" -> ImageDecoderService::class.java
            "WebContent" -> WebContentService::class.java
            "MediaServer" -> MediaServerService::class.java
            "Compositor" -> CompositorService::class.java
            "AudioServer" -> AudioServerService::class.java
            else -> {
                Log.e("Ladybird", "Неизвестный сервис: $serviceName")
                return
            }
        }

        val connection = LadybirdServiceConnection(ipcFd, resourceDir).also {
            it.setOnDisconnect {
                Log.e("Ladybird", "Сервис $serviceName завершился")
            }
        }
        
        val intent = Intent(context, serviceClass)
        
        // BIND_AUTO_CREATE starts the service if it is not running; callbacks arrive on
        // connectionExecutor, not on the main thread.
        context.bindService(
            intent,
            Context.BIND_AUTO_CREATE,
            connectionExecutor,
            connection
        )
        connections.add(connection)
    }
}
