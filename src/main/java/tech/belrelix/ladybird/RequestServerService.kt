/*
 * Loads the requestserverservice native library once, when the class initializes.
 */
package tech.belrelix.ladybird

class RequestServerService : LadybirdServiceBase("RequestServerService") {

    companion object {
        init {
            System.loadLibrary("requestserverservice")
        }
    }
}
