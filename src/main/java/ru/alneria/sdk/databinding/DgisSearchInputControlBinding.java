/*
 * Binds the views of one inflated search input control. inflate builds the layout and passes its
 * root to bind, which finds the text field, the voice button and the cancel image by id. It stores
 * them in public final fields beside the root LinearLayout.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.alneria.sdk.R;

/** View binding of layout dgis_search_input_control. */
public final class DgisSearchInputControlBinding {
    private final LinearLayout rootView;
    public final EditText searchEditText;
    public final ImageButton voiceButtonImageButton;
    public final ImageView cancelButtonImageView;

    private DgisSearchInputControlBinding(LinearLayout rootView, EditText searchEditText,
            ImageButton voiceButtonImageButton, ImageView cancelButtonImageView) {
        this.rootView = rootView;
        this.searchEditText = searchEditText;
        this.voiceButtonImageButton = voiceButtonImageButton;
        this.cancelButtonImageView = cancelButtonImageView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DgisSearchInputControlBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DgisSearchInputControlBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching and adds the root to parent afterwards only when asked. The
        // parent still supplies LayoutParams, and attaching needs it to be non-null.
        View root = inflater.inflate(R.layout.dgis_search_input_control, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DgisSearchInputControlBinding bind(View rootView) {
        // A root that isn't a LinearLayout makes the cast throw; any id not found leaves that
        // field null.
        return new DgisSearchInputControlBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.search_edit_text),
                rootView.findViewById(R.id.voice_button_image_button),
                rootView.findViewById(R.id.cancel_button_image_view));
    }
}
