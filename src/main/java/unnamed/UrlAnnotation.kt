package unnamed

/**
 * An annotation that holds a url.
 */
data class UrlAnnotation(val url: String) : StringAnnotation
