/*
 * Implements the receiving side of an HTTP/2 connection. ConnectionReader parses frames on
 * whatever thread runs it, handing SETTINGS to the task queue and registering a PeerStream for
 * HEADERS on a new id before scheduling LambdaTask 5. Writer serializes outgoing frames under its
 * own lock, PeerConnection guards its stream map with its monitor, and each PeerStream closes only
 * once. When the input ends or fails, the connection sends GOAWAY, closes all streams and then
 * closes the writer.
 */
package unnamed

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executor

/** HTTP/2 error codes (RFC 9113, section 7). */
enum class FrameError(@JvmField val code: Int) {
    NO_ERROR(0),
    PROTOCOL_ERROR(1),
    INTERNAL_ERROR(2),
    FLOW_CONTROL_ERROR(3),
    SETTINGS_TIMEOUT(4),
    STREAM_CLOSED(5),
    FRAME_SIZE_ERROR(6),
    REFUSED_STREAM(7),
    CANCEL(8),
    COMPRESSION_ERROR(9),
    CONNECT_ERROR(10),
    ENHANCE_YOUR_CALM(11),
    INADEQUATE_SECURITY(12),
    HTTP_1_1_REQUIRED(13),
}

/** SETTINGS values by identifier (RFC 9113, 6.5.2); [mask] has bit `id` set for each value given. */
class PeerSettings {
    @JvmField
    var mask = 0

    @JvmField
    val values = IntArray(COUNT)

    fun set(id: Int, value: Int): PeerSettings {
        // Ids outside 0 until COUNT are ignored, so an entry with id 12 sets neither a bit nor a
        // value.
        if (id in 0 until COUNT) {
            mask = mask or (1 shl id)
            values[id] = value
        }
        return this
    }

    fun isSet(id: Int): Boolean = mask and (1 shl id) != 0

    /**
     * Without an INITIAL_WINDOW_SIZE entry, the protocol default of 65535 applies.
     */
    fun initialWindowSize(): Int = if (isSet(INITIAL_WINDOW_SIZE)) values[INITIAL_WINDOW_SIZE] else DEFAULT_INITIAL_WINDOW_SIZE

    fun maxFrameSize(default: Int): Int = if (isSet(MAX_FRAME_SIZE)) values[MAX_FRAME_SIZE] else default

    companion object {
        const val HEADER_TABLE_SIZE = 1
        const val INITIAL_WINDOW_SIZE = 4
        const val MAX_FRAME_SIZE = 5
        const val COUNT = 10
        const val DEFAULT_INITIAL_WINDOW_SIZE = 65535
    }
}

/**
 * One HTTP/2 connection as the receiving peer sees it: its open [streams], the settings the peer
 * sent ([peerSettings]), the frame [writer], and the [taskQueue] its listener callbacks run on.
 */
