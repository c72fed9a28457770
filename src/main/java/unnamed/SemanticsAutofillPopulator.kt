/*
 * Translates one layout node's semantics into an Android ViewStructure for autofill. A first pass
 * over the node's own properties writes some values straight to the structure and collects the
 * rest in locals; a second config, extended with descendants' semantics when the node merges them,
 * supplies text and the disabled state. The locals then decide type, value, hints, checked state,
 * sensitivity and class name, with later setClassName calls overriding earlier ones.
 */
package unnamed

import android.os.Build
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue

/**
 * Populates a [ViewStructure] from autofill semantics.
 */
object SemanticsAutofillPopulator {
    /**
     * Populates [structure] from the semantics of [semanticsNode] and, when the node merges them,
     * from the semantics of its descendants.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun populateAutofillStructure(
        structure: ViewStructure,
        semanticsNode: NodeInfo,
        root: AutofillId,
        id: String,
        autofillState: AutofillState
    ) {
        val layoutNode = semanticsNode as LayoutTreeNode
        var isEditText = false
        // Sensitive by default: the structure stays sensitive unless IsSensitiveData is explicitly
        // false and the node is not a password.
        var isSensitiveData = true

        // Set config semantics associated with autofill
        var autofillTypeIdentifier: ContentDataKind? = null
        var autofillValue: StyledText? = null
        var autofillDataType: FillValue? = null
        var contentType: ContentKind? = null
        var role: NodeRole? = null
        var hasPasswordProperty = false
        var selectedSemantics: Boolean? = null
        var checkedSemantics: ToggleState? = null
        var maxTextLength: Int? = null
        val autofillConfig = layoutNode.semanticsConfig()
        // With no config every local keeps its default, so the node gets only its id, sensitivity
        // true, visibility and the dispatched callback.
        autofillConfig?.props?.forEach { key, value ->
            when (key) {
                NodeProperties.ContentDataType -> autofillTypeIdentifier = value as ContentDataKind
                NodeProperties.ContentDescription -> {
                    // Only the first content description is used.
                    val contentDescription = (value as List<*>).firstOrNull() as String?
                    if (contentDescription != null) {
                        structure.setContentDescription(contentDescription)
                    }
                }
                NodeProperties.ContentType -> contentType = value as ContentKind
                NodeProperties.FillableData -> autofillDataType = value as FillValue
                NodeProperties.EditableText -> autofillValue = value as StyledText
                NodeProperties.Focused -> structure.setFocused(value as Boolean)
                NodeProperties.MaxTextLength -> maxTextLength = value as Int
                // The Password property's value is ignored; its presence alone counts.
                NodeProperties.Password -> hasPasswordProperty = true
                NodeProperties.IsSensitiveData -> isSensitiveData = value as Boolean
                NodeProperties.Role -> role = value as NodeRole
                NodeProperties.Selected -> selectedSemantics = value as Boolean
                NodeProperties.ToggleableState -> checkedSemantics = value as ToggleState
                NodeActions.OnClick -> structure.setClickable(true)
                NodeActions.OnLongClick -> structure.setLongClickable(true)
                NodeActions.RequestFocus -> structure.setFocusable(true)
                NodeActions.SetText -> isEditText = true
            }
        }

        // Merge the semantics of the descendants into a copy of the node's own configuration
        var mergedConfig = layoutNode.semanticsConfig()
        // The copy is extended with descendants, so the node's own configuration is left
        // unchanged.
        if (mergedConfig != null && mergedConfig.isMergingDescendants && !mergedConfig.isClearing) {
            val merged = mergedConfig.copy()
            mergedConfig = merged
            // Depth-first walk with an explicit stack; children without a config or that merge
            // their own descendants are skipped with their subtrees, and a clearing child is
            // merged but its children are not visited.
            val stack = NodeStack((layoutNode.children() as NodeChildren).vector.size)
            stack.addAll(layoutNode.children())
            while (stack.isNotEmpty()) {
                val child = stack.removeAt(stack.size - 1) as LayoutTreeNode
                val childConfig = child.semanticsConfig()
                if (childConfig != null && !childConfig.isMergingDescendants) {
                    merged.mergeChild(childConfig)
                    if (!childConfig.isClearing) {
                        stack.addAll(child.children())
                    }
                }
            }
        }

        var text: List<StyledText>? = null
        // When the node does not merge, this is the node's own config; only Disabled and Text are
        // read from it.
        mergedConfig?.props?.forEach { key, value ->
            when (key) {
                NodeProperties.Disabled -> structure.setEnabled(false)
                NodeProperties.Text -> text = value as List<StyledText>
            }
        }

        // Nodes without a parent get no virtual id
        val virtualId = if (layoutNode.parentInfo() != null) layoutNode.semanticsId ?: -1 else -1
        structure.setAutofillId(root, virtualId)
        structure.setId(virtualId, id, null, null)

        // These must be mutually exclusive
        val autofillType = when {
            // Priority order: an explicit ContentDataType wins over SetText, which wins over
            // toggle state; an editable node with ToggleableState gets AUTOFILL_TYPE_TEXT.
            autofillTypeIdentifier != null -> autofillTypeIdentifier!!.type
            isEditText -> View.AUTOFILL_TYPE_TEXT
            checkedSemantics != null -> View.AUTOFILL_TYPE_TOGGLE
            else -> null
        }

        if (autofillType != null) {
            structure.setAutofillType(autofillType)
        }

        if (autofillValue != null) {
            val value = autofillValue!!.text
            // Values over 5000 characters are cut to 5000, or to 4999 when index 4999 is a high
            // surrogate and 5000 a low one.
            val truncated = if (value.length <= 5000) {
                value
            } else {
                // Cut before a surrogate pair that would otherwise be split
                if (Character.isHighSurrogate(value[4999]) &&
                    Character.isLowSurrogate(value[5000])
                ) {
                    value.take(4999)
                } else {
                    value.take(5000)
                }
            }
            structure.setAutofillValue(AutofillValue.forText(truncated))
        }

        // Set after the text value, so FillableData replaces it when both are present.
        if (autofillDataType != null) {
            structure.setAutofillValue(autofillDataType!!.value)
        }

        if (contentType != null) {
            val hints = ContentHints.of(contentType!!)
            if (hints != null) structure.setAutofillHints(hints)
        }

        autofillState.callbacks.dispatch(layoutNode.semanticsId, StructureCallback(structure))

        if (selectedSemantics != null) {
            structure.setSelected(selectedSemantics!!)
        }

        // These must be mutually exclusive
        if (checkedSemantics != null) {
            structure.setCheckable(true)
            structure.setChecked(checkedSemantics == ToggleState.On)
        } else if (selectedSemantics != null &&
            (role == null || role!!.value != 4)
        ) {
            structure.setCheckable(true)
            structure.setChecked(selectedSemantics!!)
        }

        val passwordHint = ContentHints.of(ContentKind.Password)!!.first()
        val contentHints = contentType?.let { ContentHints.of(it) }
        // A node counts as a password if it has the Password property or its content type's hints
        // include the Password kind's first hint.
        val isPassword = hasPasswordProperty || (contentHints != null && contentHints.contains(passwordHint))

        structure.setDataIsSensitive(isPassword || isSensitiveData)

        // A transparent outer coordinator makes the node INVISIBLE.
        structure.setVisibility(
            if (!layoutNode.nodes.outerCoordinator.isTransparent()) View.VISIBLE else View.INVISIBLE
        )

        // Add text semantics to the node
        val mergedText = text
        if (mergedText != null) {
            // Each entry is followed by a newline, so texts "a" and "b" become "a\nb\n".
            structure.setText(
                mergedText.fold("") { acc, current ->
                    "$acc${current.text}\n"
                }
            )
            structure.setClassName("android.widget.TextView")
        }

        // Add the class name when using roles if set
        if (layoutNode.children().isEmpty() && role != null) {
            // Applies only to leaf nodes and replaces the TextView class name when classNameFor
            // returns one.
            DispatcherProvider.classNameFor(role!!.value)?.let { structure.setClassName(it) }
        }

        if (isEditText) {
            // Set last, so EditText overrides the TextView and role-based class names.
            structure.setClassName("android.widget.EditText")
            // setMaxTextLength requires API 28 (P).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && maxTextLength != null) {
                structure.setMaxTextLength(maxTextLength!!)
            }
            if (isPassword) {
                structure.setInputType(
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                )
            }
        }
    }
}
