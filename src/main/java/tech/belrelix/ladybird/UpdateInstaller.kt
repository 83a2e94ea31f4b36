/*
 * Downloads the APK named by an UpdateInfo, checks its SHA-256 when the manifest supplies one, and
 * opens the system package installer. downloadAndInstall runs download and the hash check on a
 * background thread, then posts install to the UI thread. If the app may not request installs yet,
 * install stores the APK in pendingApk and opens the per-app settings screen. A later call to
 * retryIfReady resumes the install once that permission is granted. Every failure is logged and
 * shown as a long toast through notify.
 */
package tech.belrelix.ladybird

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fonovoe skachivanie APK + zapusk standartnogo instalyatora Android.
 * Pered zapuskom instalyatora sveryaem sha256 (esli on ukazan), choby ne
 * postavit' podmenennyy APK.
 */
object UpdateInstaller {
    private const val TAG = "LadybirdUpdate"

    // Zhdem, poka polzovatel' razreshit ustanovku iz nashego prilozheniya
    // (na Android 8+ eto per-app-nastrojka, ne glob'), i potom zapuskaem.
    private var pendingApk: File? = null
    /**
     * Held weakly so a pending install does not keep the activity from being collected;
     * retryIfReady clears it together with pendingApk.
     */
    private var pendingActivity: WeakReference<Activity>? = null

    /**
     * Returns at once; all network and file work runs on a thread named "update-download".
     */
    fun downloadAndInstall(activity: Activity, update: UpdateChecker.UpdateInfo) {
        Thread({
            try {
                val file = download(activity, update)
                // Pustoy sha256 v JSON — proverku propuskaem. Esli est' — sverku delaem vsegda.
                if (update.sha256.isNotEmpty()) {
                    val actual = UpdateChecker.sha256OfFile(file)
                    // The comparison ignores case, so an uppercase hex value in the manifest still
                    // matches.
                    if (!actual.equals(update.sha256, ignoreCase = true)) {
                        Log.e(TAG, "SHA-256 не совпал: ожидали ${update.sha256}, получили $actual")
                        // The mismatched file is removed so a later attempt downloads again
                        // instead of reusing it.
                        file.delete()
                        notify(activity, "Обновление повреждено (SHA-256 не совпал)")
                        return@Thread
                    }
                }
                // install starts activities, so it is posted back to the UI thread.
                activity.runOnUiThread { install(activity, file) }
            } catch (e: Exception) {
                Log.e(TAG, "не удалось скачать обновление: $e")
                notify(activity, "Не удалось скачать обновление: ${e.message}")
            }
        }, "update-download").start()
    }

    private fun download(activity: Activity, update: UpdateChecker.UpdateInfo): File {
        val url = URL(update.url)
        if (url.host != "127.0.0.1" && url.host != "localhost" && url.protocol != "https") {
            throw IllegalArgumentException("обновление качаем только по HTTPS")
        }
        // Files live under the app's private filesDir/updates, which is created if missing.
        val dir = File(activity.filesDir, "updates").apply { mkdirs() }
        // For version "0.1.11" the name is ladybird-0.1.11-arm64.apk.
        val out = File(dir, "ladybird-${update.versionName}-arm64.apk")
        // Bytes go to a fixed temporary name first, so the versioned file appears only after a
        // complete download.
        val tmp = File(dir, "ladybird-download.tmp")
        // Esli gotovyy APK uzhe est' i sha256 sovpadaet — zanovo ne kachaem.
        if (out.exists() && out.length() > 0 && update.sha256.isNotEmpty() &&
            UpdateChecker.sha256OfFile(out).equals(update.sha256, ignoreCase = true)
        ) {
            // A cached file is reused only when a hash is given and matches; without a sha256 the
            // APK is downloaded every time.
            return out
        }
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 60000
            instanceFollowRedirects = true
        }
        try {
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("HTTP $code")
            conn.inputStream.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output, 256 * 1024) }
            }
        } finally {
            conn.disconnect()
        }
        // The old file is deleted first because renameTo can fail when the target exists.
        if (out.exists()) out.delete()
        // renameTo reports failure only through false, so this becomes an exception that
        // downloadAndInstall shows to the user.
        if (!tmp.renameTo(out)) throw IllegalStateException("не удалось сохранить обновление")
        return out
    }

    private fun install(activity: Activity, apk: File) {
        // Na Android 8+ nuzhno vklyuchit' "ustanovka iz neizvestnykh istochnikov"
        // dlya etogo prilozheniya. Esli zapret — otkryvaem nastroyki.
        if (!canInstallPackages(activity)) {
            // Kept for retryIfReady to pick up after the user returns from settings.
            pendingApk = apk
            pendingActivity = WeakReference(activity)
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:${activity.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                notify(activity, "Разрешите установку из Ladybird и вернитесь — обновление продолжится")
            } catch (e: Exception) {
                notify(activity, "Разрешите установку неизвестных приложений в настройках")
            }
            return
        }
        try {
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and the catch below reports it.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "установщик недоступен: $e")
            notify(activity, "Не удалось открыть установщик: ${e.message}")
        }
    }

    /**
     * Does nothing when no install is pending, and drops the reference if the file is gone; while
     * permission is still missing it keeps the pending state so a later call can try again.
     */
    fun retryIfReady(activity: Activity) {
        val pending = pendingApk ?: return
        if (!pending.exists()) {
            pendingApk = null
            return
        }
        if (canInstallPackages(activity)) {
            // Cleared before install, which stores the APK again if permission turns out to be
            // missing.
            pendingApk = null
            pendingActivity = null
            install(activity, pending)
        }
    }

    private fun canInstallPackages(activity: Activity): Boolean {
        return try {
            activity.packageManager.canRequestPackageInstalls()
        } catch (e: Exception) {
            // Esli proverit' ne udalos' — schitaem razreshennym.
            true
        }
    }

    private fun notify(activity: Activity, msg: String) {
        // Callers include the download thread, so the toast is always shown on the UI thread.
        activity.runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }
}