class PeerConnection(
    @JvmField val connectionName: String,
    @JvmField val listener: Listener,
    output: OutputStream,
    @JvmField val taskQueue: Executor,
) {
    @JvmField
    val writer = Writer(output)

    @JvmField
    var peerSettings = PeerSettings()

    @JvmField
    val streams: MutableMap<Int, PeerStream> = LinkedHashMap()

    @Volatile
    var isShutdown = false
        private set

    /** Registers the stream the peer opened with [id]; null once the connection is shut down. */
    fun openStream(id: Int): PeerStream? = synchronized(this) {
        // The return leaves openStream itself with null; an id that is already open also gives
        // null.
        if (isShutdown || streams.containsKey(id)) return null
        // The send window starts at the peer's initial window size as known at this moment.
        PeerStream(id, this, peerSettings.initialWindowSize().toLong()).also { streams[id] = it }
    }

    internal fun removeStream(id: Int) {
        synchronized(this) { streams.remove(id) }
    }

    /** Sends GOAWAY with [connectionCode], closes every stream with [streamCode], then the writer. */
    fun close(connectionCode: FrameError, streamCode: FrameError, cause: IOException?) {
        val open = synchronized(this) {
            // Only the first call goes on; later calls return at once.
            if (isShutdown) return
            isShutdown = true
            // The streams are copied under the lock because closeLocally removes each one from the
            // map while the loop below runs.
            streams.values.toList()
        }
        try {
            // The last stream id is the highest still open, or 0 with none; a failed write is
            // ignored so the streams still get closed.
            writer.goAway(open.maxOfOrNull { it.id } ?: 0, connectionCode)
        } catch (ignored: IOException) {
        }
        for (stream in open) stream.closeLocally(streamCode, cause)
        try {
            writer.close()
        } catch (ignored: IOException) {
        }
    }

    /** What the connection tells its owner. */
    abstract class Listener {
        /** A stream the peer opened; throwing an IOException closes that stream. */
        abstract fun onStream(stream: PeerStream)

        /** The peer's settings, merged, after they were acknowledged. */
        open fun onSettings(connection: PeerConnection, settings: PeerSettings) {}
    }

    /** Writes frames; callers that need several frames in a row hold its lock. */
    class Writer(output: OutputStream) {
        private val out = DataOutputStream(output)
        /**
         * 16384 is the protocol's initial maximum frame size, kept until the peer's SETTINGS say
         * otherwise.
         */
        private var maxFrameSize = 16384
        private var closed = false

        val frameSizeLimit: Int get() = synchronized(this) { maxFrameSize }

        /** Takes the peer's frame size and acknowledges its SETTINGS. */
        fun applyAndAckSettings(settings: PeerSettings) = synchronized(this) {
            if (closed) throw IOException("closed")
            maxFrameSize = settings.maxFrameSize(maxFrameSize)
            // The acknowledgement is an empty SETTINGS frame on stream 0 with the ACK flag set.
            header(0, 0, TYPE_SETTINGS, FLAG_ACK)
            out.flush()
        }

        fun rstStream(streamId: Int, error: FrameError) = synchronized(this) {
            if (closed) throw IOException("closed")
            // Example: a CANCEL reset writes a 9-byte header with length 4 and type 3, then the
            // code 8.
            header(streamId, 4, TYPE_RST_STREAM, 0)
            out.writeInt(error.code)
            out.flush()
        }

        fun goAway(lastStreamId: Int, error: FrameError) = synchronized(this) {
            if (closed) throw IOException("closed")
            header(0, 8, TYPE_GOAWAY, 0)
            out.writeInt(lastStreamId)
            out.writeInt(error.code)
            out.flush()
        }

        fun close() = synchronized(this) {
            if (closed) return@synchronized
            closed = true
            out.close()
        }

        private fun header(streamId: Int, length: Int, type: Int, flags: Int) {
            // The 9-byte header is a 24-bit big-endian length, the type, the flags, then the
            // stream id with its top bit cleared.
            out.writeByte(length ushr 16 and 0xff)
            out.writeByte(length ushr 8 and 0xff)
            out.writeByte(length and 0xff)
            out.writeByte(type)
            out.writeByte(flags)
            out.writeInt(streamId and 0x7fffffff)
        }
    }

    companion object {
        const val TYPE_HEADERS = 1
        const val TYPE_RST_STREAM = 3
        const val TYPE_SETTINGS = 4
        const val TYPE_GOAWAY = 7
        const val FLAG_ACK = 1
    }
}

/** One stream of a [PeerConnection]; [sendWindow] is how many bytes may still be sent on it. */
class PeerStream(@JvmField val id: Int, @JvmField val connection: PeerConnection, initialWindow: Long) {
    @JvmField
    var sendWindow: Long = initialWindow

    @Volatile
    var errorCode: FrameError? = null
        private set

    @Volatile
    var errorException: IOException? = null
        private set

    /** Closes the stream with [error] and tells the peer (RST_STREAM). */
    fun close(error: FrameError, cause: IOException?) {
        // RST_STREAM goes out only when this call did the closing, so a repeated close sends
        // nothing.
        if (closeLocally(error, cause)) connection.writer.rstStream(id, error)
    }

    /** Closes the stream without telling the peer; false if it was closed already. */
    internal fun closeLocally(error: FrameError, cause: IOException?): Boolean {
        synchronized(this) {
            // The first error wins; later calls change nothing and return false.
            if (errorCode != null) return false
            errorCode = error
            errorException = cause
            (this as java.lang.Object).notifyAll()
        }
        // Removed from the connection only after the stream's lock is released, so the two locks
        // are not held together here.
        connection.removeStream(id)
        return true
    }
}

