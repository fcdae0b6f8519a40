/*
 * Declares one inject method that takes an AllaLinApiProvider and returns nothing.
 */
package app.di3;

import obsavan.allalin.AllaLinApiProvider;

public interface AllaLinInjector {

    void inject(AllaLinApiProvider target);
}
