/*
 * Wraps seven drawer swipe settings in an immutable element. create copies them into a new
 * DrawerNode, and update pushes them into an existing node through reconfigure. equals and
 * hashCode decide whether a new element counts as changed, and all seven settings take part in
 * both.
 */
package unnamed

internal class DrawerElement(
    val origin: OriginSpec?,
    val scope: InteractionScope?,
    val axis: DragAxis,
    val spec: MotionSpec?,
    val direction: SwipeDirection,
    val enabled: Boolean,
    val reverse: Boolean
) : NodeElement<DrawerNode>() {
    
    override fun create(): DrawerNode = DrawerNode().apply {
        direction = this@DrawerElement.direction
        axis = this@DrawerElement.axis
        enabled = this@DrawerElement.enabled
        origin = this@DrawerElement.origin
        scope = this@DrawerElement.scope
        reverse = this@DrawerElement.reverse
        spec = this@DrawerElement.spec
    }

    override fun update(node: DrawerNode) {
        // reconfigure takes reverse before enabled, the opposite of the constructor order, so any
        // edit to these arguments must follow reconfigure's parameter order.
        node.reconfigure(origin, scope, axis, spec, direction, reverse, enabled)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // axis is compared by identity, and its hashCode stays consistent with that.
        if (other !is DrawerElement) return false
        return direction == other.direction &&
                axis === other.axis &&
                enabled == other.enabled &&
                origin == other.origin &&
                scope == other.scope &&
                null == null && // always-null field, still part of the comparison
                reverse == other.reverse &&
                spec == other.spec
    }

    override fun hashCode(): Int {
        // Each step adds one field and multiplies by 31, and a null optional field adds 0. Two
        // elements can still share a hash while equals tells them apart.
        var result = direction.hashCode() * 31
        result = HashUtil.mixBoolean(
            HashUtil.mixBoolean((axis.hashCode() + result) * 31, 31, enabled),
            31,
            false
        )
        result = (result + (origin?.hashCode() ?: 0)) * 31
        // 961 is 31 squared, so this one multiply covers two folding steps before reverse is mixed
        // in.
        result = HashUtil.mixBoolean((result + (scope?.hashCode() ?: 0)) * 961, 31, reverse)
        return result + (spec?.hashCode() ?: 0)
    }
}
