/*
 * Defines a guide screen contract that does not extend LifecycleListener and takes its actions as
 * Kotlin Function0 and Function1 values returning Unit. A GuideSlideBinder fills each page by int
 * position, binding title and description TextViews and loading an image URL into an ImageView
 * with a ProgressBar.
 */
package com.zenrenix.obsavan.ui.guides;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface GuidesView {

    void setAdapter2 ( GuideSlideBinder binder, FragmentManager view, int layout );

    /**
     * The action is typed Function1<? super Integer, Unit>, so a handler declared for Number or
     * Object also fits.
     */
    void setDontShowAgain ( boolean dontShowAgain, Function1<? super Integer, Unit> action );

    void next ();

    void setDismissButton ( Function0<Unit> action );

    void setNextAction ( Function0<Unit> action );

    interface GuideSlideBinder {
        void bindTitle ( int position, TextView title );

        void bindDescription ( int position, TextView description );

        void loadImageInto ( String url, ImageView container, ProgressBar progressBar, boolean loadPartOfImage );

        String getTitle ( int position );
    }


}
