/*
 * Unit tests that need no Android: they exercise the persistent vectors, an ordered map's entry
 * iterator, a collection that asks for its size on every read, a stepped indexed iterable, small
 * value classes, the JSON encoder and the alternate-name lookup of field descriptors. Each test
 * builds its own inputs and checks them with JUnit asserts, so no state passes between tests.
 * Desc, Ser and struct let the encoder test describe whole structures by hand, with each element
 * naming the serializer that writes it.
 */
package unnamed

import com.appsflyer.share.EmailsCryptType
import org.junit.Assert.*
import org.junit.Test

/** The collection and JSON pieces, which need no Android. */
class LibraryPiecesTest {
    @Suppress("UNCHECKED_CAST")
    private fun <T> empty() = SmallPersistentVector.EMPTY as PersistentVector<T>

    /**
     * Returns the exception block threw when it is a T; a normal return, or an exception of
     * another type, ends in an AssertionError naming the expected class.
     */
    private inline fun <reified T : Throwable> throws(block: () -> Unit): T =
        runCatching(block).exceptionOrNull() as? T ?: throw AssertionError("expected ${T::class.simpleName}")

    @Test
    fun smallVectorHandsOverPast32AndKeepsOldVersions() {
        // Thirty-two appends still leave a SmallPersistentVector, so the next append is the first
        // to go past 32 elements.
        val small = (0 until 32).fold(empty<Int>()) { v, i -> v.add(i) }
        assertTrue(small is SmallPersistentVector)
        val appended = small.add(32)
        assertEquals((0..32).toList(), appended)
        // Inserting at the front of the full small vector shifts all 32 elements one place right,
        // giving 33 elements from -1 to 31.
        assertEquals(listOf(-1) + (0..31), small.add(0, -1))
        val big = (33 until 1100).fold(appended) { v, i -> v.add(i) }
        assertEquals((0 until 1100).toList(), big)
        // Traced on 0..1099: set makes index 5 hold -5, removeAt(0) drops the 0 so -5 moves to
        // index 4, and add(1, 99) puts 99 after the 1, which brings the size back to 1100.
        val edited = big.set(5, -5).removeAt(0).add(1, 99)
        assertEquals(listOf(1, 99, 2, 3, 4, -5, 6), edited.take(7))
        assertEquals(1100, edited.size)
        // Each edit returned a new vector, so big still reads 0 until 1100.
        assertEquals((0 until 1100).toList(), big)
        // Two removals leave 0..29, and the ten added by addAll cross 32 without a single add,
        // giving 40 elements.
        assertEquals((0 until 40).toList(), small.removeAt(31).removeAt(30).addAll((30 until 40).toList()))
        assertEquals((0 until 32).toList(), small)
    }

    @Test
    fun smallVectorFiltersSearchesAndChecksItsIndices() {
        val v = SmallPersistentVector<String?>(arrayOf("a", null, "b", null))
        // filter drops the elements its predicate matches: the two nulls go and a, b stay.
        assertEquals(listOf("a", "b"), v.filter { it == null })
        // When nothing is dropped the same instance comes back; when everything is dropped the
        // shared EMPTY does, as it does when the only element is removed.
        assertSame(v, v.filter { false })
        assertSame(SmallPersistentVector.EMPTY, v.filter { true })
        assertSame(SmallPersistentVector.EMPTY, SmallPersistentVector<String>(arrayOf("x")).removeAt(0))
        // null is searched like any element, so the last null, at index 3, is found.
        assertEquals(3, v.lastIndexOf(null))
        assertEquals(listOf("b", null), v.listIterator(2).asSequence().toList())
        assertEquals(listOf("a", "c", null, "b", null), v.add(1, "c").set(2, null))
        // With four elements, inserts are allowed at 0 through 4, so index 5 is out of range.
        throws<IndexOutOfBoundsException> { v.add(5, "x") }
    }

    @Test
    fun mapEntryIteratorWalksEditsAndRemoves() {
        val map = IndexedMap().apply { put("a", 1); put("b", 2); put("c", 3) }
        val entries = map.entries.iterator()
        val first = entries.next()
        // Entries compare and hash by the usual Map.Entry rules: equal to any entry with the same
        // key and value, and hashed as the key's hash xor the value's, where 1 hashes to 1.
        assertEquals(java.util.AbstractMap.SimpleEntry("a", 1), first)
        assertEquals("a".hashCode() xor 1, first.hashCode())
        // After remove, the entry just returned no longer reads, and a second remove before the
        // next call to next is rejected.
        entries.remove()
        throws<IllegalStateException> { first.key }
        throws<IllegalStateException> { entries.remove() }
        assertEquals("b=2", entries.next().toString())
        // The entry follows the iterator's current position rather than a fixed key: once next has
        // moved to b, setValue through first replaces b's 2 with 20 and returns 2.
        assertEquals(2, first.setValue(20))
        // A put made during the walk is not visited: after c the iterator is done, though the map
        // then holds d.
        map["d"] = 4
        assertEquals("c", entries.next().key)
        assertFalse(entries.hasNext())
        throws<NoSuchElementException> { entries.next() }
        assertEquals(mapOf("b" to 20, "c" to 3, "d" to 4), map)
    }

