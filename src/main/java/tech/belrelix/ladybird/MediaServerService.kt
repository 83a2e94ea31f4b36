/*
 * Loads the mediaserverservice native library once, when the class initializes.
 */
package tech.belrelix.ladybird

class MediaServerService : LadybirdServiceBase("MediaServerService") {

    companion object {
        init {
            System.loadLibrary("mediaserverservice")
        }
    }
}
