/*
 * Audio helper service: loading the class loads its native library, and it adds no message
 * handling.
 */
package tech.belrelix.ladybird

import android.os.Message

class AudioServerService : LadybirdServiceBase("AudioServerService") {

    companion object {
        init {
            System.loadLibrary("audioserverservice")
        }
    }

    override fun handleServiceSpecificMessage(msg: Message): Boolean {
        return false
    }
}
