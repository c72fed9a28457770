/*
 * Writes values as JSON text through a TokenWriter. beginStructure writes the opening char and
 * returns the encoder for the structure's mode. encodeElement writes the separators and names that
 * this mode needs, the encode methods write scalars, and endStructure writes the closing char.
 * forceQuoting passes from encodeElement to the next scalar, so map keys come out as strings.
 * pendingName and pendingValue carry a class discriminator from encodeSerializableValue into the
 * next beginStructure. Encoders are shared per mode through the cache array, indexed by mode
 * ordinal. The asset constructor stores profile-install values in the same untyped fields, which
 * openAssetStream and postUpdate read.
 */
package unnamed

import android.content.res.AssetManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.Executor

/**
 * Writes JSON tokens through a [TokenWriter]; the asset constructor reuses the same
 * fields for writing a profile file on a background executor.
 */
class JsonEncoder {
    /**
     * In JSON mode, the serial name waiting to be written as the discriminator value.
     */
    @JvmField
    var pendingValue: Serializable? = null

    /**
     * Read by encodeInt and encodeLong to decide whether a number is written as a string.
     */
    @JvmField
    var forceQuoting: Boolean = false

    /**
     * TokenWriter in JSON mode and Executor in asset mode; every use casts it to the type it
     * expects.
     */
    @JvmField
    val output: Any?

    @JvmField
    val owner: Any?

    @JvmField
    var pendingName: String? = null

    /**
     * FormatSettings in JSON mode and the profile File in asset mode.
     */
    @JvmField
    val settings: Any?

    @JvmField
    val variant: Serializable?

    @JvmField
    var cache: Any? = null

    /**
     * Asset mode reuses the fields: output is the executor, owner the diagnostics, pendingName the
     * APK name, settings the profile file. variant holds the profile version bytes for SDK 31 and
     * up, 26, 27 or 28 to 30. It is null below 26.
     */
    constructor(manager: AssetManager?, executor: Executor, diagnostics: InstallDiagnostics, apkName: String?, profileFile: File) {
        forceQuoting = false
        output = executor
        owner = diagnostics
        pendingName = apkName
        settings = profileFile
        // The SDK level picks which profile version bytes are kept; the bytes themselves come from
        // CoreUtils.
        val sdkLevel = Build.VERSION.SDK_INT
        val version: ByteArray?
        if (sdkLevel >= 31) {
            version = CoreUtils.profileVersionS
        } else {
            when (sdkLevel) {
                26 -> version = CoreUtils.profileVersionO
                27 -> version = CoreUtils.profileVersionOMr1
                28, 29, 30 -> version = CoreUtils.profileVersionP
                else -> version = null
            }
        }
        // Left null below SDK 26, with no version to write.
        variant = version
    }

    /**
     * Writes the opening char. A pending discriminator becomes the first key, for example
     * {"type":"Name" before any element, and is then cleared. Returns this for the same mode, else
     * a cached or new encoder for the new mode.
     */
    fun beginStructure(descriptor: Descriptor): JsonEncoder {
        @Suppress("UNCHECKED_CAST")
        val modeCache = cache as Array<JsonEncoder?>?
        val format = owner as JsonFormat
        // The mode depends on the format and descriptor and fixes both the opening char here and
        // the closing char in endStructure.
        val newMode = Modes.selectMode(format, descriptor)
        val begin = newMode.beginChar
        val composer = output as TokenWriter
        composer.printChar(begin)
        // Tells the next element that nothing precedes it, so no comma goes first.
        composer.writingFirst = true
        val discriminator = pendingName
        if (discriminator != null) {
            val serialName = pendingValue as String?
            val name = if (serialName == null) descriptor.serialName() else serialName
            composer.nextItem()
            composer.printQuoted(discriminator)
            composer.printChar(':')
            encodeString(name)
            // Cleared right after use, so nested structures do not repeat the discriminator.
            pendingName = null
            pendingValue = null
        }
        // Staying in the same mode reuses this encoder, together with its forceQuoting and pending
        // state.
        if ((variant as StructureMode) === newMode) {
            return this
        }
        if (modeCache != null) {
            // The cache slot for a mode holds the last encoder built for it.
            val reused = modeCache[newMode.ordinal]
            if (reused != null) {
                return reused
            }
        }
        // The new encoder registers itself in modeCache, so later structures of this mode reuse
        // it.
        return JsonEncoder(composer, format, newMode, modeCache)
    }

