package tech.belrelix.ladybird

import android.content.Context

import java.io.File

/**
 * Copies the files bundled as assets into the resource folder among the app's private files, where
 * the activity unpacks ladybird-assets.zip and the engine finds its resources.
 */
object TransferAssets {
    private const val RESOURCE_DIR = "ladybird"

    /** Returns the absolute path of the resource folder. */
    fun transferAssets(context: Context): String {
        val dir = File(context.filesDir, RESOURCE_DIR).apply { mkdirs() }
        for (name in context.assets.list("").orEmpty()) {
            // Folders among the assets cannot be opened as files, and are left out.
            val input = try { context.assets.open(name) } catch (e: Exception) { continue }
            input.use { File(dir, name).outputStream().use { output -> it.copyTo(output) } }
        }
        return dir.absolutePath
    }
}
