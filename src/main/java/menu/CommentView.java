/*
 * A comment-entry panel whose text is taken from the current order, or from the repository when no
 * order is set. The order is kept in sync as the user types. While the panel is attached to a
 * MainActivity window, the soft-input mode is switched to adjust-nothing; on detach it goes back
 * to pan. Pressing Done on the keyboard, or a back request, hides the keyboard and calls the
 * listener's onCommentConfirmed. The host then reads the final text with getOrderComment.
 */
package menu;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.view.activities.MainActivity;

import app.ui.base.BaseCustomView;
import jaldato.JaldaToRepository;

public class CommentView extends BaseCustomView {
    private OnCommentDoneListener listener;
    private EditText commentInput;
    private TextView titleView;
    private JaldaToOrder2 order;

    public CommentView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.menu_comment_view, this, true);

        findViews();

        setupViews();
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);

        commentInput = findViewById(R.id.menu_comment);
        // The Done action is what onEditorAction checks for, so the keyboard's action key confirms
        // the comment.
        commentInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

    private void moveCursorToEnd() {
        commentInput.setSelection(commentInput.getText().length());
    }

    /**
     * Only a MainActivity host is touched, and the mode set here is adjust-nothing.
     * onDetachedFromWindow calls setAdjustPan to switch it back.
     */
    private void setAdjustResize() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            ((MainActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void setAdjustPan() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            ((MainActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void setupViews() {
        loadTitle();

        if (commentInput != null) {
            commentInput.setHint(R.string.finish_order_comment_hint);
        }

        setupEditorAction();

        setupTextWatcher();
    }

    private void setupEditorAction() {
        if (commentInput != null) {
            commentInput.setOnEditorActionListener(this::onEditorAction);
        }
    }

    @Override
    public void showAlert() {
        // Does nothing while the view or any ancestor is not visible, so no keyboard is toggled
        // for a hidden panel.
        if (!isShown()) {
            return;
        }

        toggleKeyboard();

        if (commentInput != null) {
            commentInput.requestFocus();

            // Setting the text also fires onTextChanged, which writes the trimmed text back into
            // the order when one is set.
            commentInput.setText(getCommentText());

            // The cursor move is posted to run 100 ms later, after the new text and focus are in
            // place, so the caret ends up after the last character.
            postDelayed(this::moveCursorToEnd, 100);
        }
    }

    /**
     * An order set through setOrder takes priority; otherwise the comment stored in the
     * JaldaToRepository singleton is shown.
     */
    private String getCommentText() {
        if (order != null) {
            return order.getComment();
        }

        JaldaToRepository repository = JaldaToRepository.getInstance();
        return repository.getComment();
    }

    public JaldaToOrder2 getOrder() {
        return order;
    }

    /**
     * Returns the current input trimmed of leading and trailing whitespace, or null if the input
     * view was not found in the layout.
     */
    public String getOrderComment() {
        if (commentInput != null) {
            return commentInput.getText()
                    .toString()
                    .trim();
        }

        return null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setAdjustResize();
    }

    @Override
    public void onDetachedFromWindow() {
        // Switches the soft-input mode back and hides the keyboard before the base class handles
        // detaching.
        setAdjustPan();

        hideKeyboard(commentInput);

        super.onDetachedFromWindow();
    }

    /**
     * Only IME_ACTION_DONE is consumed by returning true; any other action returns false so the
     * editor's default handling still runs.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(commentInput);

            if (listener != null) {
                listener.onCommentConfirmed();
            }
            return true;
        }

        return false;
    }

    /**
     * Returns false, leaving back handling to the caller, when no listener is set or the view is
     * not attached and laid out. Otherwise a back press counts as confirming the comment.
     */
    public boolean onBackRequested() {
        if (listener == null || !isAttachedAndLaidOut()) {
            return false;
        }

        hideKeyboard(commentInput);

        listener.onCommentConfirmed();

        return true;
    }

    public void loadTitle() {
        String title = getResources().getString(R.string.finish_order_comment_hint);

        // The title reuses the hint string with every horizontal-ellipsis character (U+2026)
        // removed, so the heading shows without the trailing dots.
        if (title.contains("\u2026")) {
            title = title.replaceAll("\u2026", "");
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setupTextWatcher() {
        if (commentInput != null) {
            commentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                    // The comment is stored on every change, trimmed. With no order set, typed
                    // text is kept only in the input and is not written to the repository here.
                    if (order != null) {
                        order.setComment(text.toString().trim());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    //region Setters
    public void setListener(OnCommentDoneListener listener) {
        this.listener = listener;
    }

    /**
     * A non-null order is marked with change type COMMENT as soon as it is attached to this view.
     */
    public void setOrder(JaldaToOrder2 order) {
        this.order = order;

        if (this.order != null) {
            this.order.setChangeType(JaldaToOrder2.ChangeType.COMMENT);
        }
    }
    //endregion

    //region Listener interfaces
    public interface OnCommentDoneListener {
        void onCommentConfirmed();
    }
    //endregion
}
