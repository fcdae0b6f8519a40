/*
 * Holds one child view with its offsets and expanded flag for a parent layout, which stores
 * offsets with setOffset and then positions the view with applyOffset.
 */
package app.view;

import android.view.View;
import android.widget.ScrollView;

public class ViewSlot {
  public int offsetX;
  public int offsetY;
  public View view;
  public boolean expanded;

  public ViewSlot(View view, boolean expanded) {
    this.view = view;
    this.expanded = expanded;
  }

  /**
   * Call this after measuring, since it reads measured heights. GONE gives 0. A ScrollView reports
   * its first child's full height plus padding, so padding 8 and 8 around a 500 child gives 516. A
   * ScrollView with no child throws.
   */
  public int measureHeight() {
    if (view.getVisibility() == View.GONE) {
      return 0;
    }
    if (view instanceof ScrollView) {
      ScrollView scrollView = (ScrollView) view;
      return scrollView.getPaddingTop() + scrollView.getChildAt(0).getMeasuredHeight() + scrollView.getPaddingBottom();
    }
    return view.getMeasuredHeight();
  }

  public int getOffsetY() {
    return offsetY;
  }

  public View getView() {
    return view;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void applyOffset(int width, int height) {
    // Places the view at its offsets with the given size.
    view.layout(offsetX, offsetY, offsetX + width, offsetY + height);
  }

  public void setOffset(int offsetX, int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }
}
