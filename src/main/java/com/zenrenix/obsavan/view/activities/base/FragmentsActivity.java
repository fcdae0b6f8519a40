package com.zenrenix.obsavan.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrenix.obsavan.R;

public class FragmentsActivity extends KeyboardControlActivity {

	public void replaceFragment(int containerViewId, Fragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().p();

		ft.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
		ft.q(containerViewId, fragment);

		// In the back-stack branch, an IllegalStateException from the first call is caught and a
		// second call is made, so it never reaches the caller.
		if (!addToBackStack) {
			ft.k();
		} else {
			ft.g(null);
			try {
				ft.i();
			} catch (IllegalStateException e) {
				ft.j();
			}
			getSupportFragmentManager().f0();
		}
	}
}
