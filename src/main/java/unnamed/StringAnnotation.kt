package unnamed

/** An annotation that text carries over a range of its characters. */
interface StringAnnotation
