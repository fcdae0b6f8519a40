/*
 * Builds the referral sharing presenter and view from the stored Context. Two different
 * SharingView types are used, so the view's return type is fully qualified.
 */
package app.di

import android.content.Context
import app.sharing.wiring.CodeSharingView
import com.zenrenix.obsavan.ui.sharing.ReferralSharePresenter
import com.zenrenix.obsavan.ui.sharing.SharingView

class SharingModule(@JvmField val context: Context) {
    fun createSharingPresenter(): SharingView = ReferralSharePresenter(context)
    fun createSharingView(): app.sharing.wiring.SharingView = CodeSharingView(context)
}
