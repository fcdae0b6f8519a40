/*
 * A DialogFragment base with helpers that add, show, queue, dismiss or remove dialog fragments by
 * tag. Each helper checks the fragment manager's state, because committing after the state is
 * saved or the manager is destroyed throws. commitFragment adds the dialog with a back stack
 * entry. showOrQueue either shows it now or hands it to a DialogsActivity to show later.
 * removeFragmentByTag and dismissFragmentByTag take a fragment away again.
 */
package dialog;

import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrenix.obsavan.view.activities.base.DialogsActivity;

import logging.ErrorLogger;

public class DialogFragmentBase extends DialogFragment {


    /**
     * Works on the hosting activity's fragment manager, not a child manager. It does nothing when
     * the fragment is detached, when the tag is null, or when no fragment has that tag.
     */
    public void removeFragmentByTag(String tag) {
        if (getActivity() == null || tag == null) {
            return;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            // commit schedules the removal instead of running it at once, so the fragment is still
            // findable until the transaction executes.
            fm.beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    public static void dismissFragmentByTag(FragmentManager fragmentManager, String tag) {
        // Skips the dismissal when the state is saved, because dismiss commits a transaction. It
        // also skips empty tags and fragments that are not DialogFragments.
        if (fragmentManager != null && !TextUtils.isEmpty(tag) && !fragmentManager.isStateSaved()) {
            Fragment dialogFragment = fragmentManager.findFragmentByTag(tag);
            if (dialogFragment instanceof DialogFragment) {
                ((DialogFragment) dialogFragment).dismiss();
            }
        }
    }


    public void commitFragment(FragmentManager fragmentManager, String tag) {
        // Unlike show, this also adds a back stack entry, so Back pops the dialog. The state
        // checks head off the commit exception, and any IllegalStateException still thrown is
        // logged rather than passed on.
        if (!fragmentManager.isDestroyed() && !fragmentManager.isStateSaved() && !TextUtils.isEmpty(tag)) {
            try {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(this, tag);
                ft.addToBackStack(null);
                ft.commit();
            } catch (IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    // Shows the dialog at once when possible, otherwise hands it to the activity to show later
    public void showOrQueue(FragmentManager fragmentManager, String tag, DialogsActivity subscriber) {
        try {
            if (subscriber != null) {
                // Queues the dialog when the map is hidden or the manager cannot commit now,
                // leaving it to the activity to decide when to show it. A null subscriber means
                // the dialog is neither shown nor queued.
                if (!subscriber.isMapVisible() || fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) {
                    subscriber.addPendingFragment(this);
                } else {
                    super.show(fragmentManager, tag);
                }
            }
        } catch (IllegalStateException e) {
            ErrorLogger.getInstance().logError(e);
        }
    }
}
