// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.source

import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * One media item: a single window. An empty uri, or a local file (file:// uri or a path) that does
 * not exist, cannot be played. Other schemes (http, https, content...) are not read here and have
 * an unknown duration. The duration of a local file is known when it is a PCM WAV file.
 */
class ExtractorMediaSource private constructor(
    val uri: Uri,
    val dataSourceFactory: DefaultDataSourceFactory
) : MediaSource {

    class Factory(private val dataSourceFactory: DefaultDataSourceFactory) {
        fun createMediaSource(uri: Uri): ExtractorMediaSource {
            return ExtractorMediaSource(uri, dataSourceFactory)
        }
    }

    override val windowCount: Int
        get() = 1

    override fun openWindow(index: Int): Long {
        if (index != 0)
            throw IndexOutOfBoundsException("No window $index in 1 window")
        if (uri.toString().isEmpty())
            throw ExoPlaybackException("Empty uri")
        val scheme = uri.scheme
        if (scheme != null && scheme != "file")
            return C.TIME_UNSET
        // A relative path is taken from the root, as on a device.
        val file = File("/", uri.path ?: "")
        if (!file.isFile)
            throw ExoPlaybackException("File not found: $file")
        return try {
            wavDurationMs(file)
        } catch (e: IOException) {
            throw ExoPlaybackException("Cannot read $file", e)
        }
    }
}

/** Duration of a PCM WAV file from its RIFF header, or C.TIME_UNSET when it is not one. */
private fun wavDurationMs(file: File): Long {
    RandomAccessFile(file, "r").use { input ->
        val header = ByteArray(12)
        if (input.length() < 12)
            return C.TIME_UNSET
        input.readFully(header)
        if (String(header, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(header, 8, 4, Charsets.US_ASCII) != "WAVE"
        )
            return C.TIME_UNSET
        var byteRate = 0L
        val chunkHeader = ByteArray(8)
        while (input.filePointer + 8 <= input.length()) {
            input.readFully(chunkHeader)
            val size = littleEndian(chunkHeader, 4, 4)
            val start = input.filePointer
            when (String(chunkHeader, 0, 4, Charsets.US_ASCII)) {
                "fmt " -> {
                    if (size < 16)
                        return C.TIME_UNSET
                    val format = ByteArray(16)
                    input.readFully(format)
                    val audioFormat = littleEndian(format, 0, 2)
                    // 1 is PCM, 0xFFFE is WAVE_FORMAT_EXTENSIBLE (PCM with more channels or bits).
                    if (audioFormat != 1L && audioFormat != 0xFFFEL)
                        return C.TIME_UNSET
                    byteRate = littleEndian(format, 8, 4)
                }
                "data" -> {
                    if (byteRate <= 0)
                        return C.TIME_UNSET
                    val dataSize = minOf(size, input.length() - start)
                    return dataSize * 1000 / byteRate
                }
            }
            // Chunks are padded to an even size.
            input.seek(start + size + (size and 1L))
        }
    }
    return C.TIME_UNSET
}

private fun littleEndian(bytes: ByteArray, offset: Int, count: Int): Long {
    var value = 0L
    for (i in count - 1 downTo 0)
        value = (value shl 8) or (bytes[offset + i].toLong() and 0xFF)
    return value
}
