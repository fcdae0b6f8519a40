/*
 * Defines a LifecycleListener contract for a favorites screen. It takes a FavoriteListener and a
 * FavoriteMode, controls list, empty, progress, search and keyboard state, and exposes a
 * TopBarView and an AnalyticsManager. The listener handles keyboard and search events, builds
 * order Intents, and receives item selections with a DialogFragmentBase.
 */
package com.zenrenix.obsavan.ui.favorite;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import app.analytics.AnalyticsManager;
import app.ui.base2.LifecycleListener;
import dialog.DialogFragmentBase;

import favorite.FavoriteMode;

public interface FavoriteView extends LifecycleListener {

    void setListener ( FavoriteListener favoriteListener );

    void refreshList ();

    void hideEmpty ();

    void showEmpty ();

    void scrollToTop ();

    void closeScreen ();

    void showProgress ();

    void hideKeyboard ();

    void setSearchVisible ( boolean visible );

    void openFavoriteEditor ();

    void setFavorites ( FavoriteMode favorites );

    FavoriteMode getFavorites ();

    TopBarView getTopBar ();

    boolean isEmpty2 ();

    AnalyticsManager getPresenter ();

    /**
     * The Android ShortcutManager is passed in as an argument rather than looked up by the
     * implementation.
     */
    void setupShortcuts ( ShortcutManager shortcutManager );

    boolean canAddShortcut ();

    boolean isEditMode ();

    interface FavoriteListener {
        void onBack ();

        void onShowKeyboard ( View view);

        void onHideKeyboard ( View view);

        void onSearchClick ();

        /**
         * The item id is a primitive long, so it can never be null, and an Intent is returned for
         * it.
         */
        Intent createOrderIntent ( long itemId );

        void onItemSelected ( DialogFragmentBase dialog, String fromTo );

        void call ();
    }
}
