package favorite;

import com.zenrenix.obsavan.ui.favorite.FavoriteActivity;
import com.zenrenix.obsavan.ui.favorite.FavoriteActivityPresenter;

/**
 * Writes FavoriteActivity fields directly, with no null check.
 */
public abstract class FavoriteActivityBinder {
    public static void setPresenter(FavoriteActivity instance, FavoriteActivityPresenter value) {
        instance.presenter = value;
    }

    public static void setView(FavoriteActivity instance, FavoriteView value) {
        instance.view = value;
    }
}
