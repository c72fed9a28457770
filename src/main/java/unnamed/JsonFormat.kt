/*
 * Turns a value into JSON text and records the outcome of writing an install profile. A
 * FormatSettings holds the options, and encodeToString builds a fresh TextSink wrapped in a
 * TokenWriter. It hands both to a JsonEncoder that starts in OBJECT mode, and the ValueSerializer
 * then drives that encoder through the value. Descriptor says what kind of type is written, and
 * Modes turns that kind into the StructureMode whose brackets enclose it. InstallDiagnostics keeps
 * the last reported result, and IndexedTask lets an executor deliver that result to it.
 */
package unnamed

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** When the encoder writes a class discriminator: never, for every class or object, or only for polymorphic values. */
enum class DiscriminatorMode { NONE, ALL_OBJECTS, POLYMORPHIC }

/** Names the discriminator key for one class, overriding [FormatSettings.discriminator]. */
@Target(AnnotationTarget.CLASS)
annotation class DiscriminatorAnnotation(val discriminator: String)

/**
 * Defaults: nulls written, a discriminator only for polymorphic values, the key "type", and
 * compact output with no spaces.
 */
class FormatSettings(
    /** Whether null elements are written; without it they are left out, name and all. */
    @JvmField val explicitNulls: Boolean = true,
    @JvmField val discriminatorMode: DiscriminatorMode = DiscriminatorMode.POLYMORPHIC,
    @JvmField val discriminator: String = "type",
    /** Whether [TokenWriter.space] writes a space: after each ':' and between the two halves of a pair. */
    @JvmField val spaced: Boolean = false,
)

/** A JSON format: its settings, and the descriptors whose names [Helpers.prepareNames] has checked. */
class JsonFormat(@JvmField val configuration: FormatSettings = FormatSettings()) {
    /**
     * A thread-safe set, so encodes on different threads that share this format can add
     * descriptors to it at the same time.
     */
    @JvmField
    val checkedDescriptors: MutableSet<Descriptor> = ConcurrentHashMap.newKeySet()

    fun encodeToString(serializer: ValueSerializer, value: Any?): String {
        val sink = TextSink()
        // The last argument is an array of nulls with one slot per StructureMode, four in all, so
        // a slot can be indexed by a mode's ordinal.
        val encoder = JsonEncoder(
            TokenWriter(sink, configuration.spaced),
            this,
            StructureMode.OBJECT,
            arrayOfNulls(StructureMode.entries.size),
        )
        // Every token the serializer writes goes into sink, so the text is complete once this
        // returns.
        encoder.encodeSerializableValue(serializer, value)
        return sink.toString()
    }
}

/** The kinds of [Descriptor]. */
enum class Kinds { classKind, objectKind, listKind, mapKind, pairKind, primitiveKind }

/** What the encoder needs to know of a serializable type. */
interface Descriptor {
    fun serialName(): String

    fun kind(): Kinds

    fun isNullable(): Boolean

    fun elementsCount(): Int

    fun elementName(index: Int): String

    /** The type's annotations, where a [DiscriminatorAnnotation] may be found. */
    val annotations: List<Annotation>
}

/** Writes values of one type through a [JsonEncoder] encoder. */
interface ValueSerializer {
    fun descriptor(): Descriptor

    fun serialize(encoder: JsonEncoder, value: Any?)
}

/** How a structure is written; the ordinal order is the one [JsonEncoder.encodeElement] switches on. */
enum class StructureMode(@JvmField val beginChar: Char, @JvmField val endChar: Char) {
    OBJECT('{', '}'),
    LIST('[', ']'),
    MAP('{', '}'),
    /** Two elements, ["first", second]. */
    PAIR('[', ']'),
}

object Modes {
    @JvmStatic
    fun selectMode(format: JsonFormat, descriptor: Descriptor): StructureMode = when (descriptor.kind()) {
        Kinds.listKind -> StructureMode.LIST
        Kinds.mapKind -> StructureMode.MAP
        Kinds.pairKind -> StructureMode.PAIR
        else -> StructureMode.OBJECT
    }
}

/** Collects the written text. */
class TextSink {
    private val text = StringBuilder()

    fun write(value: String) {
        text.append(value)
    }

    fun write(value: Char) {
        text.append(value)
    }

    override fun toString(): String = text.toString()
}

/** Writes JSON tokens to [sink]; [writingFirst] is true until the first item of a structure is started. */
class TokenWriter(@JvmField val sink: TextSink, private val spaced: Boolean = false) {
    /**
     * Only nextItem changes it here, from true to false.
     */
    @JvmField
    var writingFirst = true

    fun printChar(c: Char) {
        sink.write(c)
    }

    fun nextItem() {
        writingFirst = false
    }

    /**
     * With spaced on, a pair written as key, colon, space, value gives "a": 1, and with it off it
     * gives "a":1.
     */
    fun space() {
        if (spaced) sink.write(' ')
    }

    /** Writes [value] as a JSON string, with quotes, backslashes and control characters escaped. */
    fun printQuoted(value: String) {
        // The initial capacity of length + 2 leaves room for the two quotes.
        val out = StringBuilder(value.length + 2).append('"')
        for (c in value) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c == '\b' -> out.append("\\b")
                c == '\u000C' -> out.append("\\f")
                c < ' ' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        // The whole quoted string reaches the sink in one write.
        sink.write(out.append('"').toString())
    }
}

/** Hears how writing an install profile went. */
open class InstallDiagnostics {
    /**
     * Volatile, so a result recorded on an executor thread is visible to readers on other threads.
     */
    @Volatile
    var compressedReported: Boolean = false
        private set

    @Volatile
    var lastResultCode: Int? = null
        private set

    @Volatile
    var lastResultData: Any? = null
        private set

    /** The APK stores its assets compressed, so the profile cannot be read from them. */
    open fun reportCompressed() {
        compressedReported = true
        Log.w(TAG, "Profile assets are compressed in the APK")
    }

    /**
     * Each call overwrites the previous code and data, so only the latest result is kept.
     */
    open fun onResult(code: Int, data: Any?) {
        lastResultCode = code
        lastResultData = data
        Log.d(TAG, "Profile install result $code: $data")
    }

    private companion object {
        const val TAG = "InstallDiagnostics"
    }
}

/** Work posted to an executor; kind 1 hands a result [code] and [data] to the [JsonEncoder]'s diagnostics. */
class IndexedTask(
    @JvmField val code: Int,
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val data: Any?,
) : Runnable {
    /**
     * Kind 1 casts target to JsonEncoder and its owner to InstallDiagnostics, and either cast
     * throws ClassCastException on a mismatch. Any other kind throws IllegalStateException.
     */
    override fun run() {
        when (kind) {
            1 -> ((target as JsonEncoder).owner as InstallDiagnostics).onResult(code, data)
            else -> throw IllegalStateException("Unknown task kind $kind")
        }
    }
}
