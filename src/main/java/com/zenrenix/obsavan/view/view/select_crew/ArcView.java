/*
 * Draws a fixed-size pie slice, filled and with its curved edge outlined, and animates how far it
 * sweeps. The oval bounds and both paints are set once in the constructor, and onDraw reads
 * startAngle and arcAngle on each draw. ArcAngleAnimation captures the view's current sweep,
 * blends it toward a target on each frame and writes the result back through setArcAngle.
 * EmptyAnimationListener supplies empty callbacks so a subclass overrides only the ones it needs.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.zenrenix.obsavan.R;

public class ArcView extends View {

	/**
	 * Paint.
	 */
	public final Paint fillPaint = new Paint();
	public final Paint strokePaint;

	/**
	 * Bounds.
	 */
	public final RectF arcBounds;

	/**
	 * Draw params.
	 */
	public float startAngle, arcAngle;

	public ArcView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.arc_back_color, null));

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.dialog_attrs_separator_color, null));
		strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.tiny_margin));
		strokePaint.setStyle(Paint.Style.STROKE);

		int size = getSize();
		int padding = (int) getResources().getDimension(R.dimen.nano_margin);
		// The bounds come from dimension resources, not from the measured view size, so the arc
		// keeps this size whatever space the layout gives the view. For example, a size of 100 px
		// with 4 px padding spans 4..96 on both axes.
		arcBounds = new RectF(padding, padding, size - padding, size - padding);
	}

	private int getSize() {
		return (int) getResources().getDimension(R.dimen.auction_progress_size);
	}

	public float getArcAngle() {
		return arcAngle;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The fill is drawn first with useCenter true, so it reaches the centre as a wedge. The
		// outline is drawn second with useCenter false, so only the curved edge is stroked, on top
		// of the fill. Angles are in degrees, with 0 at three o'clock and clockwise positive.
		canvas.drawArc(arcBounds, startAngle, arcAngle, true, fillPaint);
		canvas.drawArc(arcBounds, startAngle, arcAngle, false, strokePaint);
	}

	public void setArcAngle(float arcAngle) {
		this.arcAngle = arcAngle;
	}

	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
	}

	public static class ArcAngleAnimation extends Animation {

		/**
		 * Arc.
		 */
		public final ArcView arcView;

		/**
		 * Start and target angles.
		 */
		public final float fromAngle, toAngle;

		/**
		 * fromAngle is read once, here. Any change to the view's angle between construction and
		 * the first frame is overwritten when the animation begins.
		 */
		public ArcAngleAnimation(ArcView arcView, float toAngle) {
			this.fromAngle = arcView.getArcAngle();
			this.toAngle = toAngle;
			this.arcView = arcView;
		}

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			// This is a linear blend of the already interpolated time. For example, going from 0
			// to 360 at interpolatedTime 0.25 gives 90 degrees.
			float angle = fromAngle + (toAngle - fromAngle) * interpolatedTime;
			arcView.setArcAngle(angle);
			// Asks for a new layout pass after each step so the changed sweep is taken up.
			arcView.requestLayout();
		}
	}

	/**
	 * Abstract only so that it is subclassed: all three callbacks are empty.
	 */
	public abstract static class EmptyAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}

}
