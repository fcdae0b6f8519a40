/*
 * Shows one selected crew in a panel: car color, model and plate, rating, seat count, favorite
 * mark, distance with ETA, and a car image. Callers set selectedCrew, displayType and jaldaTo
 * through the setters and then call showAlert. showAlert loads the image first, by an RxJava
 * request when jaldaTo is set and directly otherwise, then posts refreshAll so the text fields
 * update on a later message-loop pass. The layout is picked once at construction from the
 * crew-photo flag. The disposables container is shared with the image binder and the async load,
 * and onDestroy clears it.
 */
package com.zenrenix.obsavan.view.view;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;

import app.ui.CrewInfoAdapter;
import app.ui.base.BaseCustomView;

import logging.ErrorLogger;

import app.drararex.DraraRexManager;

import crews.CrewListManager;

import java.util.List;
import java.util.Locale;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Информационная панель о выбранном экипаже.
 * Отображает информацию о машине, рейтинге, дистанции и ETA.
 */
public class CarInfoView extends BaseCustomView {

    /**
     * Типы отображения информации о машине
     */
    public enum DisplayType {
        HISTORY,   // для истории заказов
        STATE,     // текущее состояние поездки
        SELECT     // при выборе машины
    }

    // UI элементы
    public TextView carColorView;
    public TextView carTitleView;
    public TextView carNumberView;
    public TextView ratingText;
    public TextView estimateText;
    public ImageView ratingStar;
    public ImageView favoriteHeart;
    public ImageView crewImage;
    public ProgressBar waitBar;
    public ImageView sittingPositionIcon;
    public TextView sittingPositionValue;

    /**
     * Null means nothing is selected; each update method checks this and hides or clears its
     * views.
     */
    public CrewInfo selectedCrew;
    public CrewInfoAdapter.CrewInfoBinder crewImageLoader;
    /**
     * Stays null until setDisplayType is called. With null, isOnStateView returns false so the
     * distance is hidden, the seat count is gone, and onMeasure keeps the layout width.
     */
    public DisplayType displayType;

    /**
     * When true, updateRatingInfo hides the rating, seat and favorite views, and showAlert takes
     * the async image path.
     */
    public boolean jaldaTo;
    /**
     * Shared by the CrewInfoBinder built in bindViews and by loadCarImageAsync, so onDestroy
     * cancels work started by either.
     */
    public final CompositeDisposable disposables;

