/*
 * Builds a vertical panel in code and offers small setters for its owner. setOrder and setTypes
 * only store data, which reaches the screen on showAlert, while the confirm, progress, button and
 * edit-mode setters change views at once. Each click reads the handler or listener that is set at
 * that moment, so they can be swapped, or left null to ignore clicks, without registering new
 * listeners. showProgress disables the action button until the next showAlert enables it again for
 * a non-null order.
 */
package injection;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.BaseCustomView;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The panel under a bundle order: its route stops, the main action button, a confirm row, the
 * notifications state and the back and menu buttons.
 */
public class ActionPanelView extends BaseCustomView {

    /**
     * Receives back and menu clicks; both are ignored while no listener is set.
     */
    public interface ActionPanelListener {
        void onBackClicked();

        void onMenuClicked();
    }

    private final TextView stopsView;
    private final TextView confirmText;
    private final Button confirmButton;
    private final Button actionButton;
    private final Button backButton;
    private final Button menuButton;
    private final CheckBox notificationsView;
    private final ProgressBar progressView;

    private JaldaToOrder2 order;
    /**
     * Never null, because setTypes swaps null for an empty list, so showAlert can iterate it.
     */
    private List<?> stops = new ArrayList<>();
    private ActionPanelListener listener;
    private Function0<Unit> actionHandler;
    private Function0<Unit> confirmHandler;
    /**
     * Remembered so that setButtonsVisible keeps the menu hidden while editing.
     */
    private boolean editMode;

    public ActionPanelView(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        stopsView = new TextView(context);
        confirmText = new TextView(context);
        confirmButton = new Button(context);
        actionButton = new Button(context);
        backButton = new Button(context);
        menuButton = new Button(context);
        notificationsView = new CheckBox(context);
        // Only shows the notifications state, which setNotificationsEnabled sets; the user can't
        // toggle it.
        notificationsView.setEnabled(false);
        progressView = new ProgressBar(context);
        // This array fixes the top-to-bottom order of the panel's rows.
        View[] views = {stopsView, confirmText, confirmButton, actionButton, notificationsView, progressView, backButton, menuButton};
        for (View view : views) {
            content.addView(view);
        }
        addView(content);
        confirmButton.setText(android.R.string.ok);
        backButton.setText(R.string.action_panel_back);
        menuButton.setText(R.string.action_panel_menu);
        confirmButton.setOnClickListener(v -> {
            if (confirmHandler != null) confirmHandler.invoke();
        });
        actionButton.setOnClickListener(v -> {
            if (actionHandler != null) actionHandler.invoke();
        });
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBackClicked();
        });
        menuButton.setOnClickListener(v -> {
            if (listener != null) listener.onMenuClicked();
        });
        // Starting state: the confirm row is hidden with no handler, back and menu are hidden, and
        // progress is hidden; the action button stays enabled until the first showAlert checks the
        // order.
        showConfirmDialog(false, null, null);
        setButtonsVisible(false, false);
        progressView.setVisibility(GONE);
    }

    public void setOrder(JaldaToOrder2 order) {
        this.order = order;
    }

    public void setTypes(List<?> stops) {
        this.stops = stops != null ? stops : new ArrayList<>();
    }

    public void setListener(ActionPanelListener listener) {
        this.listener = listener;
    }

    /** Shows the stops and ends a running progress; without an order the action is off. */
    @Override
    public void showAlert() {
        StringBuilder text = new StringBuilder();
        // Each stop is shown through its toString, one per line; for example, stops A and B appear
        // as A and B on two lines.
        for (Object stop : stops) {
            if (text.length() > 0) text.append('\n');
            text.append(stop);
        }
        stopsView.setText(text);
        stopsView.setVisibility(stops.isEmpty() ? GONE : VISIBLE);
        progressView.setVisibility(GONE);
        // This also undoes showProgress: progress is hidden and the button is enabled again, but
        // only when an order is set.
        actionButton.setEnabled(order != null);
    }

    public void showConfirmDialog(boolean enabled, String text, Function0<Unit> onConfirm) {
        // The handler is replaced even when the row is hidden, so hiding the row with a null
        // handler also drops the old one.
        confirmHandler = onConfirm;
        confirmText.setText(text);
        confirmText.setVisibility(enabled ? VISIBLE : GONE);
        confirmButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setNotificationsEnabled(boolean enabled) {
        notificationsView.setChecked(enabled);
    }

    /** The menu can't be opened while the order is edited. */
    public void setButtonsVisible(boolean backVisible, boolean menuVisible) {
        backButton.setVisibility(backVisible ? VISIBLE : GONE);
        // The menu shows only if asked for and not in edit mode; for example, (true, true) while
        // editing shows the back button only.
        menuButton.setVisibility(menuVisible && !editMode ? VISIBLE : GONE);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Leaving edit mode doesn't bring the menu back; setButtonsVisible has to be called again
        // for that.
        if (editMode) menuButton.setVisibility(GONE);
    }

    public void showProgress() {
        progressView.setVisibility(VISIBLE);
        actionButton.setEnabled(false);
    }

    public void setActionButtonClickHandler(Function0<Unit> handler) {
        actionHandler = handler;
    }

    public void setActionButtonText(int textId) {
        actionButton.setText(textId);
    }
}
