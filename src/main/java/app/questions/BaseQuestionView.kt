package app.questions

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement

abstract class BaseQuestionView(context: Context) : BaseCustomView(context) {

    companion object {
        // Arrow drawable shared by all question views, created on first use by the views that show it
        var arrowDrawable: Drawable? = null
    }

    /**
     * Requirement that showAlert renders. Subclasses do nothing while it is null, so set it before
     * calling showAlert.
     */
    var attribute: Requirement? = null

    abstract override fun showAlert()

    abstract fun getClickable(): View?
}