    /**
     * Конструктор для создания из XML
     *
     * @param context контекст
     * @param attrs   атрибуты XML
     */
    public CarInfoView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be created before initLayout, because bindViews passes this container to the
        // CrewInfoBinder.
        disposables = new CompositeDisposable();
        initLayout();
    }

    /**
     * Инициализация layout (выбирает layout в зависимости от фото)
     */
    private void initLayout() {
        // Read only here for the layout choice, while the image methods read the flag again on
        // each call. Both layouts must hold every id looked up in bindViews, or the matching field
        // is null and the first method that uses it throws.
        if (CrewListManager.getInstance().isShowCrewPhotoEnabled()) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info, this, true);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info_2, this, true);
        }
        bindViews();
    }

    /**
     * Связывает элементы UI
     */
    private void bindViews() {
        waitBar = findViewById(R.id.crew_info_wait_bar);
        crewImage = findViewById(R.id.crew_info_image);
        estimateText = findViewById(R.id.crew_estimate);

        carColorView = findViewById(R.id.available_crew_color);
        carTitleView = findViewById(R.id.available_crew_title);
        carNumberView = findViewById(R.id.available_crew_number);

        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);
        ratingStar = findViewById(R.id.available_crew_rating_star);
        ratingText = findViewById(R.id.available_crew_rating);
        favoriteHeart = findViewById(R.id.available_crew_favorite_heart);

        crewImageLoader = new CrewInfoAdapter.CrewInfoBinder(disposables, getContext());
    }

    /**
     * Проверяет, назначен ли экипаж на текущий заказ
     */
    private boolean isCrewAssignedToOrder() {
        // The crew counts as assigned if the facade has a selected crew, or if the created order
        // has an assigned crew.
        CrewInfo selected = OrderFacade.getInstance().getSelectedCrew();
        if (selected != null) return true;

        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    private void setCrewGroupIcon(CrewInfo crew) {
        if (crewImage != null) {
            crewImage.setScaleType(ImageView.ScaleType.CENTER);
            crewImage.setImageDrawable(getCrewImagePlaceholder(crew));
        }
    }

    /**
     * Обновляет информацию о рейтинге и избранном
     * Данные рейтинга, иконка рейтинга и иконка "В избранном"
     */
    public final void updateRatingInfo() {
        // Uses INVISIBLE so the row keeps its space. The seat views also become INVISIBLE here,
        // while refreshSittingPositionInfo uses GONE for them.
        if (selectedCrew == null || jaldaTo) {
            ratingStar.setVisibility(INVISIBLE);
            ratingText.setVisibility(INVISIBLE);
            sittingPositionValue.setVisibility(INVISIBLE);
            sittingPositionIcon.setVisibility(INVISIBLE);
            favoriteHeart.setVisibility(INVISIBLE);
            return;
        }
        crewImageLoader.bindRatingIcon(selectedCrew, ratingStar);
        crewImageLoader.bindRatingText(selectedCrew, ratingText);
        refreshSittingPositionInfo();
        refreshFavoriteIcon();
    }

    public final void refreshSittingPositionInfo() {
        // The seat count is shown only in SELECT mode with a positive place count. For example, 4
        // places gives "x 4". Locale.US keeps the digits ASCII.
        if (selectedCrew == null || displayType != DisplayType.SELECT || selectedCrew.getPassengersPlaces() <= 0) {
            sittingPositionIcon.setVisibility(GONE);
            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(GONE);
            return;
        }
        sittingPositionIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_sitting_pos));
        sittingPositionValue.setText(String.format(Locale.US, "x %1$d", selectedCrew.getPassengersPlaces()));
        sittingPositionIcon.setVisibility(VISIBLE);
        sittingPositionValue.setVisibility(VISIBLE);
    }

    /**
     * Обновляет информацию о машине
     * Данные о цвете, названии и номере авто
     */
    public final void updateCarInfo() {
        if (selectedCrew != null) {
            carColorView.setText(selectedCrew.getCarColor());
            carTitleView.setText(selectedCrew.getTitleWithoutColor());
            // The plate is shown only when it is non-null and non-empty. Otherwise it is made
            // INVISIBLE, so the line height does not change.
            if (selectedCrew.getCarNumber() != null && !selectedCrew.getCarNumber().isEmpty()) {
                carNumberView.setText(selectedCrew.getCarNumber());
                carNumberView.setVisibility(VISIBLE);
            } else {
                carNumberView.setText(null);
                carNumberView.setVisibility(INVISIBLE);
            }
        } else {
            carNumberView.setText(null);
            carNumberView.setVisibility(INVISIBLE);
            carColorView.setText(null);
            carTitleView.setText(null);
        }
    }

    /**
     * Обновляет информацию о расстоянии/ETA с учетом назначенного экипажа
     */
    public final void updateDistance() {
        if (selectedCrew != null) {
            // Formats the distance first, because isOnStateView tests this string for emptiness.
            // The text is hidden in HISTORY mode, outside STATE or SELECT, or once the crew has
            // reached the departure point.
            String formattedDistance = NumberUtils.formatDistanceValue(selectedCrew.getDistance(), true);
            if (!isOnStateView(formattedDistance) || displayType == DisplayType.HISTORY) {
                estimateText.setText(null);
                estimateText.setVisibility(INVISIBLE);
                return;
            }

            formattedDistance = NumberUtils.parseAndFormat(formattedDistance);
            formattedDistance = NumberUtils.formatDistanceWithUnit(formattedDistance);

            String etaText = crewImageLoader.formatEta(selectedCrew);

            // In STATE mode with an assigned crew, only the distance is shown. In every other case
            // the distance and ETA are joined with a space.
            if (isCrewAssignedToOrder() && displayType != DisplayType.SELECT) {
                estimateText.setText(formattedDistance);
            } else {
                estimateText.setText(String.format("%1$s %2$s", formattedDistance, etaText));
            }

            estimateText.setVisibility(VISIBLE);
        }
    }

    /**
     * Полное обновление отображения данных о машине
     */
    @Override
    public void showAlert() {
        // Starts the image load first. refreshAll is posted to the calling thread's Looper, so the
        // text updates run after this call returns.
        if (jaldaTo) {
            loadCarImageAsync();
        } else {
            loadCarImageSync();
        }
        new Handler().post(this::refreshAll);
    }

    //---------------------------------------------------------------------------------------------
    // Disposable
    //---------------------------------------------------------------------------------------------

    public CompositeDisposable getDisposable() {
        return disposables;
    }

    /**
     * clear() disposes the subscriptions but keeps the container usable, so a later
     * loadCarImageAsync can still add to it.
     */
    public void onDestroy() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In SELECT mode the width is forced to two thirds of the screen; a 1080 px screen gives
        // (int) 719.28 = 719. This needs layout params to be present, which holds once the view
        // has a parent.
        if (displayType == DisplayType.SELECT) {
            final ViewGroup.LayoutParams params = getLayoutParams();
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.666);
            setLayoutParams(params);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Matches the crew group id against the crew type list from DraraRexManager. A null crew, id
     * 0, an empty list or no match falls back to the default placeholder.
     */
    public final Drawable getCrewImagePlaceholder(CrewInfo crewInfo) {
        if (crewInfo != null) {
            int typeId = crewInfo.getCrewGroupId();
            if (typeId != 0) {
                List<CrewType> draraRex = DraraRexManager.getInstance().getCrewTypeList(false);
                if (draraRex != null && !draraRex.isEmpty()) {
                    for (CrewType type : draraRex) {
                        if (type != null && type.getCrewTypeId() == typeId) {
                            return CrewInfo.getImagePlaceholder(type);
                        }
                    }
                }
            }
        }
        return CrewInfo.getImagePlaceholder();
    }

    public void setListener(CarInfoListener listener) {

    }

    public void setSelectedCrew(CrewInfo crew) {
        this.selectedCrew = crew;
    }

    public void setDisplayType(DisplayType type) {
        this.displayType = type;
    }

    public void setJaldaTo(boolean special) {
        this.jaldaTo = special;
    }

    /**
     * Интерфейс для обратного взаимодействия
     */
    public interface CarInfoListener {

    }

    /**
     * Success callback of loadCarImageAsync. It reads the photo from the loaded result but binds
     * images for selectedCrew. An empty URL goes back through the binder's request, the exact
     * string "No photo" shows the group icon, and any other value is loaded as a URL. With photos
     * off, the group icon is shown.
     */
    public final void applyCrewPhoto(CrewInfo result) {
        if (CrewListManager.getInstance().isShowCrewPhotoEnabled()) {
            String photoUrl = result.getCarPhoto();
            if (TextUtils.isEmpty(photoUrl)) {
                crewImageLoader.requestCarPhotoWithCallback(selectedCrew, crewImage, waitBar, null, null);
            } else if (result.getCarPhoto() != null && result.getCarPhoto().equals("No photo")) {
                waitBar.setVisibility(GONE);
                setCrewGroupIcon(selectedCrew);
                if (crewImage.getVisibility() != VISIBLE) {
                    crewImage.setVisibility(VISIBLE);
                }
            } else {
                waitBar.setVisibility(GONE);
                crewImageLoader.loadCarPhoto(photoUrl, crewImage, selectedCrew);
            }
        } else {
            setCrewGroupIcon(selectedCrew);
            if (crewImage.getVisibility() != VISIBLE) {
                crewImage.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Always hides the wait bar and logs the error. For AccountBlockedException, onMapReady is
     * also called, but only when the context is a DialogsActivity.
     */
    public final void handleError(Throwable throwable) {
        waitBar.setVisibility(GONE);
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).onMapReady();
            }
        }
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Fills the text fields from the current selectedCrew, displayType and jaldaTo; showAlert
     * posts it after the image load starts.
     */
    public final void refreshAll() {
        updateCarInfo();
        updateRatingInfo();
        updateDistance();
    }

    /**
     * Differs from the async path in two ways: "No photo" is matched ignoring case, and a missing
     * URL is passed straight to the binder. With photos off, it shows the crew type's map marker
     * rotated 90 degrees, using icon id 1 when no crew type is found.
     */
    public final void loadCarImageSync() {
        if (selectedCrew != null) {
            if (CrewListManager.getInstance().isShowCrewPhotoEnabled()) {
                if (selectedCrew.getCarPhoto() == null || selectedCrew.getCarPhoto().isEmpty()) {
                    waitBar.setVisibility(VISIBLE);
                    crewImageLoader.requestCarPhotoWithCallback(selectedCrew, crewImage, waitBar, null, null);
                } else if (selectedCrew.getCarPhoto().equalsIgnoreCase("No photo")) {
                    waitBar.setVisibility(GONE);
                    crewImageLoader.showCrewIcon(crewImage, selectedCrew.getCrewGroupId());
                    crewImage.setVisibility(VISIBLE);
                } else {
                    waitBar.setVisibility(GONE);
                    crewImageLoader.loadCarPhoto(selectedCrew.getCarPhoto(), crewImage, selectedCrew);
                }
            } else {
                waitBar.setVisibility(GONE);
                CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(selectedCrew.getCrewGroupId());
                Bitmap bitmap = BitmapUtils.rotateBitmap(CrewType.getMarkerImage(crewType != null ? crewType.getCrewMapIconId() : 1), 90f);
                crewImage.setImageBitmap(bitmap);
                crewImage.setVisibility(VISIBLE);
            }
        } else {
            waitBar.setVisibility(GONE);
            crewImage.setImageDrawable(null);
            crewImage.setVisibility(GONE);
        }
    }

    /**
     * With no URL, the photo is fetched on the io scheduler and delivered on the main thread to
     * applyCrewPhoto or handleError. The Disposable is added to the container, so onDestroy
     * cancels a pending load.
     */
    public final void loadCarImageAsync() {
        if (selectedCrew != null) {
            String photoUrl = selectedCrew.getCarPhoto();
            if (TextUtils.isEmpty(photoUrl)) {
                waitBar.setVisibility(VISIBLE);
                Disposable disposable = CrewListManager.getInstance().loadCrewPhotoRx(selectedCrew)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::applyCrewPhoto, this::handleError);
                disposables.add(disposable);
            } else if (selectedCrew.getCarPhoto() != null && selectedCrew.getCarPhoto().equals("No photo")) {
                waitBar.setVisibility(GONE);
                setCrewGroupIcon(selectedCrew);
                if (crewImage.getVisibility() != VISIBLE) {
                    crewImage.setVisibility(VISIBLE);
                }
            } else {
                waitBar.setVisibility(GONE);
                crewImageLoader.loadCarPhoto(selectedCrew.getCarPhoto(), crewImage, selectedCrew);
            }
        } else {
            waitBar.setVisibility(GONE);
            crewImage.setImageDrawable(null);
        }
    }

    /**
     * True only in STATE or SELECT mode, with a non-empty distance, and while the facade says the
     * crew has not reached the departure point.
     */
    public final boolean isOnStateView(String formattedDistance) {
        return ((displayType == DisplayType.STATE) || (displayType == DisplayType.SELECT)) &&
                !TextUtils.isEmpty(formattedDistance) &&
                !OrderFacade.getInstance().isCrewReachedDeparture();
    }

    /**
     * The heart is visible only when crew routes are enabled and the crew is a favorite. With no
     * crew this does nothing; updateRatingInfo hides the heart in that case.
     */
    public final void refreshFavoriteIcon() {
        if (selectedCrew != null) {
            favoriteHeart.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_favorite, R.color.accent));
            favoriteHeart.setVisibility(CrewListManager.getInstance().isCrewRouteEnabled() && selectedCrew.isFavorite() ? VISIBLE : GONE);
        }
    }
}
