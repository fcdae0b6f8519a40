/*
 * Bundles into one mutable object several nullable view and container references, a
 * HeightProvider, the latest MotionEvent, an integer offset, a JaldaToStatus and a set of boolean
 * flags. It has no logic, so whatever code holds it reads and writes every field directly.
 */
package gesture

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.ui.base2.HeightProvider
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus

class DragGestureState(

    var rootContainer: ViewGroup?,
    var contentContainer: ViewGroup?,
    var overlayContainer: ViewGroup?,
    var titleView: View?,
    var anchorView: View?,
    var dragController: HeightProvider?,
    var footerView: View?,
    var expanded: Boolean,
    var visible: Boolean,
    var state: JaldaToStatus,
    var touchEvent: MotionEvent?,
    var slideOffset: Int,
    var animating: Boolean,
    var locked: Boolean,
    var reversed: Boolean,
    var dismissed: Boolean,
    var handleView: View?

)
