package unnamed

import kotlin.jvm.internal.DefaultConstructorMarker

/** Holder created only through the synthetic marker constructor. */
class EmptyCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?)
