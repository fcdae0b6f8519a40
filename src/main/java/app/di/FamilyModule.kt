/*
 * Builds a FamilyAccountPresenter typed as FamilyView and a FamilyView3 typed as FamilyView2 from
 * the stored context, with a new object per call.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.family.FamilyAccountPresenter
import com.zenrenix.obsavan.ui.family.FamilyView
import com.zenrenix.obsavan.ui.family.FamilyView2
import com.zenrenix.obsavan.ui.family.FamilyView3

class FamilyModule(@JvmField val context: Context) {
    fun createPresenter(): FamilyView = FamilyAccountPresenter(context)
    fun createView(): FamilyView2 = FamilyView3(context)
}
