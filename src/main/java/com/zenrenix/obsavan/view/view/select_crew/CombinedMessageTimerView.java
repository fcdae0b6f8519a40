/*
 * Shows a waiting message for a combined order with a coloured time suffix, refreshed once a
 * second. startTimer subscribes to a one-second interval. On each tick it rebuilds the text from a
 * string resource plus OrderTimeManager's order time text, then passes it to showMessage on the
 * main thread. stopTimer disposes the subscription. A non-null timerSubscription serves as the
 * running flag, so startTimer does nothing while one exists, and stopTimer clears it to allow a
 * later restart.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;

import app.ui.base.BaseCustomView;

import app.ordertime.OrderTimeManager;

import io.reactivex.rxjava3.core.Flowable;

import logging.ErrorLogger;

import org.reactivestreams.Publisher;

import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Кастомная вью для отображения сообщения поиска с таймером
 */
public class CombinedMessageTimerView extends BaseCustomView {

	public CombinedMessageTimerView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		inflateLayout();
	}

	public TextView messageView;
	public Disposable timerSubscription;

	/**
	 * Проверка, запущен ли таймер
	 */
	public boolean isTimerRunning() {
		// The field doubles as the running flag. Only stopTimer sets it back to null.
		return timerSubscription != null;
	}

	/**
	 * Генерация сообщения автопоиска
	 */
	private Spannable getAutoSearchMessage() {
		String timeSuffix = getTimeSuffix();
		String currentMessage = getCurrentMessage();

		return buildMessageWithSuffix(currentMessage, timeSuffix);
	}

	/**
	 * Получение отображаемого сообщения
	 */
	private String getCurrentMessage() {
		return getContext().getString(R.string.waiting_for_combined_order);
	}

	/**
	 * Получение суффикса со временем
	 */
	private String getTimeSuffix() {
		return OrderTimeManager.getInstance().getCreatedOrderTimeText();
	}

	private Flowable<Spannable> onTimerTick(long tick) {
		// The tick value is not used. defer creates a new source per tick, so the message is
		// recomputed with the current time text every second.
		return Flowable.defer(this::createMessageSource);
	}

	/**
	 * Генерация Spannable с выделенным суффиксом
	 */
	private Spannable buildMessageWithSuffix(String message, String suffix) {
		// If either part is empty, the plain message is returned without styling. An empty suffix
		// gives the message alone, and an empty message gives empty text even when a suffix
		// exists.
		if (message.isEmpty() || suffix.isEmpty()) {
			return new SpannableString(message);
		}

		String fullMessage = message + suffix;
		Spannable spannedMessage = new SpannableString(fullMessage);

		// Выделяем суффикс цветом
		int suffixStart = fullMessage.length() - suffix.length();
		// The span covers exactly the suffix at the end. For example, a message of length 8 and a
		// suffix of length 5 give a full length of 13 and a span over 8..13. EXCLUSIVE_EXCLUSIVE
		// keeps text inserted at either edge uncoloured.
		spannedMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
																			   R.color.order_history_text_color)),
							   suffixStart,
							   fullMessage.length(),
							   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannedMessage;
	}

	/**
	 * Инфлейт лейаута
	 */
	private void inflateLayout() {
		// attachToRoot is true, so the inflated layout becomes this view's content before
		// bindViews looks up the text view.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_combined_message_timer, this, true);
		bindViews();
	}

	/**
	 * Биндинг вью
	 */
	private void bindViews() {
		messageView = findViewById(R.id.combined_message_text);
	}

	public final Publisher<Spannable> createMessageSource() {
		return Flowable.fromCallable(this::getAutoSearchMessage);
	}

	public final void showMessage(Spannable message) {
		// Guards against a layout without the message view.
		if (messageView != null) {
			messageView.setText(message, TextView.BufferType.SPANNABLE);
		}
	}

	/**
	 * Запуск таймера обновления времени
	 */
	public void startTimer() {
		// Prevents a second interval from running alongside the first.
		if (timerSubscription == null) {
			// The first tick fires at once, then every second. onBackpressureLatest keeps only the
			// newest tick if the UI lags. The message is built on the interval's thread, and
			// observeOn moves only the setText onto the main thread. An error is logged and ends
			// the stream.
			timerSubscription = Flowable.interval(0L, 1L, TimeUnit.SECONDS).onBackpressureLatest()
					.flatMap(this::onTimerTick)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::showMessage, ErrorLogger.getInstance()::logError);
		}
	}

	/**
	 * Остановка таймера обновления времени
	 */
	public void stopTimer() {
		// Setting the field to null also marks the timer as stopped, so startTimer can subscribe
		// again.
		if (timerSubscription != null) {
			timerSubscription.dispose();
			timerSubscription = null;
		}
	}

	@Override
	public void showAlert() {

	}
}
