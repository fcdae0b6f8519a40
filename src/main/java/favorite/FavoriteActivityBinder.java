/*
 * Static setters for a FavoriteActivity. setPresenter takes the ui.favorite FavoriteView, and
 * setView takes the one in this package.
 */
package favorite;

import com.zenrenix.obsavan.ui.favorite.FavoriteActivity;

public abstract class FavoriteActivityBinder {
    public static void setPresenter(FavoriteActivity instance, com.zenrenix.obsavan.ui.favorite.FavoriteView value) {
        instance.presenter = value;
    }

    public static void setView(FavoriteActivity instance, FavoriteView value) {
        instance.view = value;
    }
}
