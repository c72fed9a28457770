/*
 * Immutable row value holding a title, an icon resource id and a ServerNode. Two rows are equal
 * only when all three fields are equal. hashCode folds the same three fields with the multiplier
 * 31, so rows can serve as map keys or in diffing.
 */
package unnamed

class ServerRowModel(
    val title: String,
    val iconRes: Int,
    val node: ServerNode
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServerRowModel) return false

        if (title != other.title) return false
        if (iconRes != other.iconRes) return false
        if (node != other.node) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + iconRes.hashCode()
        result = 31 * result + node.hashCode()
        return result
    }

    override fun toString(): String {
        return "ServerRowModel(title=$title, iconRes=$iconRes, node=$node)"
    }
}
