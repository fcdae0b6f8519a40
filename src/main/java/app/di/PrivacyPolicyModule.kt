/*
 * Builds the privacy policy presenter and view from the stored Context. The view is a
 * PrivacyPolicyView2 returned through its PrivacyPolicyView supertype.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyPresenter
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyPresenterImpl
import privacy.PrivacyPolicyView
import privacy.PrivacyPolicyView2

class PrivacyPolicyModule(@JvmField val context: Context) {
    fun createPrivacyPolicyPresenter(): PrivacyPolicyPresenter = PrivacyPolicyPresenterImpl(context)
    fun createPrivacyPolicyView(): PrivacyPolicyView = PrivacyPolicyView2(context)
}
