/*
 * Loads the webcontentservice native library once, when the class initializes.
 */
package tech.belrelix.ladybird

class WebContentService : LadybirdServiceBase("WebContentService") {

    companion object {
        init {
            System.loadLibrary("webcontentservice")
        }
    }
}
