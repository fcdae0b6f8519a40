package modules

import android.content.Context
import pin2.PinCodePresenter
import pin2.PinCodeView
import pin2.PinCodeView2
import pin2.PinPresenter

// The PIN screen's module: builds its presenter and its view.
class PinCodeModule(@JvmField val context: Context) {
    fun createPinCodePresenter(): PinCodePresenter = PinPresenter(context)
    fun createPinCodeView(): PinCodeView = PinCodeView2(context)
}
