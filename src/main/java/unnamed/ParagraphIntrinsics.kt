package unnamed

import android.text.Layout
import android.text.TextPaint

/**
 * Widths a paragraph needs, measured with [paint]: [maxIntrinsicWidth] on one line,
 * [minIntrinsicWidth] with a break at every space (the widest word).
 */
class ParagraphIntrinsics(val text: CharSequence, val paint: TextPaint) {
    val maxIntrinsicWidth: Float by lazy { Layout.getDesiredWidth(text, paint) }

    val minIntrinsicWidth: Float by lazy {
        var widest = 0f
        var start = 0
        for (i in 0..text.length) {
            if (i == text.length || text[i].isWhitespace()) {
                if (i > start) widest = maxOf(widest, Layout.getDesiredWidth(text, start, i, paint))
                start = i + 1
            }
        }
        widest
    }
}
