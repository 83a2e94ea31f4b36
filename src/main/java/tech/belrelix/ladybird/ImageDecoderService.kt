/*
 * Image decoder helper service: loading the class loads its native library, and unhandled messages
 * go to the base handler.
 */
package tech.belrelix.ladybird

import android.os.Message

class ImageDecoderService : LadybirdServiceBase("ImageDecoderService") {

    companion object {
        init {
            System.loadLibrary("imagedecoderservice")
        }
    }

    override fun handleServiceSpecificMessage(msg: Message): Boolean {
        return false
    }
}
