/*
 * Provides an order-comment editor: a title and an EditText are inflated once, and each showAlert
 * call fills the field either from the stored order comment or from an UpdatedOrder, depending on
 * workMode. It then switches the window to SOFT_INPUT_ADJUST_NOTHING and opens the keyboard after
 * a delay. While the view is attached, a TextWatcher mirrors typing into the comment field. As a
 * result, a later showAlert in UNCREATED_ORDER mode brings back the unsent draft instead of the
 * facade value. The Done IME action and the back handler both end editing through
 * CommentListener.onCommentDone, and detaching restores SOFT_INPUT_ADJUST_PAN.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.view.activities.MainActivity;

import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import app.ui.base.BaseCustomView;

import jaldato.JaldaToRepository;

public class MenuCommentView extends BaseCustomView
{
    public TextView titleView;
    public EditText commentEdit;

    public CommentListener listener;

    /**
     * Defaults to UNCREATED_ORDER, so applyWorkModeText reads the draft or facade comment unless
     * setWorkMode is called first.
     */
    public WorkMode workMode = WorkMode.UNCREATED_ORDER;
    public UpdatedOrder updatedOrder;

    /**
     * Draft text captured by the TextWatcher. Null means there is no draft, and applyWorkModeText
     * then falls back to OrderFacade's comment.
     */
    public String comment;

    public MenuCommentView(Context context)
    {
        super(context);
        initViews();
    }

    public MenuCommentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public void setListener(CommentListener listener)
    {
        this.listener = listener;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder)
    {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(WorkMode workMode)
    {
        this.workMode = workMode;
    }

    /**
     * Returns true only when a listener exists and the view is attached and laid out, after
     * telling the listener that editing is done. Otherwise the draft is dropped, so the next
     * showAlert starts from the stored comment.
     */
    public boolean handleBackPressed()
    {
        if (listener != null && isAttachedAndLaidOut())
        {
            listener.onCommentDone();
            return true;
        }
        comment = null;
        return false;
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Puts back the pan mode that applyEditingInputMode replaced while this view was shown.
        restoreInputMode();
        super.onDetachedFromWindow();
    }

    public void updateTitle()
    {
        String title = getResources().getString(R.string.finish_order_comment_hint);
        // The hint string doubles as the title; any ellipsis characters are stripped so it reads
        // as a heading.
        if (title.contains("…"))
            title = title.replaceAll("…", "");

        titleView.setText(title);

    }

    public final void updateCommentVisibility()
    {
        // Uses INVISIBLE rather than GONE, so the field keeps its space in the layout when
        // comments are unavailable.
        commentEdit.setVisibility(OrderFacade.getInstance().isCommentAvailable() || JaldaToRepository.getInstance().hasCurrentOrderOrBundle() ? VISIBLE : INVISIBLE);

        commentEdit.setHint(R.string.finish_order_comment_hint);
    }

    public final void addTextWatcher()
    {
        if(commentEdit != null)
        {
            commentEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
                {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
                {
                }

                @Override
                public void afterTextChanged(final Editable s)
                {
                    // Only edits made while the view is attached update the draft.
                    if (isAttachedToWindow())
                        comment = s.toString();
                }
            });
        }
    }

    public final boolean handleEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only Done is consumed; any other action returns false and is left to the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            if (listener != null)
                listener.onCommentDone();
            return true;
        }

        return false;
    }

    private void initViews()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_comment_view, this, true);

        titleView = findViewById(R.id.view_title);
        commentEdit = findViewById(R.id.menu_comment);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Order matters: both views must be found before visibility, the editor action and the
        // watcher are attached to commentEdit.
        updateCommentVisibility();
        setupEditorAction();
        addTextWatcher();


    }

    public final void setupEditorAction()
    {
        commentEdit.setOnEditorActionListener((v, actionId, event) ->
                handleEditorAction(v, actionId, event));
    }

    private void focusIfShown()
    {
        if (isShown())
            toggleKeyboard();
    }

    private void requestLayoutViews()
    {
        titleView.requestLayout();
        commentEdit.requestLayout();
    }

    public final void applyWorkModeText()
    {
        if (workMode == WorkMode.UNCREATED_ORDER)
        {
            // Prefers the in-progress draft. When there is no draft, text.length() needs the
            // facade to return a non-null comment.
            String text = (comment == null ? OrderFacade.getInstance().getComment() : comment);
            commentEdit.setText(text);
            commentEdit.setSelection(text.length());
        }
        else if (workMode == WorkMode.CREATED_ORDER)
        {
            // With no updated order, or no comment on it, the field is cleared, so a draft from
            // the other mode is never shown here.
            if (updatedOrder != null)
            {
                String text = updatedOrder.getComment();
                if (text != null)
                {
                    commentEdit.setText(text);
                    commentEdit.setSelection(text.length());

                }
                else
                {
                    commentEdit.setText(null);
                }
            }
            else
            {
                commentEdit.setText(null);
            }
        }
    }

    @Override
    public void showAlert()
    {

        // Text is set first so the cursor lands at its end. The keyboard is toggled after 500 ms
        // only if the view is visible by then, and both children are re-laid out after 200 ms.
        applyWorkModeText();
        applyEditingInputMode();
        postDelayed(this::focusIfShown, 500);
        commentEdit.requestFocus();
        updateTitle();
        postDelayed(this::requestLayoutViews, 200);
    }

    public final void applyEditingInputMode()
    {
        final Context context = getContext();
        // Only a MainActivity host has its soft input mode changed.
        if (context instanceof MainActivity)
        {
              ((BaseActivity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void restoreInputMode()
    {
        final Context context = getContext();
        if (context instanceof MainActivity)
        {
            ((BaseActivity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    public String getOrderComment()
    {
        // Returns the trimmed field text, so input made only of whitespace gives an empty string.
        return commentEdit.getText().toString().trim();
    }

    public UpdatedOrder getUpdatedOrder()
    {
        return updatedOrder;
    }

    public void clearComment()
    {
        // Clears only the field. The draft in comment follows only if the watcher sees the change
        // while the view is attached.
        commentEdit.setText(null);
    }

    public enum WorkMode
    {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public interface CommentListener
    {
            void onCommentDone();
    }
}
