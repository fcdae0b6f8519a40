package injection

import android.content.Context
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2

/**
 * order starts null; subclasses may override it to react when it is assigned.
 */
abstract class BaseOrderView(context: Context) : BaseCustomView(context) {
   open var order: JaldaToOrder2? = null
}
