/*
 * Loads the compositorservice native library once, when the class initializes.
 */
package tech.belrelix.ladybird

class CompositorService : LadybirdServiceBase("CompositorService") {

    companion object {
        init {
            System.loadLibrary("compositorservice")
        }
    }
}
