/*
 * Bottom sheet that lists clients, each with an unread message count, and forwards the id of the
 * one the user picks. Both lists must be set before the view is created, because populateClients
 * reads them only once, from onCreateView, and pairs them by index into ChatUserView rows. The
 * listener is also told when the sheet is shown on resume and hidden on dismiss.
 */
package app.dialogs4;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.view.ChatUserView;

import java.util.List;

public class ClientSelectDialog extends BaseBottomSheetDialog {

    public ClientSelectListener listener;
    public LinearLayout clientContainer;
    /**
     * Parallel to messageCounts: the count at index i belongs to the client at index i.
     */
    public List<ClientInfo> clients;
    public List<Integer> messageCounts;

    public void setListener(ClientSelectListener listener) {
        this.listener = listener;
    }

    public void setClients(@NonNull List<ClientInfo> clients) {
        this.clients = clients;
    }

    public void setMessageCounts(@NonNull List<Integer> messageCounts) {
        this.messageCounts = messageCounts;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View dialogsView = inflater.inflate(R.layout.client_select_dialog_layout, container, false);

        bindViews(dialogsView);
        populateClients();

        return dialogsView;
    }

    private void bindViews(View dialogsView) {
        clientContainer = dialogsView.findViewById(R.id.user_content_container);
    }

    private void populateClients() {
        if (clientContainer != null) {
            // Clears earlier rows so that rebuilding the list never duplicates entries.
            clientContainer.removeAllViews();
        }
        // Rows are added only when both lists are non-empty and equal in length; for example,
        // three clients with two counts produce an empty sheet.
        if (!ArrayUtils.isNullOrEmpty(clients) && !ArrayUtils.isNullOrEmpty(messageCounts) && clients.size() == messageCounts.size()) {
            for (int i = 0, size = clients.size(); i < size; i++) {
                addClientView(clients.get(i), messageCounts.get(i));
            }
        }
    }

    public final void addClientView(ClientInfo clientInfo, int messagesCount) {
        // Without a context the fragment is detached, so no view can be built.
        if (getContext() == null) {
            return;
        }

        ChatUserView clientInfoView = new ChatUserView(getContext());

        clientInfoView.setClientInfo(clientInfo);
        clientInfoView.setMessagesCount(messagesCount);
        // refresh applies the client info and the count set just above.
        clientInfoView.refresh();

        clientInfoView.setListener(new ChatUserView.ItemListener() {
            @Override
            public void onSelected(long clientId) {
                if (listener != null) {
                    listener.onClientSelected(clientId);
                }
            }

            @Override
            public void onDismiss() {
                // Dismissing here leads to onDismiss below, which reports onHidden.
                ClientSelectDialog.this.dismiss();
            }
        });

        // A freshly built view has no parent, so in practice this only skips the add when the
        // container was not found in the layout.
        if (clientContainer != null && clientInfoView.getParent() == null) {
            clientContainer.addView(clientInfoView);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Reported before the superclass handles the dismissal.
        if (listener != null) {
            listener.onHidden();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.onShown();
        }
    }


    public interface ClientSelectListener extends BaseBottomSheetDialog.Callback {

        void onClientSelected(long clientId);
    }
}