    @Test
    fun sizedCollectionReadsItsSizeAnew() {
        val backing = mutableListOf(1, 2)
        val collection = object : SizedCollection<Int>() {
            // size reads computeSize each time, so the third element added after construction
            // counts.
            override fun computeSize() = backing.size

            override fun iterator() = backing.iterator()
        }
        backing += 3
        assertEquals(3, collection.size)
        // The object overrides neither remove nor size, yet remove takes 1 out of backing and the
        // next size read gives 2.
        assertTrue(collection.remove(1))
        assertEquals(listOf(2, 3), backing)
        assertEquals(2, collection.size)
    }

    @Test
    fun indexedIterableStepsFromItsStartAndIgnoresTheGroup() {
        val source = Source((0..9).toList())
        // With step 3 and options (1, 2), the walk starts at index 1 and stops after two elements,
        // giving 1 and 4; the group argument changes neither the result nor equality.
        val iterable = IndexedIterable(source, 3, SourceGroup(2, 4), IterationOptions(1, 2))
        assertEquals(listOf(1, 4), iterable.toList())
        assertEquals(iterable, IndexedIterable(source, 3, null, IterationOptions(1, 2)))
        // Default options start at 0 and run to the end: 0, 3, 6, 9.
        assertEquals(listOf(0, 3, 6, 9), IndexedIterable(source, 3, null, IterationOptions()).toList())
    }

    @Test
    fun valueClassesCompareByContent() {
        val e = IllegalStateException()
        assertEquals(e, Result.exceptionOrNull(Failure(e)))
        assertNull(Result.exceptionOrNull("x"))
        assertEquals(Result<Any?>("x"), Result<Any?>("x"))
        assertEquals("Success(x)", Result<Any?>("x").toString())
        assertEquals("Failure($e)", Result<Any?>(Failure(e)).toString())
        assertEquals(OpaqueKey("k"), OpaqueKey("k"))
        assertNotEquals(OpaqueKey("k"), OpaqueKey("j"))
        // The smaller argument, 2.9, comes back as the Int 2.
        assertEquals(2, MinFunction.INSTANCE.invoke(2.9, 5))
        assertEquals(PrimitiveDescriptor("int", PrimitiveType.INT), PrimitiveDescriptor("int", PrimitiveType.INT))
        // A primitive descriptor has no elements, so asking for an element name fails.
        throws<IllegalStateException> { PrimitiveDescriptor("int", PrimitiveType.INT).getElementName(0) }
        assertEquals(listOf(0, 3), EmailsCryptType.entries.map { it.value })
        assertEquals(UrlAnnotation("u"), UrlAnnotation("u"))
        val event = { n: Int -> SessionEvent(SessionInfo("s", "s", n, 0), AppInfo("app", "1", "m", "35")) }
        assertEquals(event(1), event(1))
        assertNotEquals(event(1), event(2))
        // No event type is passed, yet the string shows SESSION_START first.
        assertTrue(event(1).toString().startsWith("SessionEvent(eventType=SESSION_START"))
    }

    /**
     * Descriptor built by hand for the encoder test: the element count and names come from names;
     * nullable follows the vararg, so callers must pass it by name; and annotations is mutable so
     * a discriminator can be added after construction.
     */
    private class Desc(val name: String, val kind: Kinds, vararg val names: String, val nullable: Boolean = false) : Descriptor {
        override val annotations = mutableListOf<Annotation>()

        override fun serialName() = name

        override fun kind() = kind

        override fun isNullable() = nullable

        override fun elementsCount() = names.size

        override fun elementName(index: Int) = names[index]
    }

    private class Ser(val desc: Desc, val write: (JsonEncoder, Any?) -> Unit) : ValueSerializer {
        override fun descriptor() = desc

        override fun serialize(encoder: JsonEncoder, value: Any?) = write(encoder, value)
    }

