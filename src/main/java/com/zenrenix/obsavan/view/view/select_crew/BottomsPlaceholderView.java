/*
 * Shows three order-button placeholders whose image and text parts pulse in a placeholder colour.
 * The constructor inflates the layout, binds the three containers and starts the pulses
 * immediately, so a new instance animates with no call from outside. startPlaceholderAnimations
 * finds an image child and a text child in each container and starts one pulse animator per child,
 * keeping every started animator in a shared list. stopPlaceholderAnimations cancels whatever is
 * in that list and drops it. Each start begins with a stop, so repeated starts replace the running
 * animators instead of stacking them.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import java.util.ArrayList;
import java.util.List;

public class BottomsPlaceholderView extends BaseCustomView {

	/**
	 * Текущая анимация у заглушки кнопки заказа.
	 */
	public List<ValueAnimator> placeholderAnimators;

	/**
	 * Placeholder для первой кнопки заказа
	 */
	public ConstraintLayout firstButtonPlaceholder;

	/**
	 * Placeholder для второй кнопки заказа
	 */
	public ConstraintLayout secondButtonPlaceholder;

	/**
	 * Placeholder для третьей кнопки заказа
	 */
	public ConstraintLayout thirdButtonPlaceholder;

	public BottomsPlaceholderView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		inflateViews();
	}

	/**
	 * Инфлейт кнопок
	 */
	private void inflateViews() {
		// attachToRoot is true, so the inflated children belong to this view. bindViews can only
		// find them after this call.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_order_bottom_view_placeholder, this, true);

		bindViews();
		// Runs from the constructor, so pulsing begins as soon as the view exists. The owner ends
		// it through stopPlaceholderAnimations.
		startPlaceholderAnimations();
	}

	/**
	 * Биндинг вью
	 */
	private void bindViews() {
		// If an id is absent from the layout, the field stays null. The find helpers then return
		// null for that container.
		firstButtonPlaceholder = findViewById(R.id.btn0_placeholder);
		secondButtonPlaceholder = findViewById(R.id.btn1_placeholder);
		thirdButtonPlaceholder = findViewById(R.id.btn2_placeholder);
	}

	@Override
	public void showAlert() {
	}

	@Nullable
	public final ImageView findOrderButtonImage(@Nullable ViewGroup viewGroup) {
		// Tolerates a null container by returning null instead of searching.
		return viewGroup != null ? viewGroup.findViewById(R.id.order_button_image) : null;
	}

	@Nullable
	public final TextView findButtonText(@Nullable ViewGroup viewGroup) {
		return viewGroup != null ? viewGroup.findViewById(R.id.button_text) : null;
	}

	public void startPlaceholderAnimations() {
		// Cancels any running animators before new ones are created, so no more than one set
		// pulses at a time.
		stopPlaceholderAnimations();

		// Always true after the stop above, because the stop sets the list to null. Each round
		// therefore gets a fresh list.
		if (this.placeholderAnimators == null) {
			this.placeholderAnimators = new ArrayList<>();
		}

		ImageView firstButtonImage = findOrderButtonImage(firstButtonPlaceholder);
		// The image pulses its drawable (getGradientDrawable), while the text below pulses its
		// background (getGradientBackground).
		ValueAnimator imagePlaceholderAnimator = ViewAnimations.startColorPulse(getContext(),
																				ViewAnimations.getGradientDrawable(firstButtonImage),
																				R.color.placeholder_color);
		// A null animator is skipped, so the list holds only animators that were started: up to
		// six, one image and one text for each of the three containers.
		if (imagePlaceholderAnimator != null) {
			imagePlaceholderAnimator.start();
			placeholderAnimators.add(imagePlaceholderAnimator);
		}

		TextView firstButtonText = findButtonText(firstButtonPlaceholder);
		ValueAnimator textPlaceholderAnimator = ViewAnimations.startColorPulse(getContext(),
																			   ViewAnimations.getGradientBackground(firstButtonText),
																			   R.color.placeholder_color);
		if (textPlaceholderAnimator != null) {
			textPlaceholderAnimator.start();
			placeholderAnimators.add(textPlaceholderAnimator);
		}

		ImageView secondButtonImage = findOrderButtonImage(secondButtonPlaceholder);
		imagePlaceholderAnimator = ViewAnimations.startColorPulse(getContext(),
																  ViewAnimations.getGradientDrawable(secondButtonImage),
																  R.color.placeholder_color);
		if (imagePlaceholderAnimator != null) {
			imagePlaceholderAnimator.start();
			placeholderAnimators.add(imagePlaceholderAnimator);
		}

		TextView secondButtonText = findButtonText(secondButtonPlaceholder);
		textPlaceholderAnimator = ViewAnimations.startColorPulse(getContext(),
																 ViewAnimations.getGradientBackground(secondButtonText),
																 R.color.placeholder_color);
		if (textPlaceholderAnimator != null) {
			textPlaceholderAnimator.start();
			placeholderAnimators.add(textPlaceholderAnimator);
		}
		// Same image-then-text pattern as the first two containers, applied to the third.
		ImageView thirdButtonImage = findOrderButtonImage(thirdButtonPlaceholder);
		imagePlaceholderAnimator = ViewAnimations.startColorPulse(getContext(),
																  ViewAnimations.getGradientDrawable(thirdButtonImage),
																  R.color.placeholder_color);
		if (imagePlaceholderAnimator != null) {
			imagePlaceholderAnimator.start();
			placeholderAnimators.add(imagePlaceholderAnimator);
		}

		TextView thirdButtonText = findButtonText(thirdButtonPlaceholder);
		textPlaceholderAnimator = ViewAnimations.startColorPulse(getContext(),
																 ViewAnimations.getGradientBackground(thirdButtonText),
																 R.color.placeholder_color);
		if (textPlaceholderAnimator != null) {
			textPlaceholderAnimator.start();
			placeholderAnimators.add(textPlaceholderAnimator);
		}
	}

	/**
	 * Null entries are skipped. After this call the list is gone, so a second call only sets the
	 * field to null again.
	 */
	public void stopPlaceholderAnimations() {
		if (this.placeholderAnimators != null) {
			for (ValueAnimator placeholderAnimator : placeholderAnimators) {
				if (placeholderAnimator != null) {
					placeholderAnimator.cancel();
				}
			}
		}
		placeholderAnimators = null;
	}
}
