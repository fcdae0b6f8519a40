/*
 * Shows a list of crews in a RecyclerView, one CrewInfoView per row, and provides CrewInfoBinder,
 * which fills rating, driver-name, icon, ETA and photo views from a CrewInfo. Photo requests go
 * through CrewListManager as Rx streams that run on the io scheduler and are observed on the main
 * thread. Their disposables join a CompositeDisposable that the adapter owns and passes to each
 * row's CrewInfoView, so clearDisposables cancels the loads added to it. Base64 photo strings are
 * decoded and drawn with Glide, with cache entries keyed by CarNumberKey or DriverPhotoKey built
 * from crew fields.
 */
package app.ui;

import app.drararex.DraraRexManager;
import app.routes.RoutesState;
import settings.AppSettings;
import adapters.BaseAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import com.zenrenix.obsavan.view.view.ObsavanImageView;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;

import crews.CrewListManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import logging.ErrorLogger;

import com.bumptech.glide.load.MultiTransformation;

import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import com.bumptech.glide.load.Key;

public class CrewInfoAdapter extends BaseAdapter {

	/**
	 * Target size in pixels for car photos, passed to Glide's override in loadCarPhoto; read once
	 * in the static block below and truncated from float to int.
	 */
	private final static int imageWidth;
	private final static int imageHeight;

	static {
		// Runs when the class is first loaded, so the application instance must already exist with
		// its resources available; getDimension returns pixels for the current density.
		Context context = ObsavanApplication.instance();

		imageWidth = (int) context.getResources().getDimension(R.dimen.crew_info_image_width);
		imageHeight = (int) context.getResources().getDimension(R.dimen.crew_info_image_height);		
	}

	//notifies about a loaded crew photo
	public interface PhotoCallback {
		/**
		 * Receives the loaded crew's raw photo string before the view is updated; this happens on
		 * every successful load, so the string can be null or the "No photo" marker.
		 */
		void accept(String base64Str);
	}

	//binds crew information to UI elements
	public static class CrewInfoBinder {
		/**
		 * Supplies resources and colours, and is checked for being a DialogsActivity when a photo
		 * request fails with an account-blocked error.
		 */
		final Context context;
		/**
		 * When null, the three request methods do nothing, so no photo load starts and the
		 * progress bars are left as they are.
		 */
		final CompositeDisposable disposables;
		/**
		 * Read by getCrewIcon; when it is set and RoutesState is enabled, every icon lookup
		 * returns the fixed 3D image instead of the crew type's icon.
		 */
		boolean use3dIcon;

		public CrewInfoBinder(CompositeDisposable disposables, Context context) {
			this.disposables = disposables;
			this.context = context;
		}

		/**
		 * Fills up to three stacked name views from getMultiLineDriverName: with n lines, the
		 * first n views get text and are visible, and the rest are cleared and GONE, e.g. two
		 * lines show views one and two and hide the third. A null item, an empty array or more
		 * than three lines hide all three, while a null array returns early and leaves the views
		 * showing whatever they had before.
		 */
		public void bindDriverNameLines(CrewInfo item, TextView driverName1, TextView driverName2, TextView driverName3) {

			if (item == null) {
				clearDriverNameViews(driverName1, driverName2, driverName3);
				return;
			}

			final String[] lines = item.getMultiLineDriverName();
			if (lines == null) {
				return;
			}
			switch (lines.length) {
			case 3:
				driverName1.setText(lines[0]);
				driverName2.setText(lines[1]);
				driverName3.setText(lines[2]);

				driverName1.setVisibility(View.VISIBLE);
				driverName2.setVisibility(View.VISIBLE);
				driverName3.setVisibility(View.VISIBLE);
				break;

			case 2:
				driverName1.setText(lines[0]);
				driverName2.setText(lines[1]);
				driverName3.setText(null);

				driverName1.setVisibility(View.VISIBLE);
				driverName2.setVisibility(View.VISIBLE);
				driverName3.setVisibility(View.GONE);
				break;

			case 1:
				driverName1.setText(lines[0]);
				driverName2.setText(null);
				driverName3.setText(null);

				driverName1.setVisibility(View.VISIBLE);
				driverName2.setVisibility(View.GONE);
				driverName3.setVisibility(View.GONE);
				break;

			default:
				clearDriverNameViews(driverName1, driverName2, driverName3);
			}
		}

