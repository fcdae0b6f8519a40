/*
 * Adapts a Kotlin Integer listener to FavoriteAddressAdapter's delete callback, passing each
 * deleted index straight through.
 */
package favorite;

import app.addresses.ui2.FavoriteAddressAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RecentItemClickListener implements FavoriteAddressAdapter.DeleteListener {
    public final Function1<? super Integer, Unit> $listener;

    public RecentItemClickListener(Function1<? super Integer, Unit> listener) {
        this.$listener = listener;
    }

    @Override
    public void onDelete(int index) {
        // The int is boxed to an Integer for the Kotlin function, and its Unit result is
        // discarded.
        this.$listener.invoke(index);
    }
}
