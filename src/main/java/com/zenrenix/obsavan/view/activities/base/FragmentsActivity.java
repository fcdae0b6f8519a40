package com.zenrenix.obsavan.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrenix.obsavan.R;

public class FragmentsActivity extends KeyboardControlActivity {

	public void replaceFragment(int containerViewId, Fragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
		ft.replace(containerViewId, fragment);

		// In the back-stack branch, an IllegalStateException from the first call is caught and a
		// second call is made, so it never reaches the caller.
		if (!addToBackStack) {
			ft.commitNow();
		} else {
			ft.addToBackStack(null);
			try {
				ft.commit();
			} catch (IllegalStateException e) {
				ft.commitAllowingStateLoss();
			}
			getSupportFragmentManager().executePendingTransactions();
		}
	}
}
