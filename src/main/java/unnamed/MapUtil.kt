/*
 * Builds ordered, string-keyed parameter maps. Both objects forward to pairsToMap, so they keep
 * insertion order and a repeated key keeps the later value.
 */
package unnamed

/** Builds an event-parameter map from pairs, in their order; a later pair wins a repeated key. */
fun pairsToMap(vararg pairs: Pair<String, Any>): Map<String, Any> = linkedMapOf(*pairs)

object MapUtil {
    @JvmStatic
    fun mapOfPairs(vararg pairs: Pair<String, Any>): Map<String, Any> = pairsToMap(*pairs)
}

object PairMapKt {
    @JvmStatic
    fun singletonMap(pair: Pair<String, Any>): Map<String, Any> = pairsToMap(pair)
}
