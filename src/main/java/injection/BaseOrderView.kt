package injection

import android.content.Context
import app.orders2.OrderInfo
import app.orders2.SharingSession
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2

/**
 * order starts null; subclasses may override it to react when it is assigned.
 */
abstract class BaseOrderView(context: Context) : BaseCustomView(context) {
   open var order: JaldaToOrder2? = null
   /** The sharing screens push the created order or the session not yet ordered into each panel. */
   open var createdOrder: OrderInfo? = null
   open var uncreatedOrder: SharingSession? = null

   /** Called when the panel is put on screen: it shows its current state. */
   open fun onShow() = showAlert()
   open fun onResume() {}
   open fun onPause() {}
   /** Clears what the panel shows. */
   open fun reset() {}
   /** Frees what the panel holds (cameras, subscriptions). */
   open fun release() {}
}
