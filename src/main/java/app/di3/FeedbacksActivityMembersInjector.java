/*
 * Contract for filling an existing FeedbacksActivity's injected members in place.
 */
package app.di3;

import com.zenrenix.obsavan.ui.feedbacks.FeedbacksActivity;

public interface FeedbacksActivityMembersInjector {
    void injectMembers(FeedbacksActivity activity);

}
