package tech.belrelix.ladybird

import android.os.Message

class RequestServerService : LadybirdServiceBase("RequestServerService") {

    companion object {
        init {
            System.loadLibrary("requestserverservice")
        }
    }

    override fun handleServiceSpecificMessage(msg: Message): Boolean {
        return false
    }
}
