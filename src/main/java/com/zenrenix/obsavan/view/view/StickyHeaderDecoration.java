/*
 * Draws a sticky header over a RecyclerView. On each draw pass it finds the header for the topmost
 * visible item, inflates and binds a fresh header view through the callbacks, measures it, and
 * paints it either pinned at the top or pushed upward by the next header. measureAndLayoutHeader
 * must run before findChildUnderHeader, because it stores the header height that the search reads.
 */
package com.zenrenix.obsavan.view.view;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
   /**
    * Height of the most recently measured sticky header, rewritten by measureAndLayoutHeader on
    * every draw pass.
    */
   public int headerHeight;
   public final StickyHeaderCallbacks callbacks;

   public StickyHeaderDecoration(StickyHeaderCallbacks callbacks) {
      this.callbacks = callbacks;
   }


   @Override
   public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
      super.onDrawOver(canvas, parent, state);

      // With no children or a top child not yet bound to an adapter position, nothing is drawn.
      View topChild = parent.getChildAt(0);
      if (topChild == null) {
         return;
      }

      int topChildPosition = parent.getChildAdapterPosition(topChild);
      if (topChildPosition == RecyclerView.NO_POSITION) {
         return;
      }

      // A new header view is inflated and bound on every draw pass rather than reused.
      int headerPosition = callbacks.getHeaderPositionForItem(topChildPosition);
      View currentHeader = createHeaderView(headerPosition, parent);
      measureAndLayoutHeader(parent, currentHeader);

      View childInContact = findChildUnderHeader(parent, currentHeader.getBottom(), headerPosition);

      // The header is pushed only when the row touching its bottom edge is itself a header; a
      // normal row leaves it pinned at the top.
      if (childInContact != null && callbacks.isHeaderPosition(parent.getChildAdapterPosition(childInContact))) {
         drawPushedHeader(canvas, currentHeader, childInContact);
      } else {
         drawView(canvas, currentHeader);
      }
   }

   public final void drawView(Canvas canvas, View view) {
      canvas.save();
      canvas.translate(0, 0);
      view.draw(canvas);
      canvas.restore();
   }

   public final void measureAndLayoutHeader(ViewGroup parent, View header) {
      // Width is exactly the RecyclerView's and height is unspecified, so the header takes the
      // height its content needs. getChildMeasureSpec subtracts the parent padding and honours the
      // header's layout params, which exist because inflation used the RecyclerView as root.
      int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
      int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
      header.measure(
              ViewGroup.getChildMeasureSpec(widthSpec,
                      parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width),
              ViewGroup.getChildMeasureSpec(heightSpec,
                      parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height));

      header.layout(0, 0, header.getMeasuredWidth(), headerHeight = header.getMeasuredHeight());
   }

   public final View findChildUnderHeader(RecyclerView parent, int headerBottom, int currentHeaderPosition) {
      for (int i = 0; i < parent.getChildCount(); i++) {
         View child = parent.getChildAt(i);
         // other header children are treated as if they were as tall as the sticky header
         int correction = currentHeaderPosition != parent.getChildAdapterPosition(child) && callbacks.isHeaderPosition(parent.getChildAdapterPosition(child)) ? headerHeight - child.getHeight() : 0;
         // For example, with headerHeight 100, another header with top 30 and bottom 90 gets a
         // correction of 40, so its effective bottom of 130 exceeds 100 and, with top 30 <= 100,
         // it is returned; without the correction it would be skipped. Rows whose top is at or
         // above 0 use their real bottom.
         if ((child.getTop() > 0 ? child.getBottom() + correction : child.getBottom()) > headerBottom && child.getTop() <= headerBottom) {
            return child;
         }
      }

      return null;
   }

   public final View createHeaderView(int headerPosition, RecyclerView recyclerView) {
      int layoutId = callbacks.getHeaderLayout(headerPosition);
      View header = LayoutInflater.from(recyclerView.getContext()).inflate(layoutId, recyclerView, false);
      callbacks.bindHeader(header, headerPosition);
      return header;
   }

   public final void drawPushedHeader(Canvas canvas, View currentHeader, View childInContact) {
      canvas.save();
      // Shifts the header up so its bottom meets the incoming header's top; for example, a child
      // top of 40 with header height 100 draws the header at y = -60.
      canvas.translate(0, childInContact.getTop() - currentHeader.getHeight());
      currentHeader.draw(canvas);
      canvas.restore();
   }

   /**
    * Maps an item to its header position, names the layout to inflate for a header, binds data
    * into an inflated header, and reports whether a position is itself a header.
    */
   public interface StickyHeaderCallbacks {
      int getHeaderPositionForItem(int itemPosition);

      int getHeaderLayout(int headerPosition);

      void bindHeader(View header, int headerPosition);

      boolean isHeaderPosition(int position);
   }
}
