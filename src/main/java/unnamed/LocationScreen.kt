/*
 * Builds the server-list screen by inflating a layout and tying its views to the VPN manager's
 * flows. One MainScope drives everything: it re-renders the rows whenever the node list or the
 * session changes, mirrors the error and loading holders onto their views, and runs the initial
 * load through ServerActionLambda. The scope is cancelled when the root view detaches, which ends
 * every collector and any switch that is still running. A tapped row starts switchServer, and that
 * call's completion closes the activity.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvira.vpn.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The server list: the manager's node list as rows (the session's node marked), loaded through
 * ServerActionLambda case 4 when the screen opens. A tap runs [switchServer]; once it is done the
 * screen closes.
 */
class LocationScreen(val activity: Activity, val flags: Int) : ComposableContent.Screen {
    /**
     * Every coroutine started below lives in one scope. They all stop together when the view
     * leaves the window.
     */
    override fun createView(activity: Activity): View {
        val root = activity.layoutInflater.inflate(R.layout.screen_location, null)
        val loading = root.requireViewById<View>(R.id.location_loading)
        val error = root.requireViewById<TextView>(R.id.location_error)
        // Rows are drawn into the list container through this DispatchContext on each emission,
        // never appended.
        val rows = DispatchContext(root.requireViewById<ViewGroup>(R.id.location_list))
        val manager = AppGraph.vpnRepository
        val vpnState = VpnState(manager)
        // Cancelled from the detach listener, so no collector outlives the view.
        val scope = MainScope()
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = scope.cancel()
        })
        // Each tap launches its own switch. Passing activity.finish as the completion is what
        // closes the screen after a switch.
        val onSelect: (ServerRowModel) -> Unit = { row ->
            scope.launch { switchServer(vpnState, row.node, { activity.finish() }, activity, scope) }
        }
        val itemScope = ListItemScope()
        scope.launch {
            // combine emits when either flow emits, so a change of selected node alone still
            // redraws the list with the new mark.
            manager.nodeListObservable.combine(manager.stateObservable) { nodes, state -> nodes to state.selectedNode }
                .collect { (nodes, selected) ->
                    val items = ArrayList(nodes.map { ServerRowModel(it.label ?: it.name, iconFor(it), it) })
                    // Only the selected node's id is wrapped in a Node, which marks its row as the
                    // current one.
                    rows.render(ItemListContent(items, Node(selected.id), onSelect), itemScope, items.size)
                }
        }
        // These holders are written by the ServerActionLambda launched below. Loading starts as
        // true, so the spinner shows until the load reports it is done.
        val errorHolder: MutableStateHolder = MutableStateFlow(null)
        val loadingHolder: MutableStateHolder = MutableStateFlow(true)
        // A null error hides the line, and any string shows it.
        scope.launch { errorHolder.collect { error.text = it as String?; error.visibility = if (it == null) View.GONE else View.VISIBLE } }
        scope.launch { loadingHolder.collect { loading.visibility = if (it == true) View.VISIBLE else View.GONE } }
        // Starts the node-list load (case 4) with the two holders it reports into.
        CoroutineHelpers.launch(scope, null, ServerActionLambda(ServerRepository(manager), errorHolder, loadingHolder, null, 4), 3)
        return root
    }

    /**
     * Auto is checked before fast, so a node that is both gets the auto icon. Any node that is
     * neither gets the free icon.
     */
    private fun iconFor(node: ServerNode): Int = when {
        node.isAuto -> R.drawable.ic_node_auto
        node.isFast -> R.drawable.ic_node_fast
        else -> R.drawable.ic_node_free
    }
}
