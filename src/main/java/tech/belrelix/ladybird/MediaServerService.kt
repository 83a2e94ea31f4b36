package tech.belrelix.ladybird

import android.os.Message

class MediaServerService : LadybirdServiceBase("MediaServerService") {

    companion object {
        init {
            System.loadLibrary("mediaserverservice")
        }
    }

    override fun handleServiceSpecificMessage(msg: Message): Boolean {
        return false
    }
}
