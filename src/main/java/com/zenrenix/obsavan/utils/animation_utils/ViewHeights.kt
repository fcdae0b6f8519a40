/*
 * Each extension passes its receiver view to the matching static ViewAnimations method and returns
 * that method's result unchanged.
 */
package com.zenrenix.obsavan.utils.animation_utils

import android.view.View

// Kotlin forms of the ViewAnimations height helpers.

fun View.setHeight(height: Int) = ViewAnimations.setHeight(this, height)

fun View.wrapContentHeight() = ViewAnimations.wrapContentHeight(this)

fun View.collapseHeight() = ViewAnimations.collapseHeight(this)

fun View.measureHeight(): Int = ViewAnimations.measureHeight(this)
