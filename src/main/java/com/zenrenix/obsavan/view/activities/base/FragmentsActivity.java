package com.zenrenix.obsavan.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrenix.obsavan.R;

public class FragmentsActivity extends KeyboardControlActivity {

	public void replaceFragment(int containerViewId, Fragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
		ft.replace(containerViewId, fragment);

		// In the back-stack branch, the commit allows state loss once the state has been saved,
		// so an IllegalStateException from that case never reaches the caller.
		if (!addToBackStack) {
			ft.commitNow();
		} else {
			ft.addToBackStack(null);
			try {
				if (getSupportFragmentManager().isStateSaved()) {
					ft.commitAllowingStateLoss();
				} else {
					ft.commit();
				}
			} catch (IllegalStateException e) {
				ft.commitAllowingStateLoss();
			}
			getSupportFragmentManager().executePendingTransactions();
		}
	}
}
