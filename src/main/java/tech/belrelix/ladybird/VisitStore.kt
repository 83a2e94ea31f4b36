package tech.belrelix.ladybird

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.net.URI

import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранилище посещённых сайтов: по одной записи [Visit] на хост.
 *
 * Записи [Visit] пишутся в SharedPreferences как JSON под ключом [KEY].
 * URL записи заменяется последним посещённым адресом этого хоста, а счётчик
 * растёт с каждым посещением.
 */
class VisitStore(context: Context) {

    private val prefs = context.getSharedPreferences("visits", Context.MODE_PRIVATE)

    /** Одна запись посещения: адрес, хост, счётчик, время и путь к иконке. */
    data class Visit(
        val url: String,
        val host: String,
        val count: Int,
        val lastVisit: Long,
        val faviconPath: String? = null
    )

    /** Считывает сохранённые записи посещений; при ошибке разбора отдаёт то, что успело прочитаться. */
    private fun load(): MutableList<Visit> {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        val out = mutableListOf<Visit>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("url", "")
                val host = o.optString("host", "")
                if (url.isEmpty() || host.isEmpty()) continue
                // An empty icon reads as null, matching save, which omits the key for null.
                val icon = o.optString("icon", "").ifEmpty { null }
                // Missing fields default to count 1 and time 0, so such entries rank as the
                // oldest.
                out.add(Visit(url, host, o.optInt("count", 1), o.optLong("last", 0L), icon))
            }
        } catch (e: Exception) {
            // Entries read before the error are kept, and the next save replaces the stored array
            // with just those.
            Log.w("LadybirdStart", "журнал посещений не разобрался: $e")
        }
        return out
    }

    /** Сохраняет не больше [MAX_ENTRIES] первых записей. */
    private fun save(visits: List<Visit>) {
        val arr = JSONArray()
        for (v in visits.take(MAX_ENTRIES)) {
            arr.put(JSONObject().apply {
                put("url", v.url)
                put("host", v.host)
                put("count", v.count)
                put("last", v.lastVisit)
                if (v.faviconPath != null) put("icon", v.faviconPath)
            })
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /** Учитывает посещённый [rawUrl]; служебные about:/file:/data: схемы пропускает. */
    fun record(rawUrl: String) {
        if (rawUrl.isEmpty()
            || rawUrl.startsWith("about:")
            || rawUrl.startsWith("file:")
            || rawUrl.startsWith("data:")) return
        val host = try {
            // A URI without a host, such as mailto:, yields null and nothing is recorded; a
            // malformed URI throws and is skipped the same way.
            URI(rawUrl).host ?: return
        } catch (e: Exception) {
            return
        }
        if (host.isEmpty()) return
        val visits = load()
        // Hosts are matched ignoring case, so "Example.com" and "example.com" share one entry and
        // keep the first stored spelling.
        val existing = visits.find { it.host.equals(host, ignoreCase = true) }
        if (existing != null) {
            // Поднимаем хост наверх, обновляем URL, счётчик и время;
            // путь к иконке остаётся прежним.
            visits.remove(existing)
            visits.add(existing.copy(
                url = rawUrl, count = existing.count + 1,
                lastVisit = System.currentTimeMillis()
            ))
        } else {
            visits.add(Visit(rawUrl, host, 1, System.currentTimeMillis(), null))
        }
        // Sorting newest first before saving means the cap in save drops the least recently
        // visited hosts; with 61 hosts, the oldest one is lost.
        save(visits.sortedByDescending { it.lastVisit })
    }

    /**
     * Записывает путь к иконке для уже сохранённого хоста, не трогая
     * URL, счётчик и время посещения.
     */
    fun setFavicon(host: String, path: String) {
        val visits = load()
        val idx = visits.indexOfFirst { it.host.equals(host, ignoreCase = true) }
        if (idx < 0) return // хост ещё не записан в журнал
        visits[idx] = visits[idx].copy(faviconPath = path)
        // Saved without re-sorting; the order loaded is the order last saved.
        save(visits)
    }

    /** Сбрасывает всю историю посещений. */
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    /**
     * Возвращает до [limit] записей с наибольшим числом посещений;
     * при равенстве первыми идут более свежие.
     */
    fun frequent(limit: Int): List<Visit> =
        load().sortedWith(compareByDescending<Visit> { it.count }.thenByDescending { it.lastVisit }).take(limit)

    /**
     * Возвращает до [limit] записей, посещённых последними.
     */
    fun recent(limit: Int): List<Visit> =
        load().sortedByDescending { it.lastVisit }.take(limit)

    companion object {
        const val MAX_ENTRIES = 60
        private const val KEY = "entries"
    }
}
