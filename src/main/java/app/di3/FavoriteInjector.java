/*
 * Declares one inject method taking a FavoriteActivity and returning nothing.
 */
package app.di3;

import com.zenrenix.obsavan.ui.favorite.FavoriteActivity;

public interface FavoriteInjector {

    void inject(FavoriteActivity target);
}
