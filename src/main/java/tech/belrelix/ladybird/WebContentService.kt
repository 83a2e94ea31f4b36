package tech.belrelix.ladybird

import android.os.Message

class WebContentService : LadybirdServiceBase("WebContentService") {

    companion object {
        init {
            System.loadLibrary("webcontentservice")
        }
    }

    override fun handleServiceSpecificMessage(msg: Message): Boolean {
        return false
    }
}
