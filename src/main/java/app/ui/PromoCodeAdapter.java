/*
 * Displays promo codes as cards and fades each one in the first time its position is reached while
 * scrolling forward. bindCode fills the value, code, expiry and remaining-count views from a
 * PromoCode. It highlights the card whose code matches, ignoring case, the controller's selected
 * code, or its stored code when the selected one is null or empty. A missing or "0" value shows
 * the controller's B0 rate for referral codes and hides the value for other kinds. The list given
 * to setPromoCodes is held by reference.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.promotion_provider.models.PromoCode;
import com.zenrenix.obsavan.utils.BitmapUtils;

import app.promotion.PromoCodeController;

import java.util.List;

import adapters.BaseAdapter;

public class PromoCodeAdapter extends BaseAdapter {

    private final Context context;
    private List<PromoCode> promoCodes = null;
    /**
     * This is the highest position animated so far; starting at -1 lets position 0 animate on its
     * first bind. setPromoCodes leaves it unchanged, so a new list animates only positions beyond
     * the old mark.
     */
    private int lastAnimatedPosition = -1;

    public PromoCodeAdapter(Context context) {
        super();
        this.context = context;
    }

    private void animateIn(View itemView, int position) {
        // Positions at or below the mark are shown without a fade, so scrolling back up does not
        // replay the animation.
        if (position > lastAnimatedPosition) {
            // Alpha is reset to 0 first so that the fade starts from invisible, even on a recycled
            // view that was left at full alpha.
            itemView.setAlpha(0.0f);
            itemView.animate()
                    .alpha(1.0f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350)
                    .start();
            // The mark is updated only for positions that animate, so it only ever increases.
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return promoCodes != null ? promoCodes.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindPromoCode((PromoCodeViewHolder) holder, position);
    }

    public void bindPromoCode(PromoCodeViewHolder holder, int position) {
        // A null or empty list makes binding a no-op.
        if (promoCodes == null || promoCodes.isEmpty()) return;

        PromoCode promoCode = promoCodes.get(position);
        holder.bindCode(promoCode, position);
        // The fade starts after the content is bound, so the card appears with its final text.
        animateIn(holder.itemView, position);
    }

    @NonNull
    @Override
    public PromoCodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_promocode, parent, false);
        return new PromoCodeViewHolder(view);
    }

    public void setPromoCodes(List<PromoCode> promoCodes) {
        this.promoCodes = promoCodes;
    }

    public class PromoCodeViewHolder extends RecyclerView.ViewHolder {
        private final View background;
        private final TextView codeText;
        private final TextView untilText;
        private final TextView valueText;
        private final TextView valueLabel;
        private final TextView placeholderText;
        private final TextView counterText;
        private final ViewGroup rootView;
        private final ImageView iconView;

        public PromoCodeViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            background = itemView.findViewById(R.id.promo_code_background);
            codeText = itemView.findViewById(R.id.promo_code);
            placeholderText = itemView.findViewById(R.id.promo_code_placeholder);
            valueText = itemView.findViewById(R.id.promo_value);
            valueLabel = itemView.findViewById(R.id.promo_value_label);
            untilText = itemView.findViewById(R.id.promo_until);
            counterText = itemView.findViewById(R.id.promo_counter);
            iconView = itemView.findViewById(R.id.promo_code_icon);
        }

        public void bindCode(PromoCode promoCode, int position) {
            if (promoCode == null) {
                return;
            }

            // The selected code takes priority, and the stored code applies only when no code is
            // selected.
            String selectedPromo = PromoCodeController.getInstance().getSelectedCode();
            if (selectedPromo == null || selectedPromo.isEmpty()) {
                selectedPromo = PromoCodeController.getInstance().getStoredCode();
            }

            // The click key is the adapter position at bind time.
            onItemClick(rootView, position);

            iconView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.icon_referral_code, R.color.accent));

            String value = promoCode.getValue();
            // "0" is treated like a missing value. For a referral code with value "0" and a B0
            // rate of 12.9, the int cast makes the card show "12".
            if (value == null || value.isEmpty() || value.equals("0")) {
                if (promoCode.getKind().equals("referral")) {
                    double rate = PromoCodeController.getInstance().getRateB0();
                    valueText.setText(String.valueOf((int) rate));
                    valueText.setVisibility(View.VISIBLE);
                    valueLabel.setVisibility(View.VISIBLE);
                } else {
                    valueText.setText(null);
                    // INVISIBLE rather than GONE keeps the value slot's space, so card layout
                    // stays the same whether or not a value is shown.
                    valueText.setVisibility(View.INVISIBLE);
                    valueLabel.setVisibility(View.INVISIBLE);
                }
            } else {
                valueText.setText(promoCode.getValue());
                valueText.setVisibility(View.VISIBLE);
                valueLabel.setVisibility(View.VISIBLE);
            }

            String untilString = promoCode.getUntilString();
            // With an expiry string, the code and expiry show in their own views and the
            // placeholder is hidden. Without one, the code moves into the placeholder and the code
            // and expiry views are emptied but stay visible.
            if (!TextUtils.isEmpty(untilString)) {
                codeText.setText(promoCode.getCode());
                untilText.setText(promoCode.getUntilString());
                codeText.setVisibility(View.VISIBLE);
                untilText.setVisibility(View.VISIBLE);
                placeholderText.setText(null);
                placeholderText.setVisibility(View.GONE);
            } else {
                String code = promoCode.getCode();
                placeholderText.setText(code);
                placeholderText.setVisibility(View.VISIBLE);
                codeText.setText(null);
                untilText.setText(null);
                codeText.setVisibility(View.VISIBLE);
                untilText.setVisibility(View.VISIBLE);
            }

            int left = promoCode.getLeft();
            // The counter shows only for a positive count; zero or a negative count hides it while
            // keeping its space.
            if (left > 0) {
                counterText.setText(promoCode.getLeftString());
                counterText.setVisibility(View.VISIBLE);
            } else {
                counterText.setText(null);
                counterText.setVisibility(View.INVISIBLE);
            }

            valueLabel.setText(R.string.promocode_value_lable);

            // The match ignores case, so "SUMMER" highlights a card whose code is "summer"; every
            // other card gets the unselected background.
            if (selectedPromo.equalsIgnoreCase(promoCode.getCode())) {
                background.setBackgroundResource(R.drawable.code_rounded_corners_background);
            } else {
                background.setBackgroundResource(R.drawable.code_rounded_corners_background_unselected);
            }
        }
    }
}
