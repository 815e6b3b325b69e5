package com.solsalia.audioservice.coverter

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Copies the part [startMs, endMs) of an audio file into another file. WAV, AMR and ADTS AAC are
 * cut byte-exact, frame by frame; MP3 frames are copied as MediaExtractor reads them; other
 * containers are re-muxed with MediaExtractor/MediaMuxer, and a non-AAC track going into an m4a
 * file is re-encoded to AAC.
 * [progress] gets 0..100 and returns false to abort.
 */
internal class AudioCutter(
    private val srcPath: String,
    private val targetPath: String,
    private val startMs: Long,
    private val endMs: Long,
    private val progress: (Int) -> Boolean
) {
    /**
     * @return true when the target holds the cut.
     */
    fun cut(): Boolean {
        if (endMs <= startMs) {
            return false
        }
        File(targetPath).parentFile?.mkdirs()
        val srcExt = File(srcPath).extension.lowercase()
        val dstExt = File(targetPath).extension.lowercase()
        val done = if (srcExt == dstExt && srcExt == "wav") {
            cutWav()
        } else if (srcExt == dstExt && srcExt == "amr") {
            cutAmr()
        } else if (srcExt == dstExt && srcExt == "aac") {
            cutAdts()
        } else {
            cutWithExtractor(dstExt)
        }
        return done && progress(100)
    }

    private fun report(doneMs: Long): Boolean =
        progress(((doneMs - startMs) * 100 / (endMs - startMs)).coerceIn(0, 100).toInt())

    private fun cutWav(): Boolean {
        RandomAccessFile(srcPath, "r").use { src ->
            val riff = ByteArray(12)
            src.readFully(riff)
            if (String(riff, 0, 4, Charsets.US_ASCII) != "RIFF" || String(riff, 8, 4, Charsets.US_ASCII) != "WAVE") {
                return false
            }
            var fmt: ByteArray? = null
            var dataOffset = -1L
            var dataSize = 0L
            while (dataOffset < 0 && src.filePointer + 8 <= src.length()) {
                val id = ByteArray(4)
                src.readFully(id)
                val size = Integer.reverseBytes(src.readInt()).toLong() and 0xffffffffL
                when (String(id, Charsets.US_ASCII)) {
                    "fmt " -> {
                        fmt = ByteArray(size.toInt())
                        src.readFully(fmt)
                        src.seek(src.filePointer + (size and 1))
                    }
                    "data" -> {
                        dataOffset = src.filePointer
                        dataSize = size
                    }
                    else -> src.seek(src.filePointer + size + (size and 1))
                }
            }
            val format = fmt
            if (format == null || format.size < 16 || dataOffset < 0) {
                return false
            }
            val fields = ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN)
            val byteRate = fields.getInt(8).toLong()
            val blockAlign = fields.getShort(12).toLong()
            // A header whose sizes were never written: the data runs to the end of the file.
            val available = src.length() - dataOffset
            if (dataSize == 0L || dataSize > available) {
                dataSize = available
            }
            val from = minOf(dataSize, startMs * byteRate / 1000 / blockAlign * blockAlign)
            val to = minOf(dataSize, endMs * byteRate / 1000 / blockAlign * blockAlign)
            if (to <= from) {
                return false
            }
            val length = to - from
            val pad = format.size and 1
            val header = ByteBuffer.allocate(28 + format.size + pad).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray(Charsets.US_ASCII))
            header.putInt((20 + format.size + pad + length).toInt())
            header.put("WAVEfmt ".toByteArray(Charsets.US_ASCII))
            header.putInt(format.size)
            header.put(format)
            header.put(ByteArray(pad))
            header.put("data".toByteArray(Charsets.US_ASCII))
            header.putInt(length.toInt())
            FileOutputStream(targetPath).use { out ->
                out.write(header.array())
                src.seek(dataOffset + from)
                val buffer = ByteArray(64 * 1024)
                var copied = 0L
                while (copied < length) {
                    val n = src.read(buffer, 0, minOf(buffer.size.toLong(), length - copied).toInt())
                    if (n < 0) {
                        break
                    }
                    out.write(buffer, 0, n)
                    copied += n
                    if (!progress((copied * 100 / length).toInt())) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * AMR storage format: a magic line, then frames of 20 ms whose size follows from the frame
     * type in their first byte.
     */
    private fun cutAmr(): Boolean {
        BufferedInputStream(FileInputStream(srcPath)).use { input ->
            val head = ByteArray(AMR_WB_MAGIC.size)
            input.mark(head.size)
            val headLength = readFully(input, head, 0, head.size)
            input.reset()
            val sizes: IntArray
            val magic: ByteArray
            if (headLength == AMR_WB_MAGIC.size && head.contentEquals(AMR_WB_MAGIC)) {
                sizes = AMR_WB_FRAME_SIZES
                magic = AMR_WB_MAGIC
            } else if (headLength >= AMR_NB_MAGIC.size && head.copyOf(AMR_NB_MAGIC.size).contentEquals(AMR_NB_MAGIC)) {
                sizes = AMR_NB_FRAME_SIZES
                magic = AMR_NB_MAGIC
            } else {
                return false
            }
            input.skip(magic.size.toLong())
            var frames = 0
            FileOutputStream(targetPath).use { out ->
                out.write(magic)
                val frame = ByteArray(64)
                var timeMs = 0L
                while (timeMs < endMs) {
                    val toc = input.read()
                    if (toc < 0) {
                        break
                    }
                    val size = sizes[(toc shr 3) and 0x0F]
                    frame[0] = toc.toByte()
                    if (readFully(input, frame, 1, size - 1) < size - 1) {
                        break
                    }
                    if (timeMs >= startMs) {
                        out.write(frame, 0, size)
                        frames++
                        if (!report(timeMs)) {
                            return false
                        }
                    }
                    timeMs += 20
                }
            }
            return frames > 0
        }
    }

    /**
     * ADTS: each frame has a 7 or 9 byte header with its length, sample rate and 1024-sample
     * block count.
     */
    private fun cutAdts(): Boolean {
        BufferedInputStream(FileInputStream(srcPath)).use { input ->
            var frames = 0
            FileOutputStream(targetPath).use { out ->
                val header = ByteArray(7)
                var body = ByteArray(2048)
                var samples = 0L
                while (true) {
                    if (readFully(input, header, 0, 7) < 7) {
                        break
                    }
                    val h = IntArray(7) { header[it].toInt() and 0xFF }
                    if (h[0] != 0xFF || (h[1] and 0xF0) != 0xF0) {
                        break
                    }
                    val rate = ADTS_SAMPLE_RATES.getOrElse((h[2] shr 2) and 0x0F) { 0 }
                    val frameLength = ((h[3] and 0x03) shl 11) or (h[4] shl 3) or (h[5] shr 5)
                    if (rate == 0 || frameLength < 7) {
                        break
                    }
                    if (body.size < frameLength - 7) {
                        body = ByteArray(frameLength - 7)
                    }
                    if (readFully(input, body, 0, frameLength - 7) < frameLength - 7) {
                        break
                    }
                    val timeMs = samples * 1000 / rate
                    if (timeMs >= endMs) {
                        break
                    }
                    if (timeMs >= startMs) {
                        out.write(header)
                        out.write(body, 0, frameLength - 7)
                        frames++
                        if (!report(timeMs)) {
                            return false
                        }
                    }
                    samples += 1024L * ((h[6] and 0x03) + 1)
                }
            }
            return frames > 0
        }
    }

    private fun cutWithExtractor(dstExt: String): Boolean {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(srcPath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return false
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            if (dstExt == "mp3") {
                // MediaMuxer has no MP3 output; MP3 frames carry their own headers and need none.
                return copyFrames(extractor, format) > 0
            }
            muxer = MediaMuxer(targetPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val samples = if (dstExt == "m4a" && format.getString(MediaFormat.KEY_MIME) != MediaFormat.MIMETYPE_AUDIO_AAC) {
                transcode(extractor, format, muxer)
            } else {
                remux(extractor, format, muxer)
            }
            if (samples <= 0) {
                return false
            }
            muxer.stop()
            return true
        } finally {
            extractor.release()
            try {
                muxer?.release()
            } catch (e: IllegalStateException) {
                // A muxer that got no samples cannot be stopped; the target is deleted anyway.
            }
        }
    }

    /**
     * @return the number of samples written, or -1 when aborted.
     */
    private fun remux(extractor: MediaExtractor, format: MediaFormat, muxer: MediaMuxer): Int {
        val track = muxer.addTrack(format)
        muxer.start()
        val info = MediaCodec.BufferInfo()
        return forEachSample(extractor, format) { buffer, length, timeUs ->
            val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            info.set(0, length, timeUs - startMs * 1000, flags)
            muxer.writeSampleData(track, buffer, info)
        }
    }

    /**
     * Writes the samples of the range to the target as they are.
     * @return the number of samples written, or -1 when aborted.
     */
    private fun copyFrames(extractor: MediaExtractor, format: MediaFormat): Int =
        FileOutputStream(targetPath).channel.use { out ->
            forEachSample(extractor, format) { buffer, length, _ ->
                buffer.position(0).limit(length)
                out.write(buffer)
            }
        }

    /**
     * Hands each sample of the range to [write] with its length and time, reporting progress.
     * @return the number of samples handed on, or -1 when aborted.
     */
    private fun forEachSample(extractor: MediaExtractor, format: MediaFormat, write: (ByteBuffer, Int, Long) -> Unit): Int {
        val size = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 256 * 1024
        val buffer = ByteBuffer.allocate(size)
        var samples = 0
        while (true) {
            val length = extractor.readSampleData(buffer, 0)
            val timeUs = extractor.sampleTime
            if (length < 0 || timeUs >= endMs * 1000) {
                break
            }
            if (timeUs >= startMs * 1000) {
                write(buffer, length, timeUs)
                samples++
                if (!report(timeUs / 1000)) {
                    return -1
                }
            }
            extractor.advance()
        }
        return samples
    }

    /**
     * Decodes the track to PCM and encodes it to AAC.
     * @return the number of samples written, or -1 when aborted.
     */
    private fun transcode(extractor: MediaExtractor, format: MediaFormat, muxer: MediaMuxer): Int {
        val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val aacFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
        aacFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        aacFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000)
        val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val writer = EncodedWriter(muxer)
        try {
            decoder.configure(format, null, null, 0)
            decoder.start()
            encoder.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            val info = MediaCodec.BufferInfo()
            val bytesPerSecond = sampleRate.toLong() * channels * 2
            var inputDone = false
            var decoderDone = false
            while (!writer.done) {
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val length = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        val timeUs = extractor.sampleTime
                        if (length < 0 || timeUs >= endMs * 1000) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(index, 0, length, timeUs, 0)
                            extractor.advance()
                            if (!report(timeUs / 1000)) {
                                return -1
                            }
                        }
                    }
                }
                if (!decoderDone) {
                    val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (index >= 0) {
                        val pcm = decoder.getOutputBuffer(index)!!
                        pcm.position(info.offset)
                        pcm.limit(info.offset + info.size)
                        decoderDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val timeUs = maxOf(0L, info.presentationTimeUs - startMs * 1000)
                        encode(encoder, pcm, timeUs, bytesPerSecond, decoderDone, writer)
                        decoder.releaseOutputBuffer(index, false)
                    }
                }
                writer.drain(encoder)
            }
            return writer.samples
        } finally {
            decoder.release()
            encoder.release()
        }
    }

    /**
     * Queues the PCM into the encoder, in as many input buffers as it takes.
     */
    private fun encode(encoder: MediaCodec, pcm: ByteBuffer, timeUs: Long, bytesPerSecond: Long, last: Boolean, writer: EncodedWriter) {
        var consumed = 0L
        var queuedEnd = !last
        while (pcm.hasRemaining() || !queuedEnd) {
            val index = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) {
                writer.drain(encoder)
                continue
            }
            val input = encoder.getInputBuffer(index)!!
            input.clear()
            val length = minOf(input.remaining(), pcm.remaining())
            val piece = pcm.duplicate()
            piece.limit(pcm.position() + length)
            input.put(piece)
            pcm.position(pcm.position() + length)
            val end = last && !pcm.hasRemaining()
            encoder.queueInputBuffer(index, 0, length, timeUs + consumed * 1000000 / bytesPerSecond,
                if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
            consumed += length
            if (end) {
                queuedEnd = true
            }
        }
    }

    /**
     * Moves the encoder's output into the muxer, which starts once the output format is known.
     */
    private class EncodedWriter(private val muxer: MediaMuxer) {
        private val info = MediaCodec.BufferInfo()
        private var track = -1
        var samples = 0
        var done = false

        fun drain(encoder: MediaCodec) {
            while (!done) {
                val index = encoder.dequeueOutputBuffer(info, 0)
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                } else if (index >= 0) {
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, encoder.getOutputBuffer(index)!!, info)
                        samples++
                    }
                    encoder.releaseOutputBuffer(index, false)
                    done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }
        }
    }

    private fun readFully(input: InputStream, buffer: ByteArray, offset: Int, length: Int): Int {
        var total = 0
        while (total < length) {
            val n = input.read(buffer, offset + total, length - total)
            if (n < 0) {
                break
            }
            total += n
        }
        return total
    }

    companion object {
        private const val TIMEOUT_US = 10000L
        private val AMR_NB_MAGIC = "#!AMR\n".toByteArray(Charsets.US_ASCII)
        private val AMR_WB_MAGIC = "#!AMR-WB\n".toByteArray(Charsets.US_ASCII)
        // Frame sizes in bytes, frame-type byte included, by frame type (3GPP TS 26.101 / 26.201).
        private val AMR_NB_FRAME_SIZES = intArrayOf(13, 14, 16, 18, 20, 21, 27, 32, 6, 7, 6, 6, 1, 1, 1, 1)
        private val AMR_WB_FRAME_SIZES = intArrayOf(18, 24, 33, 37, 41, 47, 51, 59, 61, 6, 1, 1, 1, 1, 1, 1)
        private val ADTS_SAMPLE_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350)
    }
}
