package app.di3;

import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity;

/**
 * Called with an existing IxsaBexActivity to fill its injected members.
 */
public interface IxsaBexActivityMembersInjector {
    void injectMembers(IxsaBexActivity activity);
}