    fun encodeElement(descriptor: Descriptor, index: Int) {
        val composer = output as TokenWriter
        val ordinal = (variant as StructureMode).ordinal
        var quote = true
        // Ordinal 1 separates items with commas, 2 alternates keys and values, 3 handles a
        // two-element pair, and any other ordinal writes "name": before each element.
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    // Comma before every named element except the first one in its structure.
                    if (!composer.writingFirst) {
                        composer.printChar(',')
                    }
                    composer.nextItem()
                    Helpers.prepareNames(owner as JsonFormat, descriptor)
                    // Element names are written through encodeString, so they are always quoted.
                    encodeString(descriptor.elementName(index))
                    composer.printChar(':')
                    composer.space()
                    return
                }
                // Element 0 is written quoted; element 1 follows ", " with quoting turned off.
                if (index == 0) {
                    forceQuoting = true
                }
                if (index == 1) {
                    composer.printChar(',')
                    composer.space()
                    forceQuoting = false
                }
                return
            }
            if (!composer.writingFirst) {
                // Even indices are map keys, odd ones their values.
                if (index % 2 == 0) {
                    composer.printChar(',')
                    composer.nextItem()
                } else {
                    composer.printChar(':')
                    composer.space()
                    quote = false
                }
                // Keys are forced into quotes, so an int key 5 is written as "5" while its value
                // stays 5.
                forceQuoting = quote
                return
            }
            // The first map key gets no comma, but it is still quoted.
            forceQuoting = true
            composer.nextItem()
            return
        }
        // Items of this mode get a comma before each one except the first, and no name.
        if (!composer.writingFirst) {
            composer.printChar(',')
        }
        composer.nextItem()
    }

    fun encodeInt(value: Int) {
        // Numbers used as map keys or pair heads are written as JSON strings.
        if (forceQuoting) {
            // For example, with forceQuoting set, 5 is written as "5" rather than 5.
            encodeString(value.toString())
            return
        }
        ((output as TokenWriter).sink as TextSink).write(value.toLong().toString())
    }

    fun encodeLong(value: Long) {
        if (forceQuoting) {
            encodeString(value.toString())
            return
        }
        ((output as TokenWriter).sink as TextSink).write(value.toString())
    }

    fun encodeLongElement(descriptor: Descriptor, index: Int, value: Long) {
        // Name and separator first, then the value, so callers need not call encodeElement
        // themselves.
        encodeElement(descriptor, index)
        encodeLong(value)
    }

    fun encodeNull() {
        val composer = output as TokenWriter
        (composer.sink as TextSink).write("null")
    }

    fun encodeNullableSerializableElement(descriptor: Descriptor, index: Int, serializer: ValueSerializer, value: Any?) {
        // Without explicitNulls, a null element is skipped entirely, including its name.
        if (value == null && !(settings as FormatSettings).explicitNulls) {
            return
        }
        // Reached for non-null values, or for nulls when explicitNulls is on.
        encodeElement(descriptor, index)
        // A nullable serializer is handed the null itself; otherwise a literal null is written.
        if (serializer.descriptor().isNullable()) {
            encodeSerializableValue(serializer, value)
        } else if (value == null) {
            encodeNull()
        } else {
            encodeSerializableValue(serializer, value)
        }
    }

    fun encodeSerializableElement(descriptor: Descriptor, index: Int, serializer: ValueSerializer, value: Any?) {
        encodeElement(descriptor, index)
        encodeSerializableValue(serializer, value)
    }

    fun encodeSerializableValue(serializer: ValueSerializer, value: Any?) {
        val config = (owner as JsonFormat).configuration
        // The configured mode's ordinal decides whether a discriminator is added at all.
        val ordinal = (config.discriminatorMode as DiscriminatorMode).ordinal
        // A discriminator is chosen only for ordinal 1 and only for class or object kinds. A
        // DiscriminatorAnnotation overrides the configured name.
        val discriminator: String? = when (ordinal) {
            0 -> null
            1 -> {
                val kind = serializer.descriptor().kind()
                if (kind == Kinds.classKind || kind == Kinds.objectKind) {
                    var found: DiscriminatorAnnotation? = null
                    for (annotation in serializer.descriptor().annotations) {
                        if (annotation is DiscriminatorAnnotation) {
                            found = annotation
                            break
                        }
                    }
                    // An annotation on the serializer's descriptor wins over the configured
                    // discriminator name.
                    if (found != null) found.discriminator else config.discriminator as String?
                } else {
                    null
                }
            }
            2 -> null
            else -> {
                // Ordinals other than 0, 1 and 2 end the call without serializing anything.
                Errors.noWhenBranchMatched()
                return
            }
        }
        // Kept pending until the next beginStructure writes it as the first key.
        if (discriminator != null) {
            val serialName = serializer.descriptor().serialName()
            // The serial name of the serializer's own descriptor becomes the discriminator value,
            // e.g. type set to its serial name.
            pendingName = discriminator
            pendingValue = serialName
        }
        // The serializer calls back into this encoder, and its beginStructure writes the pending
        // discriminator.
        serializer.serialize(this, value)
    }

    fun encodeString(value: String) {
        (output as TokenWriter).printQuoted(value)
    }

    fun endStructure(descriptor: Descriptor) {
        // Closes with the char of this encoder's own mode, matching the one beginStructure opened.
        val mode = variant as StructureMode
        val composer = output as TokenWriter
        // Cleared so the next sibling element is preceded by a comma.
        composer.writingFirst = false
        composer.printChar(mode.endChar)
    }

    @Throws(IOException::class)
    fun openAssetStream(assets: AssetManager, resourcePath: String): FileInputStream? {
        try {
            // AssetManager.openFd works only on uncompressed assets; any FileNotFoundException
            // yields null, while other IOExceptions propagate.
            return assets.openFd(resourcePath).createInputStream()
        } catch (e: FileNotFoundException) {
            val msg = e.message
            // Only a not-found message that mentions compression is reported to the diagnostics.
            if (msg != null && msg.contains("compressed")) {
                (owner as InstallDiagnostics).reportCompressed()
            }
            return null
        }
    }

    /**
     * Runs the update on the executor held in output, passing the code, this encoder and the data
     * through to IndexedTask.
     */
    fun postUpdate(code: Int, data: Serializable?) {
        (output as Executor).execute(IndexedTask(code, 1, this, data))
    }

    /**
     * Always false: element defaults are never written.
     */
    fun shouldEncodeElementDefault(descriptor: Descriptor): Boolean {
        // The settings are cast for JSON mode, but the result does not depend on them.
        settings as FormatSettings
        return false
    }

    /**
     * Registers this encoder in modeCache under its mode's ordinal so beginStructure can reuse it.
     */
    constructor(composer: TokenWriter, format: JsonFormat, mode: StructureMode, modeCache: Array<JsonEncoder?>?) {
        // Unlike the asset constructor, this one sets cache, which is what lets beginStructure
        // reuse encoders.
        output = composer
        owner = format
        variant = mode
        cache = modeCache
        // Settings come from the format's configuration, so explicitNulls follows the format.
        settings = format.configuration
        val ordinal = mode.ordinal
        if (modeCache != null) {
            val cached = modeCache[ordinal]
            // The slot for this mode is overwritten in either case, so the newest encoder of each
            // mode is the one beginStructure returns.
            if (cached != null || cached !== this) {
                modeCache[ordinal] = this
            }
        }
    }
}
