/*
 * Shows order-cancellation reasons as radio-style rows, styling each row from the reason's own
 * isSelected flag: an active icon, accent colour and bold text when selected, plain otherwise.
 * Each bind also passes the row and its position to the inherited onItemClick and animateItem.
 * setReasons only stores the list, so the caller must notify the adapter for the change to appear.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.obsavan.utils.BitmapUtils;

import java.util.List;

import adapters.BaseAdapter;

public class CancelReasonAdapter extends BaseAdapter {

    public final Context context;

    public List<OrderCancelReason> reasons;

    public CancelReasonAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A count of 0 until setReasons supplies a list keeps the list empty instead of failing.
        return reasons != null ? reasons.size() : 0;
    }

    public void bindReason(CancelReasonViewHolder holder, int position){
        holder.bind(reasons.get(position), position);
    }

    @NonNull
    @Override
    public CancelReasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_requirements, parent, false);
        return new CancelReasonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CancelReasonViewHolder.
        bindReason((CancelReasonViewHolder)holder, position);
    }

    /**
     * An inner, non-static class, so bind can use the adapter's context and its inherited
     * onItemClick and animateItem.
     */
    public class CancelReasonViewHolder extends RecyclerView.ViewHolder {

        public final ViewGroup requirementsView;
        public final TextView titleView;
        public final ImageView iconView;

        public CancelReasonViewHolder(View itemView) {
            super(itemView);
            requirementsView = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        public void bind(OrderCancelReason reason, int position){
            // The selection state lives on the model, so changing the choice means updating the
            // reasons' flags and rebinding.
            boolean isSelected = reason.isSelected();

            titleView.setText(reason.getName());
            // Both branches set icon, colour and typeface, so a recycled row never keeps the
            // previous reason's look.
            if(isSelected) {
                iconView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_radio_button_active));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.custom_cancel_reason_color_selected));
                titleView.setTypeface(null, Typeface.BOLD);
            }else{
                iconView.setImageResource(R.drawable.icon_chek_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.custom_cancel_reason_color));
                titleView.setTypeface(null, Typeface.NORMAL);
            }

            // The position captured here is the one at bind time, so the row must be rebound when
            // items move.
            onItemClick(itemView, position);
            animateItem(requirementsView, position);
        }

    }

    public void setReasons(List<OrderCancelReason> reasons) {
        this.reasons = reasons;
    }
}
