/*
 * Binds the views of one inflated search-and-suggest layout. inflate creates the layout and hands
 * it to bind, which looks up the input, the close button, the loading indicator and the results
 * list by id and keeps them in public final fields. getRoot returns the LinearLayout they came
 * from.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import ru.alneria.sdk.R;
import ru.alneria.sdk.directory.SearchInputView;

/** View binding of layout dgis_search_and_suggest_layout. */
public final class DgisSearchAndSuggestLayoutBinding {
    private final LinearLayout rootView;
    public final SearchInputView dgisSearchInputView;
    public final Button dgisSearchCloseButton;
    public final CircularProgressIndicator dgisSearchLoadingIndicator;
    public final RecyclerView dgisSearchResultsView;

    private DgisSearchAndSuggestLayoutBinding(LinearLayout rootView, SearchInputView dgisSearchInputView,
            Button dgisSearchCloseButton, CircularProgressIndicator dgisSearchLoadingIndicator,
            RecyclerView dgisSearchResultsView) {
        this.rootView = rootView;
        this.dgisSearchInputView = dgisSearchInputView;
        this.dgisSearchCloseButton = dgisSearchCloseButton;
        this.dgisSearchLoadingIndicator = dgisSearchLoadingIndicator;
        this.dgisSearchResultsView = dgisSearchResultsView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DgisSearchAndSuggestLayoutBinding inflate(LayoutInflater inflater) {
        // With a null parent the root's layout_ attributes have no parent to build LayoutParams
        // from, so they are dropped, and nothing is attached.
        return inflate(inflater, null, false);
    }

    public static DgisSearchAndSuggestLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, so the parent still supplies LayoutParams,
        // and attaching is done by hand below; attachToParent true therefore needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.dgis_search_and_suggest_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DgisSearchAndSuggestLayoutBinding bind(View rootView) {
        // The root must be a LinearLayout or the cast throws ClassCastException; an id missing
        // from the layout leaves its field null instead of failing.
        return new DgisSearchAndSuggestLayoutBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.dgis_search_input_view),
                rootView.findViewById(R.id.dgis_search_close_button),
                rootView.findViewById(R.id.dgis_search_loading_indicator),
                rootView.findViewById(R.id.dgis_search_results_view));
    }
}
