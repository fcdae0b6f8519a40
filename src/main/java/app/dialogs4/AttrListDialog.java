/*
 * Shows a picker listing the allowed values of a Requirement and reports which one is tapped.
 * onCreateView resets the height counters, configures the window, sets the header from the
 * requirement name and adds one bordered item per non-null value, numbers for NUM_LIST and strings
 * for ENUM. Each item's tag holds its index in the source list, which onItemClicked passes to
 * AttrListListener before dismissing. A per-item layout callback sums item heights to size the
 * scroll container to five items.
 */
package app.dialogs4;

import dialog.DialogFragmentBase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class AttrListDialog extends DialogFragmentBase {

  public interface AttrListListener {
    void onValueSelected(Requirement requirement, int position);
  }

  /**
   * Summed px height of the items laid out so far and their count; both are reset in each
   * onCreateView and changed only in addItemView's layout callback.
   */
  public int totalHeight;
  public int itemCount;
  public Requirement requirement;
  public AttrListListener listener;

  public final DecimalFormat integerFormat = NumberUtils.getIntegerFormat();
  public final DecimalFormat decimalFormat = NumberUtils.getGroupedFormat();

  public void setListener(final AttrListListener listener) {
    this.listener = listener;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    totalHeight = 0;
    itemCount = 0;
    // Without a dialog or window nothing is inflated and the fragment has no view.
    final Dialog dialog = getDialog();
    if (dialog == null) {
      return null;
    }
    final Window window = dialog.getWindow();
    if (window == null) {
      return null;
    }
    // Window features must be requested before content is added, which is why this precedes
    // inflation and returning the view.
    window.requestFeature(Window.FEATURE_NO_TITLE);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    final View view = inflater.inflate(R.layout.layout_attr_list_dialog, container, false);
    // E.g. a 1080 px wide screen gives a minimum width of 810 px.
    view.setMinimumWidth((int) (ScreenUtils.getScreenWidth() * 0.75));
    bindHeader(view);
    populateList(view.findViewById(R.id.list));
    return view;
  }

  public final void bindHeader(final View parent) {
    final Context context = getContext();
    // If either is missing the header keeps its layout defaults and the cancel button gets no
    // click handler.
    if (requirement == null || context == null) {
      return;
    }
    final TextView listTitle = parent.findViewById(R.id.header);
    listTitle.setText(requirement.getName());
    listTitle.setClickable(false);
    listTitle.setFocusable(false);
    listTitle.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
    listTitle.setTypeface(null, Typeface.BOLD);
    listTitle.setMaxLines(2);
    final TextView btnCancel = parent.findViewById(R.id.cancel_button);
    btnCancel.setText(R.string.app_cancel);
    btnCancel.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
    btnCancel.setTypeface(null, Typeface.BOLD);
    btnCancel.setOnClickListener(this::onCancelClicked);
  }

  public final void populateList(final View container) {
    if (requirement == null) {
      return;
    }
    final Requirement.Value value = requirement.getValue();
    if (value == null) {
      return;
    }
    final Requirement.ValueType type = value.getValueType();
    // Any other value type leaves the list empty.
    if (type == Requirement.ValueType.NUM_LIST) {
      final List<Double> list = value.getTypeNumListValues();
      if (list != null && !list.isEmpty()) {
        addNumberItems(list, container);
      }
    } else if (type == Requirement.ValueType.ENUM) {
      final List<String> list = value.getTypeStrListValues();
      if (list != null && !list.isEmpty()) {
        addStringItems(list, container);
      }
    }
  }

  public final View inflateItemView() {
    if (getContext() != null) {
      final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (inflater != null) {
        // Inflated with no parent, so layout attributes on the item's root are ignored and the
        // container's defaults apply when it is added.
        return inflater.inflate(R.layout.layout_list_attr_item_bordered, null);
      }
    }
    return null;
  }

  public final void addStringItems(final List<String> list, final View container) {
    if (list == null || list.isEmpty()) {
      return;
    }
    // Null entries are skipped but counted: the tag keeps source index i while the view goes to
    // child position i - nullCount, so in [a, null, b] item b is tagged 2 and placed at child 1.
    // Empty strings show as a dash.
    int num = list.size();
    int nullCount = 0;
    for (int i = 0; i < num; ++i) {
      final String item = list.get(i);
      if (item == null) {
        ++nullCount;
        continue;
      }
      final String val = TextUtils.isEmpty(item) ? "—" : item;
      View itemView = inflateItemView();
      if (itemView instanceof TextView) {
        TextView itemText = (TextView) itemView;
        if (getContext() != null) {
          itemText.setTextColor(ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
        }
        itemText.setMaxLines(2);
        itemText.setText(val);
        itemText.setClickable(true);
        itemText.setFocusable(true);
        itemText.setTag(i);
        addItemView(container, itemText, i - nullCount);
      }
    }
  }

  /**
   * Only a LinearLayout container receives items; with any other container the item is neither
   * added nor made clickable.
   */
  public final void addItemView(final View container, final View itemView, final int id) {
    if (container instanceof LinearLayout) {
      ((LinearLayout) container).addView(itemView, id);
      itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // Removing the listener first makes each item count once even when layout passes repeat.
          itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          itemCount++;
          // The list's parent gets the height of the first five items
          if (itemCount < 5) {
            totalHeight += itemView.getHeight();
          } else if (itemCount == 5) {
            totalHeight += itemView.getHeight();
            totalHeight += getResources().getDimension(R.dimen.medium_margin);
            final View scroll = (View) container.getParent();
            final ViewGroup.LayoutParams lp = scroll.getLayoutParams();
            if (lp != null) {
              lp.height = totalHeight;
              scroll.setLayoutParams(lp);
            }
          }
        }
      });
      itemView.setOnClickListener(this::onItemClicked);
    }
  }

  public final void addNumberItems(final List<Double> list, final View container) {
    if (list == null || list.isEmpty()) {
      return;
    }
    int num = list.size();
    int nullCount = 0;
    for (int i = 0; i < num; ++i) {
      final Double itemVal = list.get(i);
      if (itemVal == null) {
        ++nullCount;
        continue;
      }
      final double valD = itemVal;
      // A zero fractional part picks the integer format: 3.0 shows as 3, while 2.5 goes to the
      // fraction branch.
      final double decimal = valD - (int) valD;
      if (decimal == 0) {
        View itemView = inflateItemView();
        if (itemView instanceof TextView) {
          final TextView itemText = (TextView) itemView;
          if (getContext() != null) {
            itemText.setTextColor(ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
          }
          itemText.setText(integerFormat.format((int) valD));
          itemText.setTag(i);
          itemText.setClickable(true);
          itemText.setFocusable(true);
          addItemView(container, itemText, i - nullCount);
        }
      } else {
        View itemView = inflateItemView();
        if (itemView instanceof TextView) {
          final TextView itemText = (TextView) itemView;
          if (getContext() != null) {
            itemText.setTextColor(ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
          }
          final String origVal = String.valueOf(valD);
          // The precision comes from the decimal places of the double value itself.
          final FractionFormatter formatter = new FractionFormatter(decimalFormat, Math.max(0, new BigDecimal(origVal).stripTrailingZeros().scale()));
          itemText.setText(formatter.formatWithDigitsOf(origVal, valD));
          itemText.setTag(i);
          itemText.setClickable(true);
          itemText.setFocusable(true);
          addItemView(container, itemText, i - nullCount);
        }
      }
    }
  }

  public final void onItemClicked(final View item) {
    if (listener != null) {
      // The tag is the item's index in the requirement's value list, nulls included. Without a
      // listener a tap does nothing and the dialog stays open.
      final int position = NumberUtils2.parseIntOrDefault(item.getTag().toString());
      listener.onValueSelected(requirement, position);
      dismissDialog();
    }
  }

  public final void onCancelClicked(final View item) {
    dismissDialog();
  }

  public final void dismissDialog() {
    final Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  public void setRequirement(final Requirement requirement) {
    this.requirement = requirement;
  }
}