/**
 * Reads the peer's frames for [connection] until the input ends: SETTINGS go to the writer's
 * queue (LambdaTask 6), a new stream's HEADERS to the listener (LambdaTask 5); other frames are
 * skipped.
 */
class ConnectionReader(@JvmField val connection: PeerConnection, input: InputStream) : Runnable {
    private val input = DataInputStream(input)

    override fun run() {
        var error: IOException? = null
        try {
            while (readFrame()) {
                // next frame
            }
        } catch (e: IOException) {
            error = e
        }
        // A clean end of input closes with NO_ERROR and cancels open streams; any IOException,
        // including EOFException from a cut-off frame, closes everything with PROTOCOL_ERROR.
        if (error == null) {
            connection.close(FrameError.NO_ERROR, FrameError.CANCEL, null)
        } else {
            connection.close(FrameError.PROTOCOL_ERROR, FrameError.PROTOCOL_ERROR, error)
        }
    }

    /** Reads one frame; false at the end of the input. */
    fun readFrame(): Boolean {
        // read returns -1 only when the input ends between frames; inside a frame,
        // readUnsignedByte and readFully throw EOFException instead.
        val first = input.read()
        if (first == -1) return false
        val length = (first shl 16) or (input.readUnsignedByte() shl 8) or input.readUnsignedByte()
        val type = input.readUnsignedByte()
        val flags = input.readUnsignedByte()
        val streamId = input.readInt() and 0x7fffffff
        val payload = ByteArray(length)
        // The payload is read for every type, so the next read starts at a frame header even when
        // this frame is skipped.
        input.readFully(payload)
        when (type) {
            PeerConnection.TYPE_SETTINGS -> if (flags and PeerConnection.FLAG_ACK == 0) {
                if (streamId != 0 || length % 6 != 0) throw IOException("Malformed SETTINGS frame")
                val settings = PeerSettings()
                for (at in 0 until length step 6) {
                    // Each 6-byte entry is a 2-byte id and a 4-byte value, both big-endian: 00 04
                    // 00 01 00 00 gives id 4 and value 65536.
                    val id = ((payload[at].toInt() and 0xff) shl 8) or (payload[at + 1].toInt() and 0xff)
                    settings.set(id, readInt(payload, at + 2))
                }
                onSettings(settings)
            }
            PeerConnection.TYPE_HEADERS -> {
                val stream = connection.openStream(streamId)
                // Null means the connection is shut down or the id is already open, and the frame
                // is then dropped.
                if (stream != null) {
                    TaskQueues.schedule(connection.taskQueue, "${connection.connectionName}[$streamId] onStream", LambdaTask(5, connection, stream))
                }
            }
            else -> Unit
        }
        return true
    }

    /** Has the writer queue apply and acknowledge the peer's [settings]. */
    fun onSettings(settings: PeerSettings) {
        TaskQueues.schedule(connection.taskQueue, "${connection.connectionName} applyAndAckSettings", LambdaTask(6, this, settings))
    }

    private fun readInt(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xff) shl 24) or ((bytes[at + 1].toInt() and 0xff) shl 16) or
            ((bytes[at + 2].toInt() and 0xff) shl 8) or (bytes[at + 3].toInt() and 0xff)
}

/** Where library code logs. */
open class LogSink {
    /** Logs [message] at an android.util.Log [level], with [error]'s stack trace if given. */
    open fun log(level: Int, message: String, error: Throwable?) {
        // The stack trace follows the message on its own line, all under the tag LogSink.
        Log.println(level, "LogSink", if (error == null) message else message + "\n" + Log.getStackTraceString(error))
    }

    companion object {
        /**
         * Volatile, so a sink swapped in on one thread is seen by loggers on other threads.
         */
        @JvmStatic
        @Volatile
        var current: LogSink = LogSink()
    }
}

/** Runs named tasks on a queue. */
object TaskQueues {
    /** Runs [task] on [queue] with the worker thread named [name] meanwhile. */
    @JvmStatic
    fun schedule(queue: Executor, name: String, task: () -> Any?) {
        queue.execute {
            val thread = Thread.currentThread()
            val previous = thread.name
            thread.name = name
            try {
                task()
            } finally {
                // Restored in finally, so a task that throws still leaves the worker thread's name
                // as it was.
                thread.name = previous
            }
        }
    }
}