		/**
		 * GONE rather than INVISIBLE, so the hidden name rows take no space in the layout.
		 */
		public void clearDriverNameViews(TextView driverName1, TextView driverName2, TextView driverName3) {
			driverName1.setText(null);
			driverName2.setText(null);
			driverName3.setText(null);

			driverName1.setVisibility(View.GONE);
			driverName2.setVisibility(View.GONE);
			driverName3.setVisibility(View.GONE);
		}

		/**
		 * Icons get equal padding on all sides from dpToPx(7), while photos get none;
		 * requestLayout makes the new padding take effect. A null view is ignored.
		 */
		private void applyPhotoPadding(ImageView view, boolean isIcon) {
			if (view == null) {
				return;
			}

			if (isIcon) {
				int paddingPercent = 7;
				int padding = ScreenUtils.dpToPx(paddingPercent);

				view.setPadding(padding, padding, padding, padding);
			} else {
				view.setPadding(0, 0, 0, 0);
			}

			view.requestLayout();
		}

		/**
		 * Text and visibility follow shouldShowRating, using INVISIBLE so the space stays
		 * reserved. Colour follows getRating separately: accent at 4.0 or above, secondary below,
		 * so 3.9 gives the secondary colour even when the text is hidden. Does nothing if either
		 * argument is null.
		 */
		void formatRatingText(TextView crewRatingTextView, CrewInfo ci) {
			if (crewRatingTextView != null && ci != null) {
				if (ci.shouldShowRating()) {
					crewRatingTextView.setText(ci.getFormattedRating());
					crewRatingTextView.setVisibility(View.VISIBLE);
				} else {
					crewRatingTextView.setText(null);
					crewRatingTextView.setVisibility(View.INVISIBLE);
				}

				if (ci.getRating() >= 4.0) {
					crewRatingTextView.setTextColor(ContextCompat.getColor(context, R.color.accent));
				} else {
					crewRatingTextView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
				}
			}
		}

		/**
		 * Picks an image from CrewType.get3DImage by icon id. It uses the fixed id when use3dIcon
		 * and routes mode are both on, otherwise the icon id of the crew type matching
		 * crewGroupId, otherwise the current crew type's icon id. Returns null when the group id
		 * has no type and there is no current type.
		 */
		@Nullable
		public Bitmap getCrewIcon(int crewGroupId) {

			if (use3dIcon && RoutesState.getInstance().isEnabled()) {
				return CrewType.get3DImage(12);
			}

			final CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewGroupId);
			if (crewType == null) {
				//Если иконка не найдена, используем тип авто по умолчанию
				final CrewType crewTypeDefault = DraraRexManager.getInstance().getCurrentCrewType();
				if (crewTypeDefault == null) {
					return null;//Такого не должно быть, но обработаем
				}
				return CrewType.get3DImage(crewTypeDefault.getCrewMapIconId());
			}

			return CrewType.get3DImage(crewType.getCrewMapIconId());
		}

		/**
		 * FIT_CENTER plus icon padding keeps the whole icon visible inside the view; a null view
		 * is ignored.
		 */
		public void showCrewIcon(ImageView iconView, int crewGroupId) {
			if (iconView != null) {
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iconView.setImageBitmap(getCrewIcon(crewGroupId));

				applyPhotoPadding(iconView, true);
			}
		}


		/**
		 * GONE when the crew list setting disables ratings or this crew should not show one.
		 * Otherwise it shows the smile drawable with nano_margin padding if that setting is on, or
		 * else a full or empty rating drawable split at a rating of 4.0.
		 */
		void formatRatingIcon(ImageView crewRatingImageView, CrewInfo ci) {
			if (ci == null || crewRatingImageView == null) {
				return;
			}

			if (!CrewListManager.getInstance().isShowCrewRatingEnabled() || !ci.shouldShowRating()) {
				crewRatingImageView.setVisibility(View.GONE);
				return;
			}

			crewRatingImageView.setVisibility(View.VISIBLE);
			if (AppSettings.getInstance().useSmileRatingIcon()) {
				crewRatingImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_smile_profile));

