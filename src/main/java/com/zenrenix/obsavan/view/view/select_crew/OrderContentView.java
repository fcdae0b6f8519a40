package com.zenrenix.obsavan.view.view.select_crew;

/**
 * The tabs of the crew choice, in page order: nearest crews, best rated, favourites. A tab that
 * is switched off leaves its place to the next one.
 */
public final class OrderContentView {
    public static final int NEAREST_TAB = 0;
    public static final int MOST_RATED_TAB = 1;
    public static final int FAVOURITE_TAB = 2;

    private OrderContentView() {
    }
}
