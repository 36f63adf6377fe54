/*
 * Decodes bitmap resources on a background dispatcher, strips their white matte, and keeps the
 * results in a shared, byte-bounded LRU cache. The cached method only hits once an asset's
 * dimensions are known. The load method reads and memoizes those dimensions, derives the sample
 * size from them, decodes under one mutex, and caches the result. Once registered as an
 * application component callback, the object shrinks or empties the cache under memory pressure.
 */
package com.branovio.xuanji.core.design

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object InkBitmaps : ComponentCallbacks2 {
    /**
     * Sized in bytes: the cache holds about 24 MiB (25,165,824 bytes) of pixels before evicting
     * the least recently used entries.
     */
    val cache = object : LruCache<InkBitmapKey, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: InkBitmapKey, value: Bitmap): Int = value.allocationByteCount
    }
    /**
     * Never evicted; cached needs an entry here to build the bitmap key.
     */
    private val bounds = ConcurrentHashMap<InkAssetKey, InkBounds>()
    val decodeMutex = Mutex()
    private val callbacksRegistered = AtomicBoolean(false)

    fun registerMemoryCallbacks(context: Context) {
        // compareAndSet limits registration to once per process, even across threads.
        if (callbacksRegistered.compareAndSet(false, true)) {
            context.applicationContext.registerComponentCallbacks(this)
        }
    }

    fun cached(request: InkRequestKey): Bitmap? = bounds[request.asset]?.let { assetBounds ->
        cache[InkBitmapKey(request.asset, assetBounds.sampleFor(request))]
    }

    /**
     * Two threads may miss together; putIfAbsent keeps the first entry, and each returns an equal
     * value.
     */
    fun readBounds(resources: Resources, resource: Int, asset: InkAssetKey): InkBounds = bounds[asset] ?: run {
        val metadata = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            inScaled = false
        }
        BitmapFactory.decodeResource(resources, resource, metadata)
        // A resource that is not a bitmap leaves outWidth at zero or -1 and fails here with
        // IllegalStateException.
        check(metadata.outWidth > 0 && metadata.outHeight > 0) {
            "Ink artwork must be a bitmap resource"
        }
        val decodedBounds = InkBounds(metadata.outWidth, metadata.outHeight)
        bounds.putIfAbsent(asset, decodedBounds)
        decodedBounds
    }

    suspend fun load(resources: Resources, resource: Int, request: InkRequestKey): Bitmap =
        withContext(Dispatchers.Default) {
            // A cache hit returns without waiting behind other decodes.
            cached(request)?.let { return@withContext it }
            decodeMutex.withLock {
                val assetBounds = readBounds(resources, resource, request.asset)
                val key = InkBitmapKey(request.asset, assetBounds.sampleFor(request))
                // Checked again because a caller waiting on the mutex may find its bitmap decoded
                // by the previous holder.
                cache[key]?.let { return@withLock it }
                val options = BitmapFactory.Options().apply {
                    inScaled = false
                    inSampleSize = key.sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    // Mutable because setPixels writes the processed pixels back into this bitmap.
                    inMutable = true
                }
                val bitmap = checkNotNull(BitmapFactory.decodeResource(resources, resource, options)) {
                    "Ink artwork could not be decoded"
                }
                try {
                    bitmap.setHasAlpha(true)
                    // Strip the white matte row by row, checking for cancellation every 16 rows.
                    val row = IntArray(bitmap.width)
                    for (y in 0 until bitmap.height) {
                        // Infix and binds tighter than ==, so this is true for y = 0, 16, 32 and
                        // so on.
                        if (y and 0xf == 0) {
                            coroutineContext.ensureActive()
                        }
                        bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
                        for (x in row.indices) {
                            row[x] = removeWhiteMatte(row[x])
                        }
                        bitmap.setPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
                    }
                    // Without this check, a cancelled caller's finished bitmap would be cached
                    // instead of recycled.
                    coroutineContext.ensureActive()
                    bitmap.prepareToDraw()
                    cache.put(key, bitmap)
                    bitmap
                } catch (e: Throwable) {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    throw e
                }
            }
        }

    override fun onTrimMemory(level: Int) {
        // BACKGROUND and higher levels empty the cache. Levels from RUNNING_LOW up to just below
        // BACKGROUND evict entries until at most 12 MiB remains, and lower levels do nothing.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            cache.evictAll()
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            cache.trimToSize(cache.maxSize() / 2)
        }
    }

    override fun onLowMemory() {
        cache.evictAll()
    }

    override fun onConfigurationChanged(newConfig: Configuration) = Unit
}
