/*
 * A container view that takes a comment or phone view, records which kind it is, and places it
 * into the layout's root slot. A click is routed to the listener by that kind: a comment view
 * calls onCommentRequested and a phone view calls onEditorDone.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;

public class RequirementAdditionalView extends BaseCustomView {

    public RequirementType requirementType;
    public RequirementListener listener;

    public enum RequirementType {
        COMMENT,
        PHONE
    }

    public RequirementAdditionalView(Context context) {
        super(context);

        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
    }

    @Override
    public void showAlert() { }

    /**
     * Views of other types are still placed in the slot but leave requirementType as it was, so
     * shouldBeShown follows the last recognized view.
     */
    public void setRequirementView(View view) {
        if (view == null) return;

        if (view instanceof MenuCommentView) {
            requirementType = RequirementType.COMMENT;
        } else if (view instanceof PhoneToDialView) {
            requirementType = RequirementType.PHONE;
        }

        replaceViewInGroupById(R.id.root, view);
    }

    /** The view is shown while it holds a comment or phone requirement. */
    public boolean shouldBeShown() {
        return requirementType != null;
    }

    /**
     * Returns false without acting when no listener is set or the view is not attached and laid
     * out. Otherwise it returns true, even when no requirement type is set.
     */
    public boolean handleRequirementClick() {
        if (listener == null || !isAttachedAndLaidOut()) return false;

        if (requirementType == RequirementType.COMMENT) {
            listener.onCommentRequested();
        } else if (requirementType == RequirementType.PHONE) {
            listener.onEditorDone();
        }

        return true;
    }

    public void setListener(RequirementListener listener) {
        this.listener = listener;
    }

    public interface RequirementListener {

        void onCommentRequested();

        void onEditorDone();
    }
}
