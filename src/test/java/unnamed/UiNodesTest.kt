/*
 * Robolectric tests for layout nodes, rulers, autofill, focus, bring-into-view and accessibility.
 * They run against an OwnerView whose root is rootNode, measured through the root coordinator,
 * with a KeyEventHandler view as host. JUnit builds a new instance for each test, so these fields
 * start fresh every time. measureRoot always yields a 100 by 50 result, with an optional ruler
 * block and placement step, and attachedChild hangs a new node under root and attaches it to
 * owner.
 */
package unnamed

import android.app.Activity
import android.app.assist.AssistStructure
import android.graphics.*
import android.os.Looper
import android.text.InputType
import android.view.*
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import com.garvira.vpn.FreshApp
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class UiNodesTest {
    @get:Rule val freshApp = FreshApp()

    private val app = RuntimeEnvironment.getApplication()
    private val owner = OwnerView(app)
    private val rootNode = LayoutNode()
    private val root = Coordinator(rootNode)
    private val host = KeyEventHandler(app)

    /**
     * owner gets rootNode as its root before any test attaches children to it.
     */
    init { owner.root = rootNode }

    private val noPlace = { _: NodeWrapper -> }

    private fun attachedChild() = LayoutNode().also { Coordinator(it, root); it.attach(owner) }

    private fun measureRoot(rulers: ((ObservedRulerBlock) -> Unit)?, place: (NodeWrapper) -> Unit = noPlace) =
        root.measure { it.createMeasureResult(100, 50, emptyMap(), rulers, place) }

    /** A 20 by 10 node at (5, 7), attached to [host]. */
    private fun placedNode() = Node(3).apply {
        coordinates = object : Coordinates {
            override val size = PackedSize.pack(20, 10)
            // Shifts every local point by (5, 7), so the 20 by 10 box covers (5, 7) to (25, 17) in
            // root space.
            override fun localToRoot(relative: Long) =
                Velocity2D.pack(Velocity2D.getX(relative) + 5f, Velocity2D.getY(relative) + 7f)
        }
        ActionRunner(5, this@UiNodesTest.host.dispatcher, this).invoke()
    }

    @Test
    fun rulerReadersAreSweptAndLaidOutAgain() {
        val (top, gone) = TrackedKey("top") to TrackedKey("gone")
        val inset = MutableValueState(10f, StatePolicies.STRUCTURAL)
        var runs = 0
        val rulers = { scope: ObservedRulerBlock -> runs++; scope.provide(top, inset.getValue() as Float) }
        measureRoot(rulers)
        measureRoot(rulers)
        // The second measure with the same block does not run it again.
        assertEquals(1, runs)
        val reader = attachedChild()
        // The reader for gone is a node that was never attached, and it leaves no entry behind.
        root.addReader(LayoutNode(), gone)
        root.addReader(reader, top)
        assertFalse(root.observerMap!!.containsKey(gone))
        // Changing the structural state reruns the block: top now reads 24 and the attached reader
        // is marked for layout.
        inset.setValue(24f)
        assertEquals(24f, root.observerBuffer!!.valueOf(top), 0f)
        assertTrue(reader.layoutPending)
        // Without a ruler block every reader left is laid out again and forgotten.
        val late = attachedChild()
        root.addReader(late, top)
        measureRoot(null)
        assertTrue(late.layoutPending)
        assertTrue(root.observerMap!!.isEmpty())
    }

    @Test
    fun movingAChildInvalidatesItsAlignmentLines() {
        val childNode = attachedChild()
        val child = childNode.outerCoordinator!!
        // The child is measured 10 by 10 and placed at whatever at holds when the root is laid
        // out.
        child.measure { it.createMeasureResult(10, 10, emptyMap(), null, noPlace) }
        var at = PackedOffset.pack(0, 0)
        measureRoot(null) { child.placeAt(at) }
        owner.measureAndLayout()
        val lines = childNode.layoutDelegate.measurePassDelegate.alignmentLines
        assertFalse(lines.dirty)
        at = PackedOffset.pack(5, 0)
        rootNode.requestRelayout(true)
        owner.measureAndLayout()
        // After the first layout the child's lines are clean; moving the child to (5, 0) and
        // laying out again marks them dirty.
        assertTrue(lines.dirty)
        // Inside one node only the node's lookahead lines are told.
        val lookahead = LookaheadPassDelegate(childNode)
        childNode.layoutDelegate.lookaheadPassDelegate = lookahead
        NodeWrapper.invalidateLayoutOwner(Coordinator(childNode, child))
        assertTrue(lookahead.alignmentLines!!.dirty)
    }

    /**
     * Builds a ViewNode through the hidden ViewNodeBuilder by reflection, so a view's virtual
     * structure can be read back as autofill would see it.
     */
    private fun autofillStructureOf(view: View): AssistStructure.ViewNode {
        val node = ReflectionHelpers.callConstructor(AssistStructure.ViewNode::class.java)
        val builder = ReflectionHelpers.callConstructor(
            Class.forName("android.app.assist.AssistStructure\$ViewNodeBuilder"),
            from(AssistStructure::class.java, ReflectionHelpers.callConstructor(AssistStructure::class.java)),
            from(AssistStructure.ViewNode::class.java, node),
            from(Boolean::class.javaPrimitiveType, false),
        ) as ViewStructure
        // The builder carries host's autofill id, so each virtual child gets its id under it.
        builder.setAutofillId(view.autofillId)
        view.onProvideAutofillVirtualStructure(builder, 0)
        return node
    }

    @Test
    fun autofillGetsEachNodesOwnAndMergedSemantics() {
        // Node 7 merges descendants: the text of child 8 becomes part of it, while child 9 merges
        // its own descendants and stays out.
        val field = LayoutTreeNode(7, SemanticsConfig(isMergingDescendants = true).apply {
            set(NodeActions.SetText, Unit)
            set(NodeProperties.Password, Unit)
            set(NodeProperties.EditableText, StyledText("x".repeat(4999) + "\uD83D\uDE00"))
        })
        field.add(LayoutTreeNode(8, SemanticsConfig().apply { set(NodeProperties.Text, listOf(StyledText("Pass"))) }))
        field.add(LayoutTreeNode(9, SemanticsConfig(isMergingDescendants = true).apply { set(NodeProperties.Text, listOf(StyledText("own"))) }))
        val toggle = SemanticsConfig().apply { set(NodeProperties.ToggleableState, ToggleState.On); set(NodeProperties.Disabled, Unit) }
        val fullText = SemanticsConfig().apply { set(NodeProperties.EditableText, StyledText("x".repeat(4999) + "\uD83D")) }
        host.semanticsRoot = LayoutTreeNode(1).apply { add(field); add(LayoutTreeNode(10, toggle)); add(LayoutTreeNode(11, fullText)) }
        val structure = autofillStructureOf(host)
        with(structure.getChildAt(0)) {
            assertEquals("android.widget.EditText", className)
            // The merged text Pass comes back followed by a newline.
            assertEquals("Pass\n", text.toString())
            assertEquals(View.AUTOFILL_TYPE_TEXT, autofillType)
            // 4999 chars plus a two-char surrogate pair make 5001, over the 5000 cap; cutting at
            // 5000 would split the pair, so the whole pair goes and 4999 remain.
            assertEquals(4999, autofillValue!!.textValue.length)
            // The Password property adds the password variation to the text input class.
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, inputType)
            // The virtual child id is the semantics node's id.
            assertEquals(7, autofillId!!.virtualChildIntId)
        }
        with(structure.getChildAt(1)) {
            assertEquals(View.AUTOFILL_TYPE_TOGGLE, autofillType)
            // ToggleState.On makes the node checkable and checked, and Disabled clears enabled.
            assertTrue(isCheckable && isChecked)
            assertFalse(isEnabled)
        }
        assertEquals(5000, structure.getChildAt(2).autofillValue!!.textValue.length) // exactly at the cap: kept whole
    }

    @Test
    fun insetsRulersNodeMeasuresAndProvidesEdges() {
        // host is laid out 300 wide, the width the Right ruler is expected to report.
        host.layout(0, 0, 300, 200)
        val node = WindowInsetsRulersNode(host)
        val child = attachedChild().outerCoordinator!!
        var given = 0L
        val measurable = Measurable(child) { scope, constraints ->
            given = constraints
            scope.createMeasureResult(40, 30, emptyMap(), null, noPlace)
        }
        val result = root.measure { node.measure(NodeMeasureScope(it), measurable, 77L) }
        // The node passes its constraints to the measurable unchanged and reports the child's 40
        // by 30.
        assertEquals(77L, given)
        assertEquals(40 to 30, result.width to result.height)
        assertEquals(300f, root.observerBuffer!!.valueOf(InsetsRulers.Right), 0f)
    }

    @Test
    fun bringIntoViewAsksTheHostForTheNodesPartOnScreen() = runBlocking {
        var asked: Rect? = null
        val parent = object : FrameLayout(app) {
            override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean {
                asked = Rect(rectangle)
                return true
            }
        }
        parent.addView(host)
        val node = WindowInsetsRulersNode(host)
        node.requestBringIntoView(Node(4), ActionRunner(3, null, Node(4)))
        // Node(4) was never given coordinates, so no rectangle is asked for.
        assertNull(asked)
        val placed = placedNode()
        node.requestBringIntoView(placed, ActionRunner(3, null, placed))
        // The placed node's 20 by 10 box at (5, 7) is asked for as (5, 7, 25, 17).
        assertEquals(Rect(5, 7, 25, 17), asked)
    }

    @Test
    fun tabKeysMoveFocusAmongTheTargetsAndWrapAround() {
        ActionRunner(5, host.dispatcher, WindowInsetsRulersNode(host)).invoke()
        val (a, b, c) = List(3) { Node(it).also(host.focusOwner::add) }
        a.requestFocus()
        fun tab(meta: Int = 0): Node? {
            assertTrue(host.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, meta)))
            return host.focusOwner.focused
        }
        // From a, shift-tab goes back and wraps to the last target, c; tab from c wraps to a and
        // then moves on to b.
        assertEquals(c, tab(KeyEvent.META_SHIFT_ON))
        assertEquals(a, tab())
        assertEquals(b, tab())
        // A key up goes on to the view's own handling (ActionRunner kind 0).
        assertFalse(host.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB)))
    }

    @Test
    fun actionRunnerKinds() {
        // Kind 2: a scroll moves the tracked bounds and reports the element.
        val nodeOwner = NodeOwner(host)
        var scroll = 0f
        val info = TrackedNodeInfo(AccessibilityNodeInfo())
        val scrolled = placedNode().apply { layoutElement = "list" }
        nodeOwner.nodes[3] = object : NodeInfo { override val node = scrolled }
        nodeOwner.primaryTrackedId = 3
        nodeOwner.primaryTrackedInfo = info
        val state = ScrollObservation(3, AxisRange { scroll }, null)
        ActionRunner(2, state, nodeOwner).invoke()
        // The first run only records the starting scroll of 0, so nothing is reported as changed.
        assertTrue(nodeOwner.changedSubtrees.isEmpty())
        scroll = 30f
        ActionRunner(2, state, nodeOwner).invoke()
        // Once the scroll moves to 30, the node's element is reported and the tracked info's
        // screen bounds become the node's box.
        assertEquals(setOf("list"), nodeOwner.changedSubtrees)
        assertEquals(Rect(5, 7, 25, 17), Rect().also { info.nodeInfo.getBoundsInScreen(it) })
        // Kind 4: an event posted to a handler arrives on the main thread.
        var posted: Event? = null
        MainThreadHandler { posted = it }.post(Event(1))
        // The post arrives only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, posted!!.type)
        // Shape block: the host hears when clipping or a clipped shape changes.
        var changes = 0
        val dispatcher = object : Dispatcher() { override fun onShapeChanged() { changes++ } }
        val shaped = Node().also { dispatcher.dispatch(it) }
        fun shapeTo(shape: Shape, clip: Boolean) = ActionRunner(6, { s: Scope -> s.shape = shape; s.clip = clip }, shaped).invoke()
        shapeTo(Shape.Rounded(4f), true)
        shapeTo(Shape.Rounded(8f), true)
        shapeTo(Shape.Rounded(8f), false)
        shapeTo(Shape.Rounded(2f), false)
        // Four updates give two notifications; by the rule above, the last, a radius change with
        // clipping off, is not one of them.
        assertEquals(2, changes)
    }

    @Test
    fun detachDisposesAHostsContentUntilItsCleanupRuns() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity).also { activity.setContentView(it) }
        val hostView = HostView(activity)
        val cleanup = hostView.disposeOnDetach()
        parent.addView(hostView)
        parent.removeView(hostView)
        // The first detach disposes the content once.
        assertEquals(1, hostView.disposeCount)
        cleanup()
        parent.addView(hostView)
        parent.removeView(hostView)
        PoolingContainer.registryFor(hostView).release()
        // After cleanup, neither a second detach nor releasing the pooling registry disposes it
        // again.
        assertEquals(1, hostView.disposeCount)
    }

    @Test
    fun accessibilityLoopTellsAccessibilityOncePerBatch() = runBlocking {
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val target = HostedComposition(HostedComposition.Owner(host))
        val loop = launch { runAccessibilityLoop(target) }
        repeat(3) { target.owner.onBoundsChanged() }
        delay(50)
        // Three bounds changes made together lead to a single send within 50 ms.
        assertEquals(1, target.owner.accessibilityLoop.sent)
        // Cancelling the loop lets runBlocking return.
        loop.cancel()
    }
}
