package unnamed

/** The measured widths of a paragraph, as a [ParagraphIntrinsicInfo] refers to them. */
class ParagraphIntrinsics
