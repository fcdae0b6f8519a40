package app.polls2;

import com.zenrenix.obsavan.ui.polls.PollsActivity;

/** Static setters for the fields of PollsActivity that its component fills. */
public abstract class PollsActivityBinder {
    public static void setPresenter(PollsActivity instance, PollsContract presenter) {
        instance.presenter = presenter;
    }

    public static void setView(PollsActivity instance, PollView view) {
        instance.view = view;
    }
}
