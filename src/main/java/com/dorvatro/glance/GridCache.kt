package com.dorvatro.glance

import android.graphics.Bitmap

// Keeps drawn grid bitmaps so a repaint does not have to draw them again.
//
// Least recently used entries are evicted once the cache holds more than MAX_ENTRIES
// bitmaps or more than MAX_BYTES; the bitmap just drawn is never evicted.
internal object GridCache {

    private const val MAX_ENTRIES = 40
    /**
     * 8 MiB.
     */
    private const val MAX_BYTES = 8L shl 20

    /**
     * Access order is on, so iteration starts at the least recently used entry, and a lookup moves
     * its entry to the end.
     */
    private val kept = LinkedHashMap<String, Bitmap>(64, 0.75f, true)
    private var bytes = 0L

    @Synchronized
    fun clear() {
        kept.clear()
        bytes = 0
    }

    // Safely get bitmap from cache or draw it.
    @Synchronized
    fun get(key: String, draw: () -> Bitmap): Bitmap {
        val hit = kept[key]
        // A recycled bitmap counts as a miss; the put below replaces it.
        if (hit != null && !hit.isRecycled) return hit

        val fresh = draw()
        kept[key] = fresh
        // Summed afresh, as a bitmap recycled elsewhere reports no bytes, whatever it held when kept.
        bytes = kept.values.sumOf { it.allocationByteCount.toLong() }

        val eldest = kept.entries.iterator()
        // The size check and the skip below keep the fresh bitmap even when it alone exceeds
        // MAX_BYTES.
        while ((kept.size > MAX_ENTRIES || bytes > MAX_BYTES) && kept.size > 1 && eldest.hasNext()) {
            val entry = eldest.next()
            if (entry.value !== fresh) {
                bytes -= entry.value.allocationByteCount
                // Removed through the iterator so the loop can go on walking the map.
                eldest.remove()
            }
        }
        return fresh
    }

    // entries and bytes currently held
    @Synchronized
    fun held(): Pair<Int, Long> = kept.size to bytes
}
