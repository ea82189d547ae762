/*
 * Keeps reported places on disk until they are handled. add writes the JSON metadata named by a
 * timestamp, and photoFile gives the matching image path under the same stamp. pending reads the
 * entries sorted by file name, and remove deletes both files for a stamp.
 */
package pl.peltanor.navi.data

import android.content.Context

import java.io.File

import org.json.JSONObject

/**
 * Lokalna kolejka zgłoszonych miejsc w katalogu files/miejsca:
 * {stamp}.json z opisem miejsca i opcjonalnie {stamp}.jpg ze zdjęciem.
 */
internal object MiejscaQueue {
    /**
     * Creates the directory on every access, so later reads and writes find it present.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "miejsca").apply { mkdirs() }

    fun photoFile(ctx: Context, stamp: Long) = File(dir(ctx), "$stamp.jpg")

    fun add(
        ctx: Context, stamp: Long, region: String, kategoria: String, nazwa: String,
        opis: String, lat: Double, lng: Double, accM: Int, hasPhoto: Boolean,
    ) {
        File(dir(ctx), "$stamp.json").writeText(
            JSONObject()
                .put("region", region).put("kategoria", kategoria).put("nazwa", nazwa)
                .put("opis", opis).put("lat", lat).put("lng", lng)
                .put("acc", accM).put("photo", hasPhoto)
                .toString(),
        )
    }

    /** Oczekujące miejsca, posortowane po nazwie pliku. */
    fun pending(ctx: Context): List<Item> =
        (dir(ctx).listFiles { f -> f.extension == "json" } ?: emptyArray())
            .sortedBy { it.name }
            .mapNotNull { f ->
                try {
                    // A file name that is not a number throws here, and that item is skipped.
                    val stamp = f.nameWithoutExtension.toLong()
                    val meta = JSONObject(f.readText())
                    // The photo is attached only when the metadata flags it and the file exists,
                    // so a flagged but missing image becomes null.
                    val ph = photoFile(ctx, stamp).takeIf { meta.optBoolean("photo") && it.exists() }
                    Item(stamp, meta, ph)
                } catch (_: Exception) { null } // nieczytelny plik jest pomijany
            }

    fun remove(ctx: Context, stamp: Long) {
        File(dir(ctx), "$stamp.json").delete()
        photoFile(ctx, stamp).delete()
    }

    data class Item(val stamp: Long, val meta: JSONObject, val photo: File?)
}
