package com.zenrenix.obsavan.view.fragments.base;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Фрагмент, который может содержать вложенные фрагменты:
 * передаёт результат запущенных activity своим дочерним фрагментам.
 */
public abstract class NestedFragmentsFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child != null) {
                child.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
