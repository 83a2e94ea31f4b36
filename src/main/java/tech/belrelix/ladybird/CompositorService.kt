package tech.belrelix.ladybird

import android.os.Message

class CompositorService : LadybirdServiceBase("CompositorService") {

    companion object {
        init {
            System.loadLibrary("compositorservice")
        }
    }

    override fun handleServiceSpecificMessage(msg: Message): Boolean {
        return false
    }
}