				int margin = (int) context.getResources().getDimension(R.dimen.nano_margin);
				crewRatingImageView.setPaddingRelative(margin, margin, margin, margin);
			} else {
				if (ci.getRating() >= 4.0) {
					crewRatingImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_rating_full));
				} else {
					crewRatingImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_rating_empty));
				}
			}
		}

		/**
		 * Hides the progress bar first. For a null or "No photo" string it shows the tinted driver
		 * drawable centred; otherwise it decodes the Base64 string and loads it through Glide with
		 * centre-crop and a circular result. The placeholder is used only when the view is empty,
		 * so an image already shown stays until the new one arrives. An invalid Base64 string
		 * makes Base64.decode throw IllegalArgumentException.
		 */
		public void loadDriverPhoto(ImageView driverPhotoView, String base64Img, ProgressBar progressBar, CrewInfo ci) {
			Drawable placeholderDrawable = CrewInfo.getDriverPhotoPlaceholder(context);

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			if (base64Img == null || base64Img.equals("No photo")) {
				driverPhotoView.setScaleType(ImageView.ScaleType.CENTER);
				driverPhotoView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_driver, R.color.picker_switch_color));
			}
			else {
				// ObsavanImageView receives the raw string through setImage in addition to the
				// Glide result.
				if (driverPhotoView instanceof ObsavanImageView) {
					((ObsavanImageView) driverPhotoView).setImage(base64Img);
				}

				driverPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				// The signature ties cache entries to the driver fields hashed by DriverPhotoKey,
				// so crews whose keys hash the same share one cached bitmap.
				RequestBuilder request = Glide.with(ObsavanApplication.instance())
						.asBitmap()
						.load(Base64.decode(base64Img, Base64.DEFAULT))
						.signature(new DriverPhotoKey(ci))
						.centerCrop()
						.placeholder(driverPhotoView.getDrawable() != null ? null : placeholderDrawable);

				request.into(createDrawableTarget(driverPhotoView));

			}
		}

		@NonNull
		private BitmapImageViewTarget createDrawableTarget(ImageView driverPhotoView) {
			return new BitmapImageViewTarget(driverPhotoView) {
				@Override
				public void setResource(Bitmap resource) {
					RoundedBitmapDrawable circularDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
					circularDrawable.setCircular(true);
					driverPhotoView.setImageDrawable(circularDrawable);
				}
			};
		}

		/**
		 * Decodes the Base64 string, has Glide scale it to imageWidth by imageHeight, fit it
		 * centred and round its corners, and sets the bitmap on the view once it is ready. The
		 * CarNumberKey signature ties the cache entry to the car number. An invalid string makes
		 * Base64.decode throw before Glide runs.
		 */
		public void loadCarPhoto(String base64Str, ImageView carPhotoView, CrewInfo ci) {
			Glide
					.with(ObsavanApplication.instance())
					.asBitmap()
					.load(Base64.decode(base64Str, Base64.DEFAULT))
					.override(imageWidth, imageHeight)
					.signature(new CarNumberKey(ci))
					.apply(new RequestOptions().transform(new MultiTransformation(new FitCenter(), new RoundedCorners(15))))
					.into(new CustomTarget() {
						// Left empty, so the view keeps its last bitmap when Glide clears this
						// target.
						@Override
						public void onLoadCleared(Drawable placeholder) {
						}

						@Override
						public void onResourceReady(Object resource, Transition transition) {
							// Glide delivers a raw Object, which is a Bitmap because the request
							// used asBitmap.
							b((Bitmap) resource, transition);
						}

						// Exceptions while setting the image are logged instead of propagating
						// into Glide's callback.
						public void b(@NonNull Bitmap resource, Transition transition) {
							try {
								carPhotoView.setImageBitmap(resource);

								if (carPhotoView instanceof ObsavanImageView && base64Str != null && !base64Str.isEmpty()) {
									((ObsavanImageView) carPhotoView).setImage(base64Str);
								}
							} catch (Exception e) {
								ErrorLogger.getInstance().logException(e);
							}
						}
					});
		}

		/**
		 * Null items are ignored here and in bindRatingIcon, so the view keeps its previous rating
		 * state.
		 */
		public void bindRatingText(CrewInfo item, TextView crewRatingTextView) {
			if (item == null) {
				return;
			}


			formatRatingText(crewRatingTextView, item);
		}

		public void bindRatingIcon(CrewInfo item, ImageView crewRatingImageView) {
			if (item == null) {
				return;
			}

			formatRatingIcon(crewRatingImageView, item);
		}

		public void setUse3dIcon(boolean use3dIcon) {
			this.use3dIcon = use3dIcon;
		}

		/**
		 * Clamps minutes to at least 1 whenever hours is zero or less, so an arrival under a
		 * minute reads as one minute. For example, 0 h 0 min gives the minutes string with 1, and
		 * 2 h 5 min gives the hours-and-minutes string with 2 and 5. Only exactly zero hours uses
		 * the minutes-only format; ci must not be null.
		 */
		public String formatEta(CrewInfo ci) {
			int hours = ci.getSourceTimeHours(), minutes = ci.getSourceMinutes();

			if (hours <= 0) {
				minutes = Math.max(minutes, 1);
			}

			if (hours == 0) {
				return "~" + context.getString(R.string.time_minutes_abbr, minutes);
			}
			else {
				return "~" + context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
			}
		}

		/**
		 * Runs on the main thread with the loaded crew as itemCrewInfo and the requested crew as
		 * localCrewInfo. The callback always gets the loaded crew's photo string first. The view
		 * then shows the group icon when the requested crew has no photo string, or when the
		 * loaded one is null or "No photo"; otherwise loadCarPhoto draws the requested crew's
		 * photo string with no padding.
		 */
		private void showCarPhoto(
				@Nullable PhotoCallback onCarPhotoLoaded,
				@NonNull ProgressBar carPhotoLoadWaitBar,
				@NonNull CrewInfo localCrewInfo,
				@NonNull ImageView carPhotoView,
				@NonNull CrewInfo itemCrewInfo
		) {
			if (onCarPhotoLoaded != null) {
				onCarPhotoLoaded.accept(itemCrewInfo.getCarPhoto());
			}

			carPhotoLoadWaitBar.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(localCrewInfo.getCarPhoto())) {
				if (itemCrewInfo.getCarPhoto() == null || itemCrewInfo.getCarPhoto().equals("No photo")){

					carPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					carPhotoView.setImageBitmap(getCrewIcon(localCrewInfo.getCrewGroupId()));

					applyPhotoPadding(carPhotoView, true);
				}
				else {					
					carPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					loadCarPhoto(localCrewInfo.getCarPhoto(), carPhotoView, localCrewInfo);

					applyPhotoPadding(carPhotoView, false);
				}
			}
			else {
				carPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				carPhotoView.setImageBitmap(getCrewIcon(localCrewInfo.getCrewGroupId()));

				applyPhotoPadding(carPhotoView, true);
			}
		}

		/**
		 * On error the wait bar is hidden and the error is logged. A blocked account also calls
		 * onMapReady, but only when the context is a DialogsActivity.
		 */
		public void requestCarPhoto(CrewInfo ci, ImageView carPhotoView, ProgressBar carPhotoLoadWaitBar, PhotoCallback onCarPhotoLoaded) {
			// The load runs on the io scheduler and results come back on the main thread, because
			// both handlers touch views. The subscription joins disposables, so clearing that
			// composite cancels the load.
			if (disposables != null) {
				disposables.add(
						CrewListManager.getInstance().loadCrewPhotoRx(ci).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
								.subscribe(carCrewInfo -> showCarPhoto(onCarPhotoLoaded, carPhotoLoadWaitBar, ci, carPhotoView, carCrewInfo) ,
										throwable -> {
									carPhotoLoadWaitBar.setVisibility(View.GONE);
									if (throwable instanceof AuthCooldownHelper.AccountBlockedException && context instanceof DialogsActivity) {
										((DialogsActivity) context).onMapReady();
									}

									ErrorLogger.getInstance().logException(throwable);
								})
				);
			}
		}

		/**
		 * Uses the same display rules as showCarPhoto, then completes the subject. Observers see
		 * completion once the icon is set or the Glide car photo load has started, while that load
		 * may still be in progress.
		 */
		private void showCarPhotoAndNotify(
				@Nullable PhotoCallback callback,
				@NonNull ProgressBar carPhotoLoadWaitBar,
				@NonNull CrewInfo localCrewInfo,
				@NonNull ImageView carPhotoView,
				@Nullable BehaviorSubject completableSubject,
				@NonNull CrewInfo itemCrewInfo) {
			if (callback != null) {
				callback.accept(itemCrewInfo.getCarPhoto());
			}

			carPhotoLoadWaitBar.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(localCrewInfo.getCarPhoto())) {
				if (itemCrewInfo.getCarPhoto() == null || itemCrewInfo.getCarPhoto().equals("No photo")) {

					carPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					carPhotoView.setImageBitmap(getCrewIcon(localCrewInfo.getCrewGroupId()));

					applyPhotoPadding(carPhotoView, true);
				} else {
					carPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					loadCarPhoto(localCrewInfo.getCarPhoto(), carPhotoView, localCrewInfo);

					applyPhotoPadding(carPhotoView, false);
				}
			} else {
				carPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				carPhotoView.setImageBitmap(getCrewIcon(localCrewInfo.getCrewGroupId()));

				applyPhotoPadding(carPhotoView, true);
			}

			if (completableSubject != null) {
				completableSubject.onComplete();
			}
		}

		/**
		 * Works like requestCarPhoto but loads through loadCrewImageWithInfo and ends in
		 * showCarPhotoAndNotify, which completes completableSubject.
		 */
		public void requestCarPhotoWithCallback(CrewInfo crewInfo, ImageView carPhotoView, ProgressBar carPhotoLoadWaitBar, BehaviorSubject completableSubject, PhotoCallback callback) {
			if (disposables != null) {
				disposables.add(
						CrewListManager.getInstance().loadCrewImageWithInfo(crewInfo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
								.subscribe(carCrewInfo -> showCarPhotoAndNotify(callback, carPhotoLoadWaitBar, crewInfo, carPhotoView, completableSubject, carCrewInfo) ,
										throwable -> {
									carPhotoLoadWaitBar.setVisibility(View.GONE);
									if (throwable instanceof AuthCooldownHelper.AccountBlockedException && context instanceof DialogsActivity) {
										((DialogsActivity) context).onMapReady();
									}

									ErrorLogger.getInstance().logException(throwable);
								})
				);
			}
		}

		/**
		 * The callback gets the loaded crew's driver photo string. An empty or "No photo" string
		 * hides the progress bar and shows the tinted driver drawable; otherwise loadDriverPhoto
		 * draws the requested crew's driver photo and hides the bar itself. The subject completes
		 * afterwards, while a Glide load may still be running.
		 */
		private void showDriverPhotoAndNotify(
				@Nullable PhotoCallback callback,
				@NonNull ImageView driverPhotoView,
				@NonNull CrewInfo localCrewInfo,
				@Nullable ProgressBar progressBar,
				@Nullable BehaviorSubject completableSubject,
				@NonNull CrewInfo itemCrewInfo) {
			if (callback != null) {
				callback.accept(itemCrewInfo.getDriverPhoto());
			}

			if (!TextUtils.isEmpty(itemCrewInfo.getDriverPhoto())) {
				if (itemCrewInfo.getDriverPhoto().equals("No photo")) {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}

					driverPhotoView.setScaleType(ImageView.ScaleType.CENTER);
					driverPhotoView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_driver, R.color.picker_switch_color));

				} else {
					driverPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					loadDriverPhoto(driverPhotoView, localCrewInfo.getDriverPhoto(), progressBar, localCrewInfo);

				}
			} else {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}

				driverPhotoView.setScaleType(ImageView.ScaleType.CENTER);
				driverPhotoView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_driver, R.color.picker_switch_color));
			}

			if (completableSubject != null) {
				completableSubject.onComplete();
			}
		}

		/**
		 * Loads through loadDriverPhotoRx on the io scheduler and updates views on the main thread
		 * via showDriverPhotoAndNotify. Errors call onMapReady for a blocked account when the
		 * context is a DialogsActivity, and are logged.
		 */
		public void requestDriverPhoto(ImageView driverPhotoView, @NonNull CrewInfo ci, @Nullable ProgressBar progressBar, BehaviorSubject completableSubject, PhotoCallback callback) {
			if (disposables != null) {
				disposables.add(
						CrewListManager.getInstance().loadDriverPhotoRx(ci).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
								.subscribe(carCrewInfo -> showDriverPhotoAndNotify(callback, driverPhotoView, ci, progressBar, completableSubject, carCrewInfo) ,
										throwable -> {
									if (throwable instanceof AuthCooldownHelper.AccountBlockedException && context instanceof DialogsActivity) {
										((DialogsActivity) context).onMapReady();
									}

									ErrorLogger.getInstance().logException(throwable);
								})
				);
			}
		}
	}

	/**
	 * Glide signature built from the String hash of the car number. Equal hashes make keys equal,
	 * so crews with the same car number share memory and disk cache entries. Without a car number,
	 * a random UUID's hash is used, so such a key practically never matches another and its photo
	 * is not reused from cache.
	 */
	private final static class CarNumberKey implements Key {
		private final int hash;

		private CarNumberKey(CrewInfo ci) {

			if (!TextUtils.isEmpty(ci.getCarNumber())) {
				hash = ci.getCarNumber().hashCode();
			}

			else {
				String hashStr = UUID.randomUUID().toString();
				hash = hashStr.hashCode();
			}

		}

		@Override
		public void updateDiskCacheKey(MessageDigest messageDigest) {
			// Feeds the hash into Glide's disk cache digest, written big-endian into the first
			// four bytes of a 32-byte array.
			messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			// Agrees with hashCode: both depend only on hash, which is how Glide compares keys in
			// its memory cache.
			return obj instanceof CarNumberKey && hash == (((CarNumberKey) obj).hash);
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}

	/**
	 * Hashes driver name plus driver id, e.g. name Ann and id 7 hash the string Ann7. With no
	 * name, the phone is combined with the id the same way; with neither, a random UUID makes the
	 * key unique per request.
	 */
	private final static class DriverPhotoKey implements Key {
		private final int hash;

		private DriverPhotoKey(CrewInfo ci) {

			if (!TextUtils.isEmpty(ci.getDriverName())) {
				hash = (ci.getDriverName() + ci.getDriverId()).hashCode();
			}

			else if (!TextUtils.isEmpty(ci.getDriverPhone())) {
				hash = (ci.getDriverPhone() + ci.getDriverId()).hashCode();
			}

			else {
				String hashStr = UUID.randomUUID().toString();
				hash = hashStr.hashCode();
			}
		}

		@Override
		public void updateDiskCacheKey(MessageDigest messageDigest) {
			messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			return obj instanceof DriverPhotoKey && hash == (((DriverPhotoKey) obj).hash);
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}

	public class CrewViewHolder extends RecyclerView.ViewHolder {
		private final CrewInfoView crewInfoView;

		private CrewViewHolder(View itemView) {
			super(itemView);

			// The cast holds because onCreateViewHolder builds every item view as a CrewInfoView.
			crewInfoView = (CrewInfoView) itemView;
			crewInfoView.setDriverChooseMode(true);
			// Every row shares the adapter's single CompositeDisposable.
			crewInfoView.setImageLoadHandle(disposables);
		}

		/**
		 * A null item comes from bindCrewViewHolder when the list is empty; then nothing is bound
		 * and Glide's memory cache is cleared instead. Otherwise the crew goes to the view, and
		 * the view and position are passed to onItemClick from BaseAdapter.
		 */
		public void bindCrew(CrewInfo item, int position) {
			if (item != null) {
				crewInfoView.setAvailableCrew(item);
				onItemClick(crewInfoView, position);
			}
			else {
				Glide.get(ObsavanApplication.instance()).clearMemory();
			}
		}
	}

	/**
	 * Measured height of the most recently created row; 0 until onCreateViewHolder runs.
	 */
	private int itemHeight;
	/**
	 * Held by reference from setCrews, so changes the caller makes to that list reach the rows
	 * only after a notify call.
	 */
	private List<CrewInfo> crews;
	private final CompositeDisposable disposables = new CompositeDisposable();

	public CrewInfoAdapter() {
		crews = new ArrayList<>();
	}

	public void setCrews(List<CrewInfo> crews) {
		this.crews = crews;
		notifyDataSetChanged();
	}

	public List<CrewInfo> getCrews() {
		return crews;
	}

	/**
	 * clear disposes every pending photo load but leaves the composite usable for new ones.
	 */
	public void clearDisposables() {
		disposables.clear();
	}

	@Override
	public int getItemCount() {
		final int itemsCount = crews.size();
		// an empty list still shows one item
		return (itemsCount == 0) ? 1 : itemsCount;
	}

	/**
	 * Passes null when the list is empty, matching the single row that getItemCount reports.
	 */
	public void bindCrewViewHolder(CrewViewHolder holder, int position) {
		holder.bindCrew((crews.isEmpty() ? null : crews.get(position)), position);
	}

	@Override
	public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Rows are built in code; measure(0, 0) passes UNSPECIFIED specs, so the view reports its
		// natural height, which is kept for getItemHeight.
		View viewItem = new CrewInfoView(parent.getContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		viewItem.setLayoutParams(params);
		viewItem.measure(0, 0);

		itemHeight = viewItem.getMeasuredHeight();
		CrewViewHolder holder = new CrewViewHolder(viewItem);

		// The holder is never recycled, so RecyclerView creates new holders and views instead of
		// reusing this one.
		holder.setIsRecyclable(false);

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindCrewViewHolder((CrewViewHolder) holder, position);

	}

	public int getItemHeight() {
		return itemHeight;
	}
}
