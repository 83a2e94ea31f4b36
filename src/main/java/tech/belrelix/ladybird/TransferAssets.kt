package tech.belrelix.ladybird

import android.content.Context

import java.io.File

/**
 * Copies the bundled asset archive into the resource folder among the app's private files, where
 * the activity unpacks it and the engine finds its resources.
 */
object TransferAssets {
    private const val RESOURCE_DIR = "ladybird"
    private const val ARCHIVE = "ladybird-assets.zip"

    /** Returns the absolute path of the resource folder. */
    fun transferAssets(context: Context): String {
        val dir = File(context.filesDir, RESOURCE_DIR).apply { mkdirs() }
        context.assets.open(ARCHIVE).use { input ->
            File(dir, ARCHIVE).outputStream().use { output -> input.copyTo(output) }
        }
        return dir.absolutePath
    }
}