    /** A structure whose elements [items] picks from the value: serializer and element value. */
    private fun struct(desc: Desc, items: (Any?) -> List<Pair<ValueSerializer, Any?>>) = Ser(desc) { encoder, value ->
        val inner = encoder.beginStructure(desc)
        // Elements are written in list order, each with its index into desc; a nullable serializer
        // goes through the nullable path so that a null value, like the note, can be written.
        items(value).forEachIndexed { i, (s, v) ->
            if (s.descriptor().isNullable()) inner.encodeNullableSerializableElement(desc, i, s, v) else inner.encodeSerializableElement(desc, i, s, v)
        }
        inner.endStructure(desc)
    }

    @Test
    fun jsonEncoderWritesEveryStructure() {
        val int = Ser(Desc("int", Kinds.primitiveKind)) { e, v -> e.encodeInt(v as Int) }
        val str = Ser(Desc("str", Kinds.primitiveKind)) { e, v -> e.encodeString(v as String) }
        val note = Ser(Desc("str?", Kinds.primitiveKind, nullable = true)) { e, v -> if (v == null) e.encodeNull() else e.encodeString(v as String) }
        val list = struct(Desc("L", Kinds.listKind)) { v -> (v as List<*>).map { int to it } }
        val map = struct(Desc("M", Kinds.mapKind)) { v -> (v as Map<*, *>).flatMap { (k, x) -> listOf(int to k, str to x) } }
        val pair = struct(Desc("P", Kinds.pairKind)) { v -> (v as Pair<*, *>).toList().map { int to it } }
        val inner = struct(Desc("Inner", Kinds.classKind, "n")) { v -> listOf(int to v) }
        val nodeDesc = Desc("Node", Kinds.classKind, "name", "note", "ids", "tags", "range", "inner")
        // The annotation sets the discriminator key for Node only; Inner, which has none, is
        // written with the key type.
        nodeDesc.annotations += DiscriminatorAnnotation("kind")
        // zip pairs each of the six serializers with the value at the same position in the list.
        val node = struct(nodeDesc) { v -> listOf(str, note, list, map, pair, inner).zip(v as List<Any?>) }
        val value = listOf("a\"b", null, listOf(1, 2), mapOf(5 to "x", 6 to "y"), 7 to 8, 9)
        // With ALL_OBJECTS each class-kind structure starts with its discriminator; map keys come
        // out quoted, a pair writes its first element quoted like a key and its second as a
        // number, and a list writes plain numbers.
        assertEquals(
            """{"kind":"Node","name":"a\"b","note":null,"ids":[1,2],"tags":{"5":"x","6":"y"},"range":["7",8],"inner":{"type":"Inner","n":9}}""",
            JsonFormat(FormatSettings(discriminatorMode = DiscriminatorMode.ALL_OBJECTS)).encodeToString(node, value),
        )
        // Without explicit nulls the null note is left out entirely, and NONE drops both
        // discriminators; spaced puts a space after each key's colon and between the pair's two
        // elements, but not inside lists or between fields.
        assertEquals(
            """{"name": "a\"b","ids": [1,2],"tags": {"5": "x","6": "y"},"range": ["7", 8],"inner": {"n": 9}}""",
            JsonFormat(FormatSettings(explicitNulls = false, discriminatorMode = DiscriminatorMode.NONE, spaced = true)).encodeToString(node, value),
        )
        // A class descriptor that names two elements a is rejected; items ignores the value, so
        // null is enough.
        throws<IllegalStateException> { JsonFormat().encodeToString(struct(Desc("Twice", Kinds.classKind, "a", "a")) { listOf(int to 1) }, null) }
    }

    @Test
    fun alternateNamesMapToTheirElementAndClash() {
        val plain = FieldDescriptor.Of("Node", FieldKind.CLASS, listOf(
            "name" to listOf(AlternateNames("title", "label")),
            "id" to listOf(AlternateNames("key"), AlternateNames("x")),
            "age" to listOf(AlternateNames("years")),
        ))
        // title and label point to element 0 and years to element 2; id, which carries two
        // AlternateNames annotations, adds neither key nor x.
        assertEquals(mapOf("title" to 0, "label" to 0, "years" to 2), plain.alternateNames(FormatConfig()))
        assertEquals(emptyMap<String, Int>(), FieldDescriptor.Of("E", FieldKind.CLASS, listOf("a" to emptyList())).alternateNames(FormatConfig()))
        val clash = FieldDescriptor.Of("Color", FieldKind.ENUM, listOf("RED" to listOf(AlternateNames("r")), "ROSE" to listOf(AlternateNames("r"))))
        val message = throws<NameConflictException> { clash.alternateNames(FormatConfig()) }.message!!
        // When two enum values claim r, the message names both values.
        assertTrue(message, "enum value ROSE" in message && "enum value RED" in message)
        // With useAlternativeNames off, the lookup fails instead of giving a map.
        throws<IllegalStateException> { plain.alternateNames(FormatConfig(useAlternativeNames = false)) }
    }
}
