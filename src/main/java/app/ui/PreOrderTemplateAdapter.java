/*
 * Lists pre-order templates as chips showing each template's time string, styled as selected or
 * unselected from the template's own flag. setItems copies the given entries into a list the
 * adapter owns, and binding reads that list by position and passes the position to onItemClick as
 * the click key. Colours are resolved through the application context rather than the holder's
 * view.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.PreOrderTemplate;

import java.util.ArrayList;
import java.util.List;

import adapters.BaseAdapter;

public class PreOrderTemplateAdapter extends BaseAdapter {

    /**
     * Created on the first setItems call and reused afterwards, so later changes to the caller's
     * list do not reach it.
     */
    private List<PreOrderTemplate> items;

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindTemplate((PreOrderTemplateViewHolder) holder, position);
    }

    public void bindTemplate(PreOrderTemplateViewHolder holder, int position) {
        // Reached only for positions below getItemCount, so the list exists here.
        PreOrderTemplate template = this.items.get(position);
        holder.bind(template, position);
    }

    @NonNull
    @Override
    public PreOrderTemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PreOrderTemplateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pre_order_template_layout, parent, false));
    }

    public class PreOrderTemplateViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public PreOrderTemplateViewHolder(@NonNull View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.template_title);
        }

        public void bind(PreOrderTemplate preOrderTemplate, int adapterPosition) {
            // A null or invalid template clears the text, background and click handler left by
            // the holder's previous bind.
            if (preOrderTemplate == null || !preOrderTemplate.isCorrect()) {
                this.titleView.setText(null);
                this.titleView.setBackground(null);
                this.titleView.setOnClickListener(null);
            } else {
                Context context = ObsavanApplication.getApplication();
                // Both branches set background and text colour, so a recycled chip never keeps the
                // styling of a previously bound template.
                if (preOrderTemplate.isSelected()) {
                    this.titleView.setBackgroundResource(R.drawable.chip_selected_background);
                    this.titleView.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));
                } else {
                    this.titleView.setBackgroundResource(R.drawable.chip_unselected_background);
                    this.titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                }
                // Text is set only for valid templates; the other branch clears it.
                this.titleView.setText(preOrderTemplate.getTimeString());
                // The click key is the position at bind time, not a template id.
                onItemClick(this.titleView, adapterPosition);
            }

        }
    }

    public void setItems(List<PreOrderTemplate> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // Clearing first means that a null or empty argument leaves the adapter empty instead of
        // keeping the old entries. No change notification is sent here.
        this.items.clear();

        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
        }
    }
}
