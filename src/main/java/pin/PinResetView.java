/*
 * Shows a fixed reset prompt: a title, a message and one action button, whose tap calls
 * onResetClicked when a listener is set. The constructor inflates the layout, then sets the texts
 * and the click handler. showAlert does nothing, so the content never changes after construction.
 */
package pin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenrenix.obsavan.R;

import app.ui.base.BaseCustomView;

public class PinResetView extends BaseCustomView {
    public TextView title;
    public TextView message;
    public Button actionButton;

    public PinResetListener listener;

    public PinResetView(Context context) {
        super(context);

        initViews();
        // Must run after initViews, because it uses the views found there.
        setupViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup inflatedView = (ViewGroup) inflater.inflate(R.layout.layout_pin_reset, this, true);

        this.title = inflatedView.findViewById(R.id.code_reset_title);
        this.message = inflatedView.findViewById(R.id.code_reset_msg);
        this.actionButton = inflatedView.findViewById(R.id.code_reset_action);
    }

    private void setupViews() {
        title.setText(R.string.code_reset_title);
        message.setText(R.string.code_reset_msg);
        actionButton.setText(R.string.code_reset_btn_title);
        actionButton.setOnClickListener(this::onActionClick);
    }

    /**
     * With no listener set, a tap is ignored.
     */
    private void onActionClick(View view) {
        if (listener!= null) {
            listener.onResetClicked();
        }
    }

    @Override
    public void showAlert() {
        // Nothing here
    }

    public void setListener(PinResetListener listener) {
        this.listener = listener;
    }

    public interface PinResetListener {
        void onResetClicked();
    }
}
