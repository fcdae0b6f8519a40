/*
 * Shows one crew's car, driver, rating, seats, distance and auction price inside an inflated
 * constraint layout, refreshing every part from the current CrewInfo and the global order state
 * each time showAlert runs. setAvailableCrew stores the crew and calls showAlert at once, so mode
 * flags such as auctionMode, driverChooseMode and whiteBackground must be set before it to take
 * effect. Image work goes through a CrewInfoBinder built from the first disposable handle passed
 * to setImageLoadHandle. Two BehaviorSubjects are completed as the driver and car images settle,
 * and getCrewInfoLoadSubject merges them into one completion signal. Icon drawables are cached in
 * static fields shared by every instance.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;
import com.zenrenix.obsavan.view.view.ObsavanImageView;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.ui.base.BaseCustomView;

import app.payment.PaymentManager;

import jaldato.JaldaToRepository;

import java.util.Locale;

import app.ui.CrewInfoAdapter;

import crews.CrewListManager;

import logging.ErrorLogger;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import com.bumptech.glide.Glide;
import androidx.core.content.ContextCompat;
import io.reactivex.rxjava3.core.Completable;

public class CrewInfoView extends BaseCustomView {
    /**
     * Cached once per process by the lazy getters below and shared by every instance; resetIcons
     * clears the cache so the next getter call loads them again.
     */
    public static Drawable driverPhotoPlaceholder;
    public static Drawable favoriteIcon;
    public static Drawable sittingIcon;

    /**
     * Completed when the driver photo step finishes; a completed subject stays completed, so
     * resetSubjects must run before a fresh load is awaited again.
     */
    public BehaviorSubject driverPhotoLoaded = BehaviorSubject.create();
    /**
     * Completed when the car photo step finishes, under the same one-shot rule as
     * driverPhotoLoaded.
     */
    public BehaviorSubject crewInfoLoaded = BehaviorSubject.create();

    public Listener listener;
    public ObsavanImageView crewInfoImage;
    public TextView crewColor;
    public TextView crewEstimate;
    public TextView crewMark;
    public TextView crewNumber;
    public ConstraintLayout root;
    public ObsavanImageView driverPhoto;
    public ProgressBar crewInfoWaitBar;
    public ProgressBar driverPhotoLoadWaitBar;
    public View clickableArea;
    public View crewInfoSpace;
    public TextView driverNameView1;
    public TextView driverNameView2;
    public TextView driverNameView3;
    public ImageView availableCrewRatingStar;
    public TextView availableCrewRating;
    public ImageView sittingPositionIcon;
    public TextView sittingPositionValue;

    public TextView auctionPrice;
    public ImageView crewFavorite;
    public TextView jaldaToComment;
    /**
     * Combined with the screen checks in updateBackground to decide whether clickableArea is
     * enabled.
     */
    public boolean clickAcceptable = true;
    /**
     * When false, the load subjects are not handed to the photo requests and are completed here
     * instead of by the loader.
     */
    public boolean subscribeLoadEnd = true;
    /**
     * Kept so cancelImageLoad can dispose the same handle the binder was built with.
     */
    public CompositeDisposable imageLoadHandle;

    public CrewInfoAdapter.CrewInfoBinder photoLoader;
    public CrewInfo availableCrew;

    /**
     * Selects the white card background and the tighter padding in updateBackground, ahead of
     * every screen-based choice.
     */
    public boolean whiteBackground;
    /**
     * Makes showAlert use the crew's own distance instead of the order's route distance.
     */
    public boolean driverChooseMode;
    /**
     * Swaps the car number for the auction price and re-anchors crew_mark against the price view.
     */
    public boolean auctionMode;

    public CrewInfoView(Context context) {
        super(context);
        init();
    }

    public CrewInfoView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates with attachToRoot true so this view becomes the layout's parent; views must be
     * bound before click listeners are set on them, hence the order.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);
        bindViews();
        setClickListeners();
    }

    private void bindViews() {
        root = findViewById(R.id.root);
        crewMark = findViewById(R.id.crew_mark);
        crewColor = findViewById(R.id.crew_color);
        crewNumber = findViewById(R.id.crew_number);
        crewEstimate = findViewById(R.id.crew_estimate);
        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);
        availableCrewRatingStar = findViewById(R.id.available_crew_rating_star);
        availableCrewRating = findViewById(R.id.available_crew_rating);
        crewFavorite = findViewById(R.id.crew_favorite);
        crewInfoImage = findViewById(R.id.crew_info_image);
        driverPhoto = findViewById(R.id.driver_photo);
        driverPhotoLoadWaitBar = findViewById(R.id.driver_photo_load_wait_bar);
        driverNameView1 = findViewById(R.id.driver_name_0);
        driverNameView2 = findViewById(R.id.driver_name_1);
        driverNameView3 = findViewById(R.id.driver_name_2);
        crewInfoWaitBar = findViewById(R.id.crew_info_wait_bar);
        clickableArea = findViewById(R.id.clickable_area);
        crewInfoSpace = findViewById(R.id.crew_info_space);
        auctionPrice = findViewById(R.id.auction_price);
        jaldaToComment = findViewById(R.id.crew_info_additional_info);
    }

    /**
     * A crew counts as assigned when the facade has a selected crew or the created order already
     * names one; a missing order with no selection means none.
     */
    private boolean hasAssignedCrew() {
        if (OrderFacade.getInstance().getSelectedCrew() != null) {
            return true;
        }
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null) {
            return false;
        }
        return createdOrder.getAssignedCrew() != null;
    }

    /**
     * Decides how the car image is filled: a "No photo" marker shows the crew group icon, a known
     * URL is loaded unless already shown, and an empty URL starts a request whose callback sets
     * the image. When crew photos are off, the image is cleared and hidden instead.
     */
    private void updateCarPhoto() {
        if (availableCrew != null) {
            if (CrewListManager.getInstance().isShowCrewPhotoEnabled()) {
                crewInfoImage.setVisibility(VISIBLE);
                if (availableCrew.getCarPhoto() != null && !availableCrew.getCarPhoto().isEmpty()) {
                    // Compared case-insensitively, so "no photo" also takes this branch and shows
                    // the group icon rather than loading a URL.
                    if (availableCrew.getCarPhoto().equalsIgnoreCase("No photo")) {
                        crewInfoWaitBar.setVisibility(GONE);
                        if (photoLoader != null) {
                            photoLoader.showCrewIcon(crewInfoImage, availableCrew.getCrewGroupId());
                            crewInfoImage.setVisibility(VISIBLE);
                            crewInfoLoaded.onComplete();
                        }
                    } else {
                        crewInfoWaitBar.setVisibility(GONE);
                        // matchesImage skips a reload when the same URL is already displayed,
                        // which avoids flicker on repeated showAlert calls.
                        if (photoLoader != null && !crewInfoImage.matchesImage(availableCrew.getCarPhoto())) {
                            photoLoader.loadCarPhoto(availableCrew.getCarPhoto(), crewInfoImage, availableCrew);
                        }
                        // The loader gets no subject here, so completion is signalled right away
                        // instead of when the image arrives.
                        if (subscribeLoadEnd) {
                            crewInfoLoaded.onComplete();
                        }
                    }
                } else {
                    // The wait bar stays visible until the requester hides it; it is passed in for
                    // that purpose.
                    crewInfoWaitBar.setVisibility(VISIBLE);
                    if (photoLoader != null) {
                        if (CrewListManager.getInstance().isShowCrewCarEnabled()) {
                            // Which request is made depends first on the car setting, then on
                            // JaldaTo availability; only the first and third pass the load
                            // subject, and only while subscribeLoadEnd is true.
                            photoLoader.requestCarPhotoWithCallback(
                                    availableCrew,
                                    crewInfoImage,
                                    crewInfoWaitBar,
                                    subscribeLoadEnd ? crewInfoLoaded : null,
                                    url -> loadCarPhotoFirst(url)
                            );
                        } else if (JaldaToRepository.getInstance().isJaldaToAvailable()) {
                            // This request gets no subject, so crewInfoLoaded is not completed on
                            // this path.
                            photoLoader.requestCarPhoto(availableCrew,
                                    crewInfoImage,
                                    crewInfoWaitBar,
                                    url -> loadCarPhotoSecond(url)
                            );
                        } else {
                            photoLoader.requestCarPhotoWithCallback(
                                    availableCrew,
                                    crewInfoImage,
                                    crewInfoWaitBar,
                                    subscribeLoadEnd ? crewInfoLoaded : null,
                                    url -> loadCarPhotoThird(url)
                            );
                        }

                    }
                }
            } else {
                if (photoLoader != null) {
                    // GONE removes the image space when neither driver nor crew details are shown;
                    // otherwise INVISIBLE keeps its space so the other views stay in place.
                    if (isCrewPlaceholderNeeded()) {
                        crewInfoImage.setVisibility(GONE);
                        crewInfoImage.setImageDrawable(null);
                    } else {
                        crewInfoImage.setImageDrawable(null);
                        crewInfoImage.setVisibility(INVISIBLE);
                    }
                    // Completed only when a loader exists; with no loader this branch leaves
                    // crewInfoLoaded open.
                    crewInfoLoaded.onComplete();
                }
            }
        } else {
            crewInfoWaitBar.setVisibility(GONE);
            crewInfoImage.setImageDrawable(null);
        }

    }

    /**
     * A distance is shown only when it is non-empty and not zero-like, the order is not prior, the
     * crew has not reached departure, and the host is not a history screen; for example "0.04"
     * starts with "0.0" and is hidden, while "0.4" is shown.
     */
    private boolean isDistanceVisible(String formatted) {
        return !TextUtils.isEmpty(formatted) && !formatted.startsWith("0.0")
                && isNotPriorOrder() && !OrderFacade.getInstance().isCrewReachedDeparture()
                && !(getContext() instanceof BundlesHistoryActivity)
                && !(getContext() instanceof BundlesSimpleHistoryActivity)
                && !(getContext() instanceof OrdersHistoryActivity);
    }

    /**
     * The heart is shown only when crew routes are enabled and the crew is marked favorite.
     */
    private void updateFavorite() {
        if (availableCrew != null) {
            crewFavorite.setImageDrawable(getFavoriteIcon());
            crewFavorite.setVisibility(CrewListManager.getInstance().isCrewRouteEnabled() && availableCrew.isFavorite() ? VISIBLE : GONE);
        }
    }

    /**
     * Rating views are bound when JaldaTo is off or rating display is enabled; otherwise rating,
     * seats and favorite are hidden and the estimate text moves to the start edge.
     */
    private void updateRating() {
        JaldaToRepository st = JaldaToRepository.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (availableCrew != null && (!st.isJaldaToAvailable() || CrewListManager.getInstance().isShowCrewRatingEnabled())) {
            if (photoLoader != null) {
                photoLoader.bindRatingIcon(availableCrew, availableCrewRatingStar);
                photoLoader.bindRatingText(availableCrew, availableCrewRating);
                // With no seat icon before it, the star's left margin is zeroed so it sits at the
                // row start.
                if (sittingPositionIcon.getVisibility() != VISIBLE) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) availableCrewRatingStar.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    availableCrewRatingStar.setLayoutParams(layoutParams);
                }
            }
            updatePassengers();
            // In auction orders the favorite heart is always hidden, whatever the crew's flag.
            if (!orderFacade.isOrderAuctionAllowed()) {
                updateFavorite();
            } else {
                crewFavorite.setVisibility(GONE);
            }
        } else {
            availableCrewRatingStar.setVisibility(GONE);
            availableCrewRating.setVisibility(GONE);
            sittingPositionValue.setVisibility(GONE);
            crewFavorite.setVisibility(GONE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) crewEstimate.getLayoutParams();
            layoutParams.leftMargin = 0;
            crewEstimate.setLayoutParams(layoutParams);
            crewEstimate.requestLayout();
        }
    }

    /**
     * Seats are shown only for a positive count, formatted with Locale.US so 4 places reads "x 4"
     * with ASCII digits; zero or a null crew hides both views.
     */
    private void updatePassengers() {
        if (availableCrew != null && availableCrew.getPassengersPlaces() > 0) {
            sittingPositionIcon.setImageDrawable(getSitting());
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", availableCrew.getPassengersPlaces()));
            sittingPositionIcon.setVisibility(VISIBLE);
            sittingPositionValue.setVisibility(VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(GONE);
            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(GONE);
        }
    }

    /**
     * Builds the estimate line from the created order's route distance to the pickup, adding the
     * ETA only before a crew is assigned, and sets the start margin from what is visible before
     * it.
     */
    private void updateDistanceToSource() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (availableCrew != null && createdOrder != null) {
            String distanceFormatted = NumberUtils.formatDistanceValue(createdOrder.getRouteToSourceAddressDistance(), false);
            if (isDistanceVisible(distanceFormatted)) {
                // The value is parsed and reformatted with its unit before display, so the
                // visibility test runs on the raw formatted number.
                distanceFormatted = NumberUtils.formatDistanceWithUnit(NumberUtils.parseAndFormat(distanceFormatted));
                String timeToArrival = "";
                if (photoLoader != null) {
                    timeToArrival = photoLoader.formatEta(availableCrew);
                }
                // Once a crew is assigned only the distance is shown, e.g. "1.2 km" instead of
                // "1.2 km 5 min".
                if (!hasAssignedCrew()) {
                    crewEstimate.setText(String.format("%1$s %2$s", distanceFormatted, timeToArrival));
                } else {
                    crewEstimate.setText(distanceFormatted);
                }
                crewEstimate.setVisibility(VISIBLE);
                // With nothing shown to the left of the estimate, its start margin is zero so it
                // does not leave a gap.
                if (sittingPositionIcon.getVisibility() != VISIBLE
                        && sittingPositionValue.getVisibility() != VISIBLE
                        && availableCrewRatingStar.getVisibility() != VISIBLE
                        && availableCrewRating.getVisibility() != VISIBLE
                        && crewFavorite.getVisibility() != VISIBLE) {
                    ViewAnimations.setMargin(crewEstimate, 0,
                            ViewAnimations.MarginSide.START);
                } else {
                    ViewAnimations.setMargin(crewEstimate, (int) getContext().getResources().getDimension(R.dimen.small_margin),
                            ViewAnimations.MarginSide.START);
                }
            } else {
                crewEstimate.setText(null);
                crewEstimate.setVisibility(GONE);
            }
        } else {
            crewEstimate.setText(null);
            crewEstimate.setVisibility(GONE);
        }
    }

    private void setSpaceVisible(boolean visible) {
        crewInfoSpace.setVisibility(visible ? VISIBLE : GONE);
    }

    private Drawable getDriverPhotoPlaceholder() {
        if (driverPhotoPlaceholder == null) {
            driverPhotoPlaceholder = BitmapUtils.tintDrawable(CrewInfo.getDriverPhotoPlaceholder(getContext()), R.color.auth_view_user_profile_icon_color);
        }
        return driverPhotoPlaceholder;
    }

    private Drawable getFavoriteIcon() {
        if (favoriteIcon == null) {
            favoriteIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_favorite);
        }
        return favoriteIcon;
    }

    private Drawable getSitting() {
        if (sittingIcon == null) {
            sittingIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_sitting_pos);
        }
        return sittingIcon;
    }

    /**
     * Clones the current constraints, re-links crew_mark's end to the auction price or the car
     * number, and applies the set back, so only that one link changes.
     */
    private void updateConstraints() {
        if (root != null) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(root);
            if (auctionMode) {
                constraintSet.connect(R.id.crew_mark, ConstraintSet.END, R.id.auction_price, ConstraintSet.START);
            } else {
                constraintSet.connect(R.id.crew_mark, ConstraintSet.END, R.id.crew_number, ConstraintSet.START);
            }
            constraintSet.applyTo(root);
        }
    }

    /**
     * Static and shared, so clearing it affects every instance's next icon lookup.
     */
    public static void resetIcons() {
        favoriteIcon = null;
        sittingIcon = null;
        driverPhotoPlaceholder = null;
    }

    /**
     * A placeholder is needed only when driver names and crew photos are both disabled and the
     * crew has no driver name.
     */
    private boolean isCrewPlaceholderNeeded() {
        boolean autoAssign = CrewListManager.getInstance().isShowDriverNameEnabled();
        boolean fullCrewInfo = CrewListManager.getInstance().isShowCrewPhotoEnabled();
        boolean driverInfo = availableCrew != null && !TextUtils.isEmpty(availableCrew.getDriverName());
        return !autoAssign && !fullCrewInfo && !driverInfo;
    }

    /**
     * Only the first call takes effect; once photoLoader exists, later handles are ignored and
     * imageLoadHandle keeps the first one.
     */
    public void setImageLoadHandle(CompositeDisposable compositeDisposable) {
        if (photoLoader == null) {
            imageLoadHandle = compositeDisposable;
            photoLoader = new CrewInfoAdapter.CrewInfoBinder(compositeDisposable, getContext());
        }
    }

    /**
     * INVISIBLE does not count as hidden; all five views must be GONE for true.
     */
    public boolean arePhotosHidden() {
        return driverNameView1.getVisibility() == GONE
                && driverNameView2.getVisibility() == GONE
                && driverNameView3.getVisibility() == GONE
                && driverPhoto.getVisibility() == GONE
                && crewInfoImage.getVisibility() == GONE;
    }

    /**
     * With no created order the order is treated as not prior.
     */
    public final boolean isNotPriorOrder() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null) return true;
        return !createdOrder.isPrior();
    }

    /**
     * This and the next two callbacks all set the same image; each is wired to a different request
     * branch in updateCarPhoto.
     */
    public final void loadCarPhotoFirst(String photoUrl) {
        crewInfoImage.setImage(photoUrl);
    }

    public final void loadCarPhotoSecond(String photoUrl) {
        crewInfoImage.setImage(photoUrl);
    }

    public final void loadCarPhotoThird(String photoUrl) {
        crewInfoImage.setImage(photoUrl);
    }

    /**
     * Callback for requestDriverPhoto once a URL is known.
     */
    public final void loadDriverPhoto(String photoLink) {
        driverPhoto.setImage(photoLink);
    }

    public final void showCarMark(String markAndModel) {
        if (crewMark != null) {
            crewMark.setText(markAndModel);
            crewMark.setVisibility(VISIBLE);
        }
    }

    public final void showCarColor(String color) {
        if (crewColor != null) {
            crewColor.setText(color);
            crewColor.setVisibility(VISIBLE);
        }
    }

    public final void showCarNumber() {
        if (crewNumber != null && availableCrew != null) {
            crewNumber.setText(availableCrew.getCarNumber());
        }
    }

    public final void clearCarNumber() {
        if (crewNumber != null) crewNumber.setText(null);
    }

    @Override
    public void showAlert() {
        // Order matters. updatePassengers runs before updateRating, which reads the sitting icon's
        // visibility to set the star margin. The rating, sitting and favorite views are settled
        // before the distance step, which reads their visibility for its margin.
        // updateJaldaTo runs before setSpaceVisible reads the comment's visibility.
        // updatePadding comes last so its auction padding overrides what updateBackground set.
        if (availableCrew != null) {
            updateConstraints();
            updateCarMarkAndColor();
            updateCarNumber();
            updateDriverNames();
            updateDriverPhoto();
            updateCarPhoto();
            updateBackground();
            updatePassengers();
            updateJaldaTo();
            updateRating();
            // Bundle status screens and driver choosing use the crew's own distance; all other
            // hosts use the order's route to pickup.
            if (driverChooseMode || getContext() instanceof BundlesStatusActivity || getContext() instanceof BundleSimpleStateActivity) {
                updateDistanceSimple();
            } else {
                updateDistanceToSource();
            }
            // The spacer appears for a placeholder outside auction mode or whenever a JaldaTo
            // comment is shown.
            setSpaceVisible((isCrewPlaceholderNeeded() && !auctionMode) || jaldaToComment.getVisibility() == VISIBLE);
            updatePadding();
        } else {
            Glide.get(getContext()).clearMemory();
        }
    }

    public final void onDriverPhotoClick(View v) {
        if (listener != null) {
            listener.onDriverPhotoClick();
        }
    }

    public final void onCarPhotoClick(View v) {
        if (listener != null) {
            listener.onCarPhotoClick();
        }
    }

    /**
     * When driver names are enabled the photo is shown and either loaded from a known URL or
     * requested; otherwise a placeholder appears only if the crew has a name. driverPhotoLoaded is
     * completed on every path except a request made while subscribeLoadEnd is true, where the
     * subject is handed to the request.
     */
    public final void updateDriverPhoto() {
        if (availableCrew != null) {
            if (CrewListManager.getInstance().isShowDriverNameEnabled()) {
                driverPhoto.setVisibility(VISIBLE);
                String url = availableCrew.getDriverPhoto();

                if (TextUtils.isEmpty(url)) {
                    if (photoLoader != null) {
                        photoLoader.requestDriverPhoto(
                                driverPhoto,
                                availableCrew,
                                driverPhotoLoadWaitBar,
                                subscribeLoadEnd ? driverPhotoLoaded : null,
                                url1 -> loadDriverPhoto(url1)
                        );
                    }
                    // Without a loader, or when the subject was not handed over, completion is
                    // signalled here so the merged signal can finish.
                    if (photoLoader == null || !subscribeLoadEnd) {
                        driverPhotoLoaded.onComplete();
                    }
                } else {
                    if (photoLoader != null && !driverPhoto.matchesImage(url)) {
                        photoLoader.loadDriverPhoto(driverPhoto, url, driverPhotoLoadWaitBar, availableCrew);
                        if (subscribeLoadEnd) {
                            driverPhotoLoaded.onComplete();
                        }
                    }
                    // Reached even when the photo already matches; a second onComplete on a
                    // completed subject is ignored, so the double call on the loading path is
                    // harmless.
                    driverPhotoLoaded.onComplete();
                }
            } else {
                if (TextUtils.isEmpty(availableCrew.getDriverName())) {
                    driverPhoto.setImageDrawable(null);
                    driverPhoto.setVisibility(GONE);
                } else {
                    driverPhoto.setImageDrawable(getDriverPhotoPlaceholder());
                    driverPhoto.setVisibility(VISIBLE);
                }
                driverPhotoLoaded.onComplete();
            }
        }
    }

    /**
     * Replaces both subjects with new ones; earlier subscribers of getCrewInfoLoadSubject stay
     * bound to the old ones.
     */
    public void resetSubjects() {
        driverPhotoLoaded = BehaviorSubject.create();
        crewInfoLoaded = BehaviorSubject.create();
    }

    /**
     * Picks background and padding by the first matching case: white mode, order history, simple
     * bundle history, auction, current orders, then the default card.
     */
    public final void updateBackground() {
        // Any history or bundle status host, or a crew shown for an existing order, counts as
        // attached, and that disables the clickable area regardless of clickAcceptable.
        boolean attachedToHistory = whiteBackground
                || getContext() instanceof BundlesStatusActivity
                || getContext() instanceof BundlesHistoryActivity
                || getContext() instanceof BundlesSimpleHistoryActivity
                || getContext() instanceof OrdersHistoryActivity
                || (availableCrew != null && OrderFacade.getInstance().getCreatedOrder() != null);
        clickableArea.setEnabled(!attachedToHistory && clickAcceptable);
        int smallPadding = (int) getResources().getDimension(R.dimen.crew_image_margin);
        if (whiteBackground) {
            // In white mode with no crew, background and padding are left unchanged.
            if (availableCrew != null) {
                if (availableCrew.isBusy()) {
                    root.setBackgroundResource(R.drawable.crew_busy_info_white_background);
                } else {
                    root.setBackgroundResource(R.drawable.crew_info_white_background);
                }
                smallPadding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                root.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
            }
        } else if (getContext() instanceof OrdersHistoryActivity) {
            if (auctionMode) {
                root.setBackgroundColor(ContextCompat.getColor(getContext(),
                        SystemUtils.isNightMode() ? R.color.pre_screen_open_departure_color : R.color.white));
            } else {
                root.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            int topPadding = (int) getResources().getDimension(R.dimen.micro_margin);
            root.setPadding(smallPadding, topPadding, smallPadding, smallPadding);
        } else if (getContext() instanceof BundlesSimpleHistoryActivity) {
            // This case sets no padding, so whatever padding root already has is kept.
            root.setBackgroundResource(R.drawable.addresses_container_background);
        } else if (auctionMode) {
            root.setBackgroundColor(ContextCompat.getColor(getContext(),
                    SystemUtils.isNightMode() ? R.color.pre_screen_open_departure_color : R.color.white));
        } else if (getContext() instanceof CurrentOrdersActivity) {
            root.setBackgroundResource(R.drawable.addresses_container_background);
            root.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        } else {
            root.setBackgroundResource(R.drawable.crew_info_background);
            root.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        }
    }

    /**
     * Joins mark and model with a space and trims, so mark "X" with a null model gives "X"; an
     * empty result makes the mark INVISIBLE, while an empty color is GONE.
     */
    public final void updateCarMarkAndColor() {
        if (availableCrew != null) {
            String markAndModel = String.format("%1$s %2$s", availableCrew.getCarMark() != null ? availableCrew.getCarMark() : "",
                    availableCrew.getCarModel() != null ? availableCrew.getCarModel() : "").trim();
            if (!TextUtils.isEmpty(markAndModel)) {
                // Text is compared first so the same value is not posted again; posting means the
                // new text appears on a later frame, after this method returns.
                if (crewMark != null && !crewMark.getText().toString().equals(markAndModel)) {
                    crewMark.post(() -> showCarMark(markAndModel));
                }
            } else {
                if (crewMark != null) {
                    crewMark.setText(null);
                    crewMark.setVisibility(INVISIBLE);
                }
            }
            String color = availableCrew.getCarColor() != null ? availableCrew.getCarColor() : "";
            if (!TextUtils.isEmpty(color)) {
                if (crewColor != null && !crewColor.getText().toString().equals(color)) {
                    crewColor.post(() -> showCarColor(color));
                }
            } else {
                if (crewColor != null) {
                    crewColor.setText(null);
                    crewColor.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * In auction mode the car number is hidden and the driver's cost shown, with a null cost shown
     * as 0; otherwise the number is set or cleared on a later frame. Any Throwable is logged
     * rather than thrown.
     */
    public final void updateCarNumber() {
        try {
            if (availableCrew != null) {
                if (auctionMode) {
                    if (crewNumber != null) {
                        crewNumber.setVisibility(INVISIBLE);
                        crewNumber.setText(null);
                    }
                    double cost = availableCrew.getDriverCost() != null ? availableCrew.getDriverCost().doubleValue() : 0;
                    if (auctionPrice != null) {
                        auctionPrice.setVisibility(VISIBLE);
                        auctionPrice.setText(formatCost(cost));
                    }
                } else {
                    if (crewNumber != null && !TextUtils.isEmpty(availableCrew.getCarNumber())) {
                        crewNumber.post(this::showCarNumber);
                    } else {
                        if (crewNumber != null) crewNumber.post(this::clearCarNumber);
                    }
                }
            }
        } catch (Throwable tr) {
            ErrorLogger.getInstance().logException(tr);
        }
    }

    /**
     * Uses the payment pattern with the default locale; with a pattern such as "%.2f", 12.5
     * becomes "12.50".
     */
    public final String formatCost(double cost) {
        return String.format(PaymentManager.getInstance().getFormatPattern(), cost);
    }

    /**
     * Name lines are filled by the binder only when both crew and loader exist; otherwise they
     * keep their previous state unless a placeholder is needed, which hides all three.
     */
    public final void updateDriverNames() {
        if (!isCrewPlaceholderNeeded()) {
            if (availableCrew != null && photoLoader != null) {
                photoLoader.bindDriverNameLines(availableCrew, driverNameView1, driverNameView2, driverNameView3);
            }
        } else {
            driverNameView1.setVisibility(GONE);
            driverNameView2.setVisibility(GONE);
            driverNameView3.setVisibility(GONE);
        }
    }

    public final void setClickListeners() {
        driverPhoto.setOnClickListener(this::onDriverPhotoClick);
        crewInfoImage.setOnClickListener(this::onCarPhotoClick);
    }

    /**
     * A null comment hides the view; an empty string still leaves it VISIBLE with no text.
     */
    public final void updateJaldaTo() {
        if (availableCrew != null) {
            jaldaToComment.setText(availableCrew.getJaldaToComment());
            int visibility = availableCrew.getJaldaToComment() != null ? VISIBLE : GONE;
            jaldaToComment.setVisibility(visibility);
        }
    }

    /**
     * Uses the crew's own distance and the same visibility and ETA rules as
     * updateDistanceToSource, but leaves the estimate's margin untouched; a null crew changes
     * nothing.
     */
    public final void updateDistanceSimple() {
        if (availableCrew != null) {
            String formatted = NumberUtils.formatDistanceValue(availableCrew.getDistance(), true);
            if (isDistanceVisible(formatted)) {
                formatted = NumberUtils.formatDistanceWithUnit(NumberUtils.parseAndFormat(formatted));
                String timeToArrival = (photoLoader != null) ? photoLoader.formatEta(availableCrew) : "";
                if (!hasAssignedCrew()) {
                    crewEstimate.setText(String.format("%1$s %2$s", formatted, timeToArrival));
                } else {
                    crewEstimate.setText(formatted);
                }
                crewEstimate.setVisibility(VISIBLE);
            } else {
                crewEstimate.setText(null);
                crewEstimate.setVisibility(GONE);
            }
        }
    }

    /**
     * Maps an order status code to display text; a null or unknown status returns null.
     * durationMinutesPattern takes a prefix string and a minute count.
     */
    public String getStatusText(String status, CreatedOrder createdOrder, String durationMinutesPattern) {
        if (status == null) {
            return null;
        }

        switch (status) {
            // For a new order, prior orders show their scheduled time, an assigned crew shows the
            // availability check, and otherwise auto search; without second orders, a finishable
            // order shows the suggested crew text.
            case "new":
                if (OrderFacade.getInstance().isSecondOrderAllowed()) {
                    if (createdOrder != null && createdOrder.isPrior()) {
                        return getContext().getString(R.string.pre_order_accepted_message,
                                DateTimeHelper.formatCreatedOrderTime(createdOrder, true));
                    } else if (createdOrder != null && createdOrder.getAssignedCrew() != null) {
                        return getContext().getString(R.string.available_crews_status_checking_availability);
                    } else {
                        return getResources().getString(R.string.order_list_state_auto_search);
                    }
                } else if (OrderFacade.getInstance().isOrderFinishable()) {
                    return getResources().getString(R.string.suggested_crew_msg);
                } else {
                    return getResources().getString(R.string.order_list_state_auto_search);
                }
            case "moving_to_source_address":
                return getContext().getString(R.string.on_order_status_moving_to_source_address);
            case "crew_at_place":
                return getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            case "in_queue":
                if (createdOrder != null) {
                    if (createdOrder.isSourceTimeCalculatedByRoute()) {
                        // The prefix is empty under one minute, otherwise the elapsed-time label;
                        // the count is the queue arrival time.
                        return String.format(durationMinutesPattern, createdOrder.isTimeLeftBeforeArrivalLessThenMinute() ? "" : getContext().getString(R.string.available_crews_status_elapsed_time), createdOrder.getTimeLeftBeforeArrivalInQueue());
                    } else {
                        return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                    }
                } else {
                    return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                }
            case "client_inside":
                // A missing order counts as 0 minutes, which falls through to the on-the-way text.
                int timeLeftBeforeArrival = (createdOrder != null) ? createdOrder.getDurationMinutes() : 0;
                if (timeLeftBeforeArrival > 0) {
                    return String.format(getContext().getResources().getString(R.string.duration_minutes_msg_format), timeLeftBeforeArrival);
                } else {
                    return getContext().getString(R.string.available_crews_status_on_the_way);
                }
            case "crew_assigned":
                if (createdOrder != null) {
                    return String.format(durationMinutesPattern, createdOrder.isTimeLeftBeforeArrivalLessThenMinute() ? "" : getContext().getString(R.string.available_crews_status_elapsed_time), createdOrder.getTimeLeftBeforeArrival());
                } else {
                    return getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
                }
            case "driver_refused":
                return getContext().getString(R.string.available_crews_status_checking_availability);
            case "waiting_confirm":
                return getContext().getString(R.string.available_crews_status_checking_availability);
            default:
                return null;
        }
    }

    /**
     * Runs last in showAlert so, in auction mode, it overrides padding set by updateBackground
     * with zero top padding.
     */
    public final void updatePadding() {
        if (auctionMode) {
            int smallPadding = (int) getResources().getDimension(R.dimen.nano_margin);
            root.setPadding(smallPadding, 0, smallPadding, smallPadding);
        }
    }

    public CrewInfo getAvailableCrew() {
        return availableCrew;
    }

    /**
     * Completes only after both subjects complete; element values are ignored, only termination
     * matters.
     */
    public Completable getCrewInfoLoadSubject() {
        return Completable.mergeArray(driverPhotoLoaded.ignoreElements(), crewInfoLoaded.ignoreElements());
    }

    /**
     * After disposal the binder keeps the same handle, and setImageLoadHandle will not replace it
     * because photoLoader is already set.
     */
    public void cancelImageLoad() {
        if (imageLoadHandle != null && !imageLoadHandle.isDisposed()) {
            imageLoadHandle.dispose();
        }
    }

    public void setAuctionMode(boolean auctionMode) {
        this.auctionMode = auctionMode;
    }

    /**
     * Triggers a full refresh immediately, so mode setters called afterwards wait for the next
     * showAlert.
     */
    public void setAvailableCrew(CrewInfo crew) {
        this.availableCrew = crew;
        showAlert();
    }

    /**
     * Stored only; takes effect on the next updateBackground.
     */
    public void setClickAcceptable(boolean clickAcceptable) {
        this.clickAcceptable = clickAcceptable;
    }

    public void setDriverChooseMode(boolean driverChooseMode) {
        this.driverChooseMode = driverChooseMode;
    }

    public void setListener(CrewInfoView.Listener listener) {
        this.listener = listener;
    }

    public void setSubscribeLoadEnd(boolean subscribeLoadEnd) {
        this.subscribeLoadEnd = subscribeLoadEnd;
    }

    public void setWhiteBackground(boolean whiteBackground) {
        this.whiteBackground = whiteBackground;
    }

    /**
     * Notified when the driver photo or car image is tapped; a null listener makes taps do
     * nothing.
     */
    public interface Listener {
        void onDriverPhotoClick();
        void onCarPhotoClick();
    }
}
