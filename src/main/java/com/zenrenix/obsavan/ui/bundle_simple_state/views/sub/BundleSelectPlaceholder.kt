/*
 * Stacks nine item placeholders into one loading skeleton for the bundle selection screen and
 * drives their shimmer as a group. It inflates its layout, looks up the nine rows by id, and
 * forwards startShimmer and stopShimmer to each one. All animation state lives in the child rows;
 * this view holds only references to them.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state.views.sub

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class BundleSelectPlaceholder(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    /**
     * A row stays null when the layout lacks its id, and every forwarding call uses a safe call,
     * so a missing row is skipped.
     */
    private var itemPlaceholder0 : BundleSelectItemPlaceholder? = null
    private var itemPlaceholder1 : BundleSelectItemPlaceholder? = null
    private var itemPlaceholder2 : BundleSelectItemPlaceholder? = null
    private var itemPlaceholder3 : BundleSelectItemPlaceholder? = null
    private var itemPlaceholder4 : BundleSelectItemPlaceholder? = null
    private var itemPlaceholder5 : BundleSelectItemPlaceholder? = null
    private var itemPlaceholder6 : BundleSelectItemPlaceholder? = null
    private var itemPlaceholder7 : BundleSelectItemPlaceholder? = null
    private var itemPlaceholder8 : BundleSelectItemPlaceholder? = null

    init {
        inflate()
    }

    private fun inflate() {
        // As in the item view, the inflated root is added first and bound afterwards, because the
        // rows are found by searching this view's children.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_bundle_select_placeholder_view,this, false))
        bindViews()
    }

    private fun bindViews() {
        itemPlaceholder0 = findViewById(R.id.placeholder0)
        itemPlaceholder1 = findViewById(R.id.placeholder1)
        itemPlaceholder2 = findViewById(R.id.placeholder2)
        itemPlaceholder3 = findViewById(R.id.placeholder3)
        itemPlaceholder4 = findViewById(R.id.placeholder4)
        itemPlaceholder5 = findViewById(R.id.placeholder5)
        itemPlaceholder6 = findViewById(R.id.placeholder6)
        itemPlaceholder7 = findViewById(R.id.placeholder7)
        itemPlaceholder8 = findViewById(R.id.placeholder8)
    }

    override fun showAlert() {

    }

    /**
     * Safe to call repeatedly, since each row cancels its previous animators before it starts new
     * ones.
     */
    fun startShimmer() {
        itemPlaceholder0?.startShimmer()
        itemPlaceholder1?.startShimmer()
        itemPlaceholder2?.startShimmer()
        itemPlaceholder3?.startShimmer()
        itemPlaceholder4?.startShimmer()
        itemPlaceholder5?.startShimmer()
        itemPlaceholder6?.startShimmer()
        itemPlaceholder7?.startShimmer()
        itemPlaceholder8?.startShimmer()
    }
    /**
     * The rows' animators are cancelled only here, so a caller that hides the skeleton has to call
     * this to stop them.
     */
    fun stopShimmer() {
        itemPlaceholder0?.stopShimmer()
        itemPlaceholder1?.stopShimmer()
        itemPlaceholder2?.stopShimmer()
        itemPlaceholder3?.stopShimmer()
        itemPlaceholder4?.stopShimmer()
        itemPlaceholder5?.stopShimmer()
        itemPlaceholder6?.stopShimmer()
        itemPlaceholder7?.stopShimmer()
        itemPlaceholder8?.stopShimmer()
    }
}
