/*
 * Polls a small JSON manifest over HTTPS and reports an update when the manifest's versionCode is
 * higher than the installed package's. check throttles itself with a last-check timestamp in
 * SharedPreferences, then calls fetch for the body and parse to build an UpdateInfo. It saves the
 * timestamp whether the fetch succeeds or throws. sha256OfFile produces the lowercase hex digest
 * that the installer compares with the manifest's sha256 field.
 */
package tech.belrelix.ladybird

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Samodelny checker obnovleniy. Ideya: raz v N chasov tyanem nebolshoy JSON
 * (UPDATE_URL) — soderzhit versionCode, version, notes, url i sha256
 * skachivaemogo APK. Esli versionCode v JSON vyshe tekushchego
 * versionCode paketa — prishlo obnovlenie.
 *
 * Primer JSON:
 * {
 *   "versionCode": 12,
 *   "version": "0.1.11",
 *   "notes": "...",
 *   "url": "https://...",
 *   "sha256": "abcdef123456..."
 * }
 */
object UpdateChecker {
    // Server, ne chashche raza v 6 chasov (ili po `force=true`).
    private val UPDATE_URL: String
        get() = System.getProperty("ladybird.update.url", "https://updates.example/ladybird/latest.json")
    /**
     * SharedPreferences file that holds only the last-check timestamp.
     */
    private const val PREFS = "update_checker"
    private const val KEY_LAST_CHECK = "last_check_ms"
    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms; the L suffix makes the product a Long.
     */
    private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

    data class UpdateInfo(
        val versionName: String,
        val versionCode: Long,
        val url: String,
        val sha256: String,
        val notes: String,
    )

    /**
     * Both fields null means there is nothing to report: the check was throttled, or no newer
     * version was found; a non-null error means the check failed.
     */
    class CheckResult(val update: UpdateInfo?, val error: String?)

    fun currentVersionCode(context: Context): Long {
        return try {
            // Any failure yields 0, so any valid manifest, whose versionCode must be positive,
            // then counts as newer.
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: Exception) {
            0L
        }
    }

    fun currentVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (e: Exception) {
            "?"
        }
    }

    /**
     * Sync-check (zovem iz fonovogo potoka). force=false — uvazhaem CHECK_INTERVAL_MS.
     */
    fun check(context: Context, force: Boolean): CheckResult {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The stored default is 0, so the first call always goes to the network; with a last check
        // at 1,000,000 and now at 10,000,000, the gap of 9,000,000 is under 21,600,000, so the
        // call returns empty without fetching.
        if (!force && now - prefs.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) {
            return CheckResult(null, null)
        }
        return try {
            val body = fetch(UPDATE_URL)
            // Stored before parsing, so a malformed manifest is not fetched again until the
            // interval passes.
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
            val info = parse(body) ?: return CheckResult(null, "Не удалось разобрать latest.json")
            val current = currentVersionCode(context)
            if (info.versionCode > current) CheckResult(info, null) else CheckResult(null, null)
        } catch (e: Exception) {
            // Failures also reset the clock, so an error waits the full interval unless force is
            // true.
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
            CheckResult(null, "Не удалось проверить обновления: ${e.message}")
        }
    }

    private fun fetch(url: String): String {
        // Kachaem tolko po HTTPS (krome localhost).
        val parsed = URL(url)
        // Plain HTTP is accepted only for the two loopback host names; any other non-HTTPS URL
        // throws, and check turns that into an error result.
        if (parsed.host != "127.0.0.1" && parsed.host != "localhost" && parsed.protocol != "https") {
            throw IllegalArgumentException("обновления качаем только по HTTPS")
        }
        val conn = (parsed.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 15000
            setRequestProperty("User-Agent", "Ladybird/${currentVersionNameFallback()}")
        }
        return try {
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("HTTP $code")
            }
            conn.inputStream.bufferedReader().readText()
        } finally {
            // Runs on both the success and the throw path, releasing the connection either way.
            conn.disconnect()
        }
    }

    // Tol'ko dlya User-Agent.
    private fun currentVersionNameFallback(): String = "0.1.0"

    private fun parse(json: String): UpdateInfo? {
        return try {
            val o = JSONObject(json)
            val vc = o.optLong("versionCode", 0)
            val vn = o.optString("version")
            val url = o.optString("url")
            // A missing versionCode falls back to 0 and is rejected here, as is an empty version
            // or url; sha256 and notes may be empty.
            if (vc <= 0 || vn.isEmpty() || url.isEmpty()) return null
            // sha256 is lowercased to match the hex that sha256OfFile emits.
            UpdateInfo(
                versionName = vn,
                versionCode = vc,
                url = url,
                sha256 = o.optString("sha256").lowercase(),
                notes = o.optString("notes"),
            )
        } catch (e: Exception) {
            null
        }
    }

    // --------- SHA-256: sverka skachannogo APK s anonsrovannym ---------
    fun sha256OfFile(path: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        path.inputStream().use { ins ->
            val buf = ByteArray(256 * 1024)
            var n: Int
            // read returns -1 at end of stream, so the loop stops on any count of zero or less.
            while (ins.read(buf).also { n = it } > 0) {
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned (-1
        // becomes "ff"), so a 32-byte digest gives 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
