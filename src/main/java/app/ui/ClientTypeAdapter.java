/*
 * Lists client accounts in a RecyclerView, with service rows for adding or editing a family
 * account mixed into the same list. getItemViewType maps each entry to type 0 for an ordinary
 * client, or to 1 or 2 for the two service ids. onCreateViewHolder inflates a layout for the type,
 * and the inner holder binds that row along the matching path. The list comes in through
 * setClientInfos. At bind time, the highlighted row is whichever entry equals the current client
 * reported by ClientInfoManager. The setter does not notify the adapter, so callers have to
 * trigger the refresh themselves.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import adapters.BaseAdapter;
import clientinfo.ClientInfoManager;

public class ClientTypeAdapter extends BaseAdapter {

    public final Context context;
    /**
     * Null until setClientInfos is called; getItemCount, getItemViewType and bind all treat null
     * as an empty list.
     */
    public List<ClientInfo> clientInfos;

    public ClientTypeAdapter(Context ctx) {
        this.context = ctx;
    }

    @Override
    public int getItemCount() {
        return clientInfos != null ? clientInfos.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (clientInfos == null) {
            return 0;
        }
        // A null entry still counts in getItemCount and becomes an ordinary type 0 row, which bind
        // then leaves unfilled.
        ClientInfo clientInfo = clientInfos.get(position);
        if (clientInfo == null) {
            return 0;
        }
        // service rows are marked by negative ids and get their own view types
        switch (clientInfo.getId()) {
            case ClientInfo.EDIT_FAMILY_ACC_ID:
                return 2;
            case ClientInfo.ADD_FAMILY_ACC_ID:
                return 1;
        }
        return 0;
    }

    public void bindHolder(ClientTypeViewHolder holder, int position) {
        // A holder marked non-recyclable is discarded instead of reused once it leaves the screen,
        // so each row is drawn on a fresh holder. This matters because bindSelection changes
        // nothing when there is no current client, and a reused holder would keep another row's
        // background and colors.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        bindHolder((ClientTypeViewHolder) genericHolder, position);
    }

    @Override
    public ClientTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Types 1 and 2 inflate the same layout; they differ only in the icon and title that
        // bindFakeAccountIcon and bindFakeAccountText set later.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_client_type_add_acc_view, parent, false);

        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_client_type_add_acc_view, parent, false);

        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_client_type_view, parent, false);
        }
        return new ClientTypeViewHolder(view, viewType);
    }

    public void setClientInfos(List<ClientInfo> infos) {
        // A null argument is stored as an empty list, so after this call clientInfos is never
        // null.
        this.clientInfos = infos != null ? infos : new ArrayList<>();
    }

    /**
     * View Holder
     */
    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {

        /**
         * Fixed at creation; bind uses it to choose between the client path for 0 and the
         * service-row path for any other value.
         */
        public final int viewType;
        public final ViewGroup rootView;
        public final TextView clientTypeName;
        public final TextView clientTypeDesc;
        public final ImageView fakeAccountImg;
        public final TextView fakeAccountTitle;
        public final TextView fakeAccountDesc;

        public ClientTypeViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            // findViewById returns null for ids the inflated layout lacks, so some of these fields
            // may be null depending on the type. bind touches only the client fields for type 0
            // and only the fake-account fields otherwise.
            this.rootView = itemView.findViewById(R.id.root_view);
            this.clientTypeName = itemView.findViewById(R.id.client_type_name);
            this.clientTypeDesc = itemView.findViewById(R.id.client_type_desc);
            // фейковый аккаунт
            this.fakeAccountImg = itemView.findViewById(R.id.fake_account_img);
            this.fakeAccountTitle = itemView.findViewById(R.id.fake_account_title);
            this.fakeAccountDesc = itemView.findViewById(R.id.fake_account_desc);
        }

        public void bind(int position) {
            // A missing list or an out-of-range position leaves the holder exactly as it was.
            if (clientInfos == null || position < 0 || position >= clientInfos.size()) {
                return;
            }
            ClientInfo info = clientInfos.get(position);
            // The current client is read on every bind, so a change of client shows only on rows
            // bound afterwards.
            ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
            if (info == null) {
                return;
            }
            if (viewType == 0) {
                bindClientInfo(info);
                bindSelection(info, currentClient);
                onItemClick(rootView, position);

            } else {
                bindFakeAccountIcon();
                bindFakeAccountText();
                onItemClick(rootView, position);
            }
        }

        public final void bindClientInfo(ClientInfo info) {
            clientTypeName.setText(info.getName());
            // ENTITY clients get the entity label. Every other type shows the family label when it
            // has employees or is a family account of a simple user, and the individual label
            // otherwise.
            switch (info.getClientType()) {
                case ENTITY:
                    clientTypeDesc.setText(R.string.activity_balance_item_client_type_entity);
                    break;
                default:
                    if (info.hasEmployees() || info.isFamilyAccountForSimpleUser()) {
                        clientTypeDesc.setText(R.string.nav_item_favorites_family_msg);
                    } else {
                        clientTypeDesc.setText(R.string.activity_balance_item_client_type_individual);
                    }
                    break;
            }
        }

        public final void bindSelection(ClientInfo info, ClientInfo currentClient) {
            // The match depends on ClientInfo.equals. With no current client, the row keeps
            // whatever background and text colors its layout gave it.
            if (currentClient != null) {
                if (currentClient.equals(info)) {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account);
                    clientTypeName.setTextColor(ContextCompat.getColor(context, R.color.accent));
                    clientTypeDesc.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account_unselected);
                    clientTypeName.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                    clientTypeDesc.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                }
            }
        }

        public final void bindFakeAccountIcon() {
            Drawable icon = null;
            // Only types 1 and 2 get an icon, both tinted with the same color. The null check
            // covers a layout without the image view.
            if (viewType == 1) {
                if (fakeAccountImg != null) {
                    icon = BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_add_family,
                            R.color.auth_view_toolbar_action_color
                    );
                    fakeAccountImg.setImageDrawable(icon);
                }
            } else if (viewType == 2) {
                if (fakeAccountImg != null) {
                    icon = BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_pre_screen_position_pin_edit_default,
                            R.color.auth_view_toolbar_action_color
                    );
                    fakeAccountImg.setImageDrawable(icon);
                }
            }
        }

        public final void bindFakeAccountText() {
            if (viewType == 1) {
                fakeAccountTitle.setText(R.string.favorite_addr_activity_new_addr_add);

            } else if (viewType == 2) {
                fakeAccountTitle.setText(R.string.sp_trans_incorrect_time_hint_btn_msg);
            }
            // Both service types get the same description, which is the family label also used in
            // bindClientInfo.
            fakeAccountDesc.setText(R.string.nav_item_favorites_family_msg);
        }

    }
}
