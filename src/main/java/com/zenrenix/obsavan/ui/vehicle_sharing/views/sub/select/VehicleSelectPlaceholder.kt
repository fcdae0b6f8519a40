/*
 * Skeleton screen holding fourteen item placeholders. It inflates a layout and binds the children
 * with ids placeholder0 through placeholder13 into the fields of matching index. startAnimations
 * and stopAnimations are then fanned out to every bound child in index order. A field stays null
 * when findViewById finds no view, and the safe calls skip it.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing.views.sub.select

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class VehicleSelectPlaceholder (context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    // Declared before init so their initializers do not overwrite the views bound there
    var itemPlaceholder0: VehicleSelectItemPlaceholder? = null
    /**
     * Fields map one-to-one to ids placeholder0 through placeholder13. Adding a row means adding a
     * field, a bindViews line and a call in both animation methods.
     */
    var itemPlaceholder1: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder2: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder3: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder4: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder5: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder6: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder7: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder8: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder9: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder10: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder11: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder12: VehicleSelectItemPlaceholder? = null
    var itemPlaceholder13: VehicleSelectItemPlaceholder? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // With attachToRoot false, inflate returns the layout root itself, which addView then
        // attaches. bindViews runs only after that, because findViewById searches this view's
        // descendants.
        LayoutInflater.from(context).inflate(R.layout.layout_vehicle_select_placeholder_view, this, false).let {
            addView(it)
            bindViews()
        }
    }

    /**
     * Each id is assigned to the field with the same index. A missing id leaves that field null
     * rather than throwing.
     */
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
        itemPlaceholder9 = findViewById(R.id.placeholder9)
        itemPlaceholder10 = findViewById(R.id.placeholder10)
        itemPlaceholder11 = findViewById(R.id.placeholder11)
        itemPlaceholder12 = findViewById(R.id.placeholder12)
        itemPlaceholder13 = findViewById(R.id.placeholder13)
    }

    /**
     * The inherited showAlert is overridden to do nothing for this placeholder.
     */
    override fun showAlert() = Unit

    /**
     * Each child cancels its own previous pulses before starting, so calling this again restarts
     * all bound children instead of stacking animators.
     */
    fun startAnimations() {
        itemPlaceholder0?.startAnimations()
        itemPlaceholder1?.startAnimations()
        itemPlaceholder2?.startAnimations()
        itemPlaceholder3?.startAnimations()
        itemPlaceholder4?.startAnimations()
        itemPlaceholder5?.startAnimations()
        itemPlaceholder6?.startAnimations()
        itemPlaceholder7?.startAnimations()
        itemPlaceholder8?.startAnimations()
        itemPlaceholder9?.startAnimations()
        itemPlaceholder10?.startAnimations()
        itemPlaceholder11?.startAnimations()
        itemPlaceholder12?.startAnimations()
        itemPlaceholder13?.startAnimations()
    }

    /**
     * Each bound child cancels and clears its animators. Children never started hold empty lists,
     * so for them this has no effect.
     */
    fun stopAnimations() {
        itemPlaceholder0?.stopAnimations()
        itemPlaceholder1?.stopAnimations()
        itemPlaceholder2?.stopAnimations()
        itemPlaceholder3?.stopAnimations()
        itemPlaceholder4?.stopAnimations()
        itemPlaceholder5?.stopAnimations()
        itemPlaceholder6?.stopAnimations()
        itemPlaceholder7?.stopAnimations()
        itemPlaceholder8?.stopAnimations()
        itemPlaceholder9?.stopAnimations()
        itemPlaceholder10?.stopAnimations()
        itemPlaceholder11?.stopAnimations()
        itemPlaceholder12?.stopAnimations()
        itemPlaceholder13?.stopAnimations()
    }
}
