/*
 * An abstract custom view that passes both constructor forms to BaseCustomView. It leaves
 * activation, per-update refresh and clearing to subclasses through three abstract hooks.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.base.BaseCustomView;

public abstract class MenuPanel extends BaseCustomView  {

    public MenuPanel(Context context) {
        super(context);
    }

    public MenuPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setActive(boolean active);

    public abstract void onUpdate();

    public abstract void onClear();
}
