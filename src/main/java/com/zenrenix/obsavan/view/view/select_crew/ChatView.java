package com.zenrenix.obsavan.view.view.select_crew;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import activity.BaseActivity2;
import app.analytics.AnalyticsManager;
import app.ui.ChatAdapter;
import app.ui.ChatAnswerAdapter;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import com.zenrenix.obsavan.view.view.AccelerationsView;
import com.zenrenix.obsavan.view.view.StickyHeaderDecoration;
import com.zenrenix.obsavan.view.view.base.CustomLinearLayoutManager;
import com.zenrenix.obsavan.view.view.main_menu.ChatTopBarView;

import crews.CrewListManager;

import dialog.ObsavanBaseDialog;

import app.ui.base.ExtendedTextFilter;

import geo.GeoManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import app.map.descriptor.MapDisplayMode;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

/** Чат с водителем */
public class ChatView extends LocationChatView implements ChatAdapter.ChatCallback {

    // зарегистрирован ли слушатель разметки списка сообщений
    private boolean listenerRegistered;

    /**
     * Режим работы чата – отображение чата после заказа такси, или чата из истории заказов
     */
    public enum WorkMode {
        STATE, HISTORY
    }

    private static final int screenHeight = ScreenUtils.getScreenHeight();
    static final int keyboardThreshold = ScreenUtils.dpToPx(200);

    /**
     * Состояние панели (открыта или закрыта)
     */
    public enum PanelState {
        STATE_OPENED, STATE_CLOSED
    }

    /**
     * Интерфейс для получения событий панели
     */
    public interface PanelStateListener {
        void onPanelStateChanged(PanelState state);
    }

    // основной контейнер
    private View root;
    // верхняя панель с информацией о водителе
    private ChatTopBarView topBar;
    // индикатор загрузки списка сообщений
    private ProgressBar pb;
    // список сообщений
    private RecyclerView rv;
    // адаптер списка сообщений
    private ChatAdapter adapter;
    // массив с шаблонами сообщений
    private final List<String> standardMessages = getStandardMessagesList();
    // шаблоны сообщений
    private RecyclerView templates;
    // кнопка отправки сообщения
    private ImageButton send;
    // индикатор отправки сообщения
    private ProgressBar sbPb;
    // поле ввода текста сообщения
    private EditText input;
    // события для чата
    private Listener listener;
    // текст отсутствия сообщений
    private TextView nomsg;
    // обои для чата
    private ImageView bg;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean scrollSuppressed = false;
    // Черновик сообщения для отправки
    private ChatMessage draftMessage;
    // Текущий заказ
    private CreatedOrder createdOrder;
    // История заказов
    private OrdersHistoryItem historyItem;
    // Режим работы чата
    private WorkMode workMode;
    // экипаж, назначенный на заказ
    private CrewInfo crewInfo;

    // Подписка на id последнего сообщения
    private Disposable stateSubscription;
    // Подписка на список сообщений
    private Disposable messagesSubscription;
    private CustomLinearLayoutManager llm;
    // id последнего просмотренного сообщения
    private long lastSeenId;
    // id последнего прочитанного сообщения
    private long lastReadMessageId;
    // коллбэк при изменении состояния панели
    private PanelStateListener panelStateListener;
    // текущий статус панели (открыта или закрыта)
    private PanelState currentPanelState;
    // предыдущий статус панели (открыта или закрыта)
    private PanelState previousPanelState;
    // Счетчик прокруток истории к более старым сообщениям
    private int historyLoadCount;
    // id самого старого просмотренного сообщения истории
    private long oldestHistoryId;
    // кнопка отправки местоположения
    private ImageButton gps;
    // поле с количеством непрочитанных сообщений
    private TextView messagesCount;
    // Текущее состояние отображения
    private AccelerationsView.DisplayState displayState = AccelerationsView.DisplayState.HIDDEN;
    // кнопка быстрого доступа к списку сообщений
    private View messagesButton;
    // Разделитель, над стартовыми сообщениями
    private View shortcutsDelimiter;
    // разрешено ли обновлять id прочитанного сообщения
    private boolean autoScroll = true;

    // статус подключения к интернету
    private boolean internetAvailable = true;

    // декорация шаблонов
    private boolean decorationAdded;

    // отложенный вызов onIdleTimeout
    private Handler handler;
    private Runnable idleRunnable;

    // прокрутка к непрочитанному при первом показе сообщений
    private boolean needsScrollToUnread;

    // последняя вычисленная высота клавиатуры
    private int lastKeyboardHeight;

    // слушатель разметки для отслеживания клавиатуры
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = this::checkKeyboardHeight;

    public ChatView(Context context) {
        super(context);
        init();
    }

    public ChatView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Получает количество непрочитанных сообщений после последнего просмотренного.
     * <p>
     * Алгоритм:
     * 1. Находим позицию lastSeenId в списке
     * 2. Берем все сообщения после этой позиции
     * 3. Фильтруем только входящие (не от клиента)
     *
     * @return количество непрочитанных сообщений
     */
    public int getUnreadCount() {
        // Валидация: нет lastSeenId или списка
        List<ChatMessage> all = adapter.getVisibleItems(false);
        if (lastSeenId <= 0L || all == null) return 0;

        // [1] Ищем позицию lastSeenId; если она не найдена, непрочитанных нет
        int lastRead = all.size();
        for (int i = 0; i < all.size(); i++) {
            if (i >= 0 && i < all.size()) {
                ChatMessage m = all.get(i);
                if (m != null && m.getId() == lastSeenId) {
                    lastRead = i;
                    break;
                }
            }
        }

        // [2] Берем сообщения после позиции
        int startFrom = lastRead + 1;
        if (startFrom < all.size()) {
            List<ChatMessage> tail = all.subList(startFrom, all.size());
            // [3] Фильтруем по отправителю
            List<ChatMessage> filtered = new ArrayList<>();
            if (!tail.isEmpty()) {
                for (ChatMessage m : tail) {
                    if (m != null && m.getSenderType() != ChatMessage.SenderType.CLIENT) {
                        filtered.add(m);
                    }
                }
            }
            return filtered.size();
        }

        return 0;
    }

    public void setWorkMode(WorkMode mode) {
        workMode = mode;
        updateVisibilityForWorkMode();
    }

    public void setCreatedOrder(CreatedOrder order) {
        this.createdOrder = order;
        this.historyItem = null;
    }

    public void setHistoryItem(OrdersHistoryItem item) {
        this.historyItem = item;
        this.createdOrder = null;
    }

    /**
     * Устанавливает статус подключения к интернету.
     *
     * @param connected true, если есть интернет; false — если нет
     */
    public void setInternetAvailable(boolean connected) {
        this.internetAvailable = connected;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTopBarMargin(int margin) {
        ViewAnimations.setMargin(topBar, margin, ViewAnimations.MarginSide.TOP);
    }

    public void setDisplayState(AccelerationsView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setActionState(boolean state) {
        if (topBar != null) {
            topBar.setActionState(state);
        }
    }

    @Override
    public void showAlert() { refresh(); }

    public void refresh() {
        OrderFacade facade = OrderFacade.getInstance();
        if (!facade.isChatAvailable() && workMode != WorkMode.HISTORY || !hasOrderOrHistory()) {
            showNoMessages();
            scheduleIdleCheck();
        } else {
            updateSendButtonForText();
            facade.setChatWorkMode(workMode);
            if (workMode == WorkMode.STATE) {
                loadMessages(isEmptyState());
                subscribeNewMessages();
            } else {
                loadHistory();
            }
            refreshTopBar();
            updateDriverImage();
            restoreDraftText();
        }
    }

    @Override
    public void onTopItemChanged(long messageId) {
        updateLastRead(messageId);
        updateLastSeen();
    }

    @Override
    public void showMessage(int position) {
    }

    /**
     * Открывает на карте координаты из выбранного сообщения
     */
    @Override
    public void onCoordsRequested(long messageId) {
        List<ChatMessage> messages = adapter.getVisibleItems(false);
        if (messages == null || messages.isEmpty()) return;

        ChatMessage message = null;
        for (ChatMessage m : messages) {
            if (m != null && m.getId() == messageId) {
                message = m;
                break;
            }
        }
        if (message == null || listener == null) return;

        String coordinates = adapter.extractCoords(message);
        if (coordinates == null || coordinates.isEmpty()) return;

        // координаты в формате "широта, долгота"
        String[] parts = coordinates.split(",\\s?");
        if (parts.length != 2) return;

        double latitude = NumberUtils2.parseDoubleSafe(parts[0]);
        double longitude = NumberUtils2.parseDoubleSafe(parts[1]);
        if (latitude == 0.0 || longitude == 0.0) return;

        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        OrderFacade.getInstance().setChatLocation(location);
        GeoManager.getInstance().setSelectedLocation(location);
        OrderFacade.getInstance().setPendingChatMessage(null);
        listener.onNavigate(MapDisplayMode.DRIVER_LOCATION);
    }

    // проверяет можно ли листать сообщения
    public boolean canScrollMessages() {
        return rv.computeHorizontalScrollRange() > rv.getWidth() || rv.computeVerticalScrollRange() > rv.getHeight();
    }

    // проверяет, есть ли данные для запросов
    private boolean hasOrderOrHistory() {
        return createdOrder != null || historyItem != null;
    }

    public void onPauseState() {
        if (workMode == WorkMode.STATE) {
            cancelHistoryLoad();
            subscribeNewMessages();
            cancelMessageSubscription();

            loadMessages(false);
        }
    }

    /**
     * Вызов изменения вью при изменении состояния клавиатуры
     */
    void checkKeyboardHeight() {
        if (Build.VERSION.SDK_INT < 36) {
            updatePanelStateByHeight();
        } else {
            updatePanelStateByInset();
        }
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // флаг прокрутки к непрочитанному при первом показе сообщений
        needsScrollToUnread = true;
        // слушатель изменения размеров для отслеживания клавиатуры
        registerLayoutListener();

        if (listener != null) listener.onViewAttached();

        // сбрасываем паддинг
        root.setPaddingRelative(root.getPaddingStart(), root.getPaddingTop(), root.getPaddingEnd(), 0);

        scrollSuppressed = false;
        setupTopBar();
    }

    /**
     * Вызывается при отсоединении вью от окна
     */
    @Override
    public void onDetachedFromWindow() {
        // Отменить подписку если экран уничтожается
        cancelHistoryLoad();
        // отправляем id последнего просмотренного сообщения
        unsubscribeLastSeen();
        // скрываем клавиатуру
        hideKeyboard(input);
        cancelMessageSubscription();
        getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        cancelIdleHandler();

        scrollSuppressed = false;

        if (listener != null) {
            listener.onViewDetached();
        }

        super.onDetachedFromWindow();
    }

    public void setCrewInfo(CrewInfo info) {
        crewInfo = info;
    }

    /**
     * Инициализация верхней панели
     */
    private void setupTopBar() {
        // получаем информацию о водителе один раз для отображения в топе
        if (crewInfo == null) crewInfo = getAssignedCrew();

        // передаем информацию о водителе в верхнюю панель
        topBar.setCrewInfo(crewInfo);

        topBar.setListener(new ChatTopBarView.ChatTopBarListener() {
            @Override
            public void onBackClicked() {
                if (listener != null) {
                    cancelIdleHandler();
                    listener.onRefreshRequested();
                }
            }

            @Override
            public void onActionClicked() {
                if (listener != null) {
                    listener.onCloseRequested();
                }
            }
        });

        topBar.updateView();
    }

    private void setupMessagesButton() {
        messagesButton.setVisibility(GONE);
        messagesCount.setText(null);

        ImageView messagesImg = findViewById(R.id.messages_img);
        messagesImg.setImageDrawable(
                BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_chat_bottom, R.color.white));

        findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClick);
    }

    private void onMessagesButtonClick(View view) {
        if (workMode != WorkMode.STATE) return;

        List<ChatMessage> messages = adapter.getVisibleItems(true);
        if (messages == null || messages.isEmpty()) return;

        scrollToPosition(messages.size() - 1);
        scrollSuppressed = true;
        messagesButton.setVisibility(GONE);
        messagesCount.setText(null);
    }

    private void setupButtonIcons() {
        Drawable gpsDrawable = BitmapUtils.getStateDrawable(getContext(),
                R.drawable.ic_whrew_am_i_large,
                R.color.accent,
                R.color.accent_darken);
        gps.setImageDrawable(gpsDrawable);

        Drawable sendDrawable = BitmapUtils.getColoredDrawable(getContext(),
                R.drawable.ic_send_message,
                R.color.accent_button_text_color);
        send.setImageDrawable(sendDrawable);
    }

    // инициализируют input с основными фильтрами и ExtendedTextFilter
    private void setupInputFilters() {
        // получаем текущие фильтры
        InputFilter[] filters = input.getFilters();
        List<InputFilter> filterList = new ArrayList<>(Arrays.asList(filters));

        // добавляем наш фильтр
        filterList.add(new ExtendedTextFilter());

        // преобразуем обратно в массив и применяем
        InputFilter[] newFilters = new InputFilter[filterList.size()];
        filterList.toArray(newFilters);

        input.setFilters(newFilters);
    }

    /**
     * Обработчик нажатия на кнопку местоположения
     */
    private void onLocationClick(View view) {
        if (listener != null) {
            OrderFacade.getInstance().setConfirmationShown(true);

            listener.onNavigate(MapDisplayMode.CHAT);
            // логируем
            sendCoordinatesEvent();
        }
    }

    public void onLocationReceived(Location location) {
        // проверка что локация существует и координаты не нулевые
        if (location == null || location.getLongitude() == 0
                || location.getLatitude() == 0) {
            return;
        }

        draftMessage = createLocationMessage(location);

        if (draftMessage != null) sendDraftMessage();
    }

    // Подготавливает контрол к основной настройке
    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_chat_view, this, true);

        findViews();
        setupInputFilters();
        setupButtonIcons();
        setupTopBar();

        setupPanelListener();
        setupTextWatcher();
        setupMessagesList();
        setupTemplates();
        setupScrollListener();
        setupLayoutListener();
        setupSendButton();
        setupLocationButton();

        initState();
        setupMessagesButton();
        setLocationButtonMargins(gps);
    }

    // Настройки расположения вьюхи с шаблонами сообщений
    private void setupPanelListener() {
        // метод для обратного вызова при изменении состояния панели
        panelStateListener = state -> handlePanelState(state);
    }


    private void setupSendButton() {
        send.setOnClickListener(this::onSendClick);
    }

    private void setupLocationButton() {
        gps.setOnClickListener(this::onLocationClick);
    }


    private void findViews() {
        root = findViewById(R.id.char_root);
        topBar = findViewById(R.id.top_bar_view);
        nomsg = findViewById(R.id.no_msg_text);
        bg = findViewById(R.id.msg_background);
        gps = findViewById(R.id.get_current_location);
        send = findViewById(R.id.send_message);
        send.setEnabled(false);
        input = findViewById(R.id.message_txt);
        templates = findViewById(R.id.answers_templates_recycler);
        rv = findViewById(R.id.messages_recycler);
        rv.setVisibility(INVISIBLE);
        messagesButton = findViewById(R.id.messages_button);
        messagesCount = findViewById(R.id.messages_count);
        pb = findViewById(R.id.progress);
        pb.setVisibility(GONE);
        shortcutsDelimiter = findViewById(R.id.answers_templates_delimiter);
        sbPb = findViewById(R.id.send_message_progress);
        sbPb.setAlpha(0);
    }

    private void cancelIdleHandler() {
        if (handler != null && idleRunnable != null) {
            handler.removeCallbacks(idleRunnable);
            handler = null;
            idleRunnable = null;
        }
    }

    private void onMessagesReceived(List<ChatMessage> messages) {
        autoScroll = true;
        showMessages(messages);
    }

    private void scrollToPosition(int pos) {
        rv.smoothScrollToPosition(pos);
    }

    private void cancelMessageSubscription() {
        if (messagesSubscription != null && !messagesSubscription.isDisposed()) {
            messagesSubscription.dispose();
        }
    }

    private boolean isEmptyState() {
        List<ChatMessage> items = adapter.getVisibleItems(true);
        return workMode == WorkMode.STATE && (items == null || items.isEmpty());
    }

    private void onMessagesLoaded(List<ChatMessage> messages) {
        if (workMode == WorkMode.STATE) {
            autoScroll = true;
        }

        showMessages(messages);

        if (listener != null) listener.onMessagesUpdated();
    }

    private void handleAuthError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).onMapReady();
            }
        }
        ErrorLogger.getInstance().logError(error);
    }

    private void loadCrewPhoto() {
        Disposable task = CrewListManager.getInstance()
                .loadDriverPhotoRx(crewInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setDriverImage,
                        this::handleAuthError);

        disposables.add(task);
    }

    public void clearDisposables() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    private void updateVisibilityForWorkMode() {
        findViewById(R.id.new_msg_group)
                .setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);

        topBar.setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);

        send.setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);

        if (workMode == WorkMode.HISTORY) {
            templates.setVisibility(GONE);
            shortcutsDelimiter.setVisibility(GONE);
        }

        if (adapter != null) adapter.setMode(workMode);
    }

    private void setupScrollListener() {
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getVisibility() != VISIBLE) return;

                if (!scrollSuppressed) refreshUnreadBadge();

                if (dy < 0) {
                    trackHistory(adapter.getStickyItem());
                }
            }
        });
    }

    private void setupTextWatcher() {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String trimmed = s.toString().trim();
                setSendButtonVisibility(!TextUtils.isEmpty(trimmed), true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (displayState == AccelerationsView.DisplayState.VISIBLE) {
                    send.setEnabled(!s.toString().isEmpty());
                    draftMessage = buildDraft();
                    send.setEnabled(draftMessage != null);
                }
            }
        });
    }

    private void updateSendButtonForText() {
        if (workMode != WorkMode.STATE) return;

        boolean hasText = draftMessage != null
                && !TextUtils.isEmpty(draftMessage.getText());
        setSendButtonVisibility(hasText, false);
    }

    private void setSendButtonVisibility(boolean hasText, boolean animated) {
        if (!animated) {
            send.setVisibility(hasText ? VISIBLE : GONE);
        } else if (hasText) {
            if (send.getVisibility() != VISIBLE) {
                ScreenSwitchAnimations.setVisibilityAnimated(send, true, null);
            }
        } else {
            if (send.getVisibility() == VISIBLE) {
                ScreenSwitchAnimations.setVisibilityAnimated(send, false, null);
            }
        }
    }

    /**
     * Инициализация экрана с шаблонами сообщений
     */
    private void setupTemplates() {
        ChatAnswerAdapter answerAdapter = new ChatAnswerAdapter();
        answerAdapter.setItems(standardMessages);
        answerAdapter.setOnItemClickListener(this::fillTemplate);

        LinearLayoutManager llm = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);

        if (!decorationAdded) {
            decorationAdded = true;
            templates.addItemDecoration(new MarginItemDecoration(getContext(),
                    R.dimen.medium_margin));
        }

        templates.setAlpha(0);
        templates.setLayoutManager(llm);
        templates.setAdapter(answerAdapter);
        answerAdapter.notifyDataSetChanged();
    }

    // обновляет adapter списка сообщений
    private void appendLocalMessage() {
        // используем список из адаптера
        List<ChatMessage> tempList = adapter.getVisibleItems(false);

        if (tempList == null) {
            // если списка нет, то создаем новый
            tempList = new ArrayList<>();
            tempList.add(draftMessage);

            // устанавливаем список сообщений в адаптер
            adapter.setMessages(tempList);

            // оповещаем адаптер, что был добавлен новый айтем
            adapter.notifyItemInserted(0);

            if (!tempList.isEmpty()) showMessages(tempList);
        } else {
            tempList.add(draftMessage);
            // устанавливаем список сообщений в адаптер
            adapter.setMessages(tempList);
            // оповещаем адаптер, что был добавлен новый айтем
            adapter.notifyItemInserted(adapter.getItemCount() - 1);
        }
    }

    /**
     * Возвращает экипаж, назначенный на текущий заказ.
     */
    private CrewInfo getAssignedCrew() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            return createdOrder.getAssignedCrew();
        }
        return null;
    }

    /**
     * Получает сообщение по его уникальному идентификатору.
     *
     * @param messageId уникальный идентификатор искомого сообщения
     * @return найденное сообщение или {@code null} если сообщение не найдено или список сообщений пуст
     */
    private ChatMessage findMessageById(long messageId) {
        List<ChatMessage> messages = adapter.getVisibleItems(false);
        if (messages == null || messages.isEmpty()) return null;

        for (ChatMessage m : messages) {
            if (m != null && m.getId() == messageId) return m;
        }

        return null;
    }

    private void setDriverImage(CrewInfo crewInfo) {
        if (CrewListManager.getInstance().isShowDriverNameEnabled()) {
            if (crewInfo.getDriverPhoto() != null && !crewInfo.getDriverPhoto().equals("No photo")) {
                // Декодируем изображение
                byte[] bytes = Base64.decode(crewInfo.getDriverPhoto(), Base64.DEFAULT);
                Bitmap driverImg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                if (driverImg != null) {
                    // вписываем в круг
                    driverImg = BitmapUtils.getCircleBitmap(driverImg);

                    topBar.setDriverDrawable(new BitmapDrawable(getResources(), driverImg));
                }
            } else {
                // нет фото – используем дефолт
                Drawable userImage = BitmapUtils.getTintedDrawable(getContext(),
                        R.drawable.ic_driver,
                        R.color.secondary_text_color);
                topBar.setDriverDrawable(userImage);
            }

            topBar.updateView();
        } else {
            // автоматическое назначение выключено
            topBar.setDriverDrawable(null);

            topBar.updateView();
        }
    }

    // Обновляет информацию верхней панели.
    public void refreshTopBar() {
        // получаем информацию о водителе один раз для отображения в топе
        if (crewInfo == null) crewInfo = getAssignedCrew();

        // вызываем метод для инициализации отображения данных водителя
        topBar.updateView();
    }

    private void loadMessages(boolean showProgress) {
        if (!hasOrderOrHistory()) return;

        if (showProgress) pb.setVisibility(VISIBLE);

        cancelMessageSubscription();
        messagesSubscription = OrderFacade.getInstance()
                .pollOrderStatus(getIdForRequest())
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(this::handleRequestError)
                .subscribe(this::onMessagesReceived, this::handleError);

        disposables.add(messagesSubscription);
    }

    private boolean handleRequestError(Throwable error) {
        return listener != null && listener.onRequestError(error);
    }

    private void subscribeNewMessages() {
        OrderFacade facade = OrderFacade.getInstance();

        cancelHistoryLoad();
        stateSubscription = facade.pollOrderRoute(getIdForRequest(), false, -1L)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(this::handleRequestError)
                .subscribe(id -> markAsReadLater(facade, id),
                        this::handleMessageError);

        disposables.add(stateSubscription);
    }

    private long getIdForRequest() {
        if (createdOrder != null) return createdOrder.getOrderId();
        return historyItem != null ? historyItem.getOrderId() : -1;
    }

    private void markAsReadLater(OrderFacade orderFacade, Long orderId) {
        orderFacade.setOrderReady(orderId == lastSeenId);
    }

    private void markAsRead(OrderFacade orderFacade, Long orderId) {
        orderFacade.setOrderReady(orderId == lastSeenId);
    }

    /**
     * Отправляет id последнего просмотренного сообщения.
     */
    private void unsubscribeLastSeen() {
        if (lastSeenId > 0 && workMode == WorkMode.STATE) {
            OrderFacade facade = OrderFacade.getInstance();

            Disposable task = facade.markMessageRead(lastSeenId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(id -> markAsRead(facade, id),
                            this::handleOrderError);

            disposables.add(task);
        }
    }

    /**
     * Отменяет подписку на id последнего сообщения.
     */
    private void cancelHistoryLoad() {
        if (stateSubscription != null && !stateSubscription.isDisposed()) {
            stateSubscription.dispose();
        }
    }

    /**
     * Отслеживает прокрутку истории и подгружает следующую порцию сообщений.
     */
    private void trackHistory(ChatMessage message) {
        if (message == null || message.getId() <= 0 || workMode != WorkMode.HISTORY) return;

        if (oldestHistoryId == 0) {
            historyLoadCount = 1;
            oldestHistoryId = message.getId();
        } else if (message.getId() < oldestHistoryId) {
            oldestHistoryId = message.getId();
            historyLoadCount++;

            int limit = OrderFacade.getInstance().getChatMessageLimit();

            if (historyLoadCount == limit) {
                historyLoadCount = 0;

                if (listener != null) listener.onRefreshState();

                loadHistory();
            }
        }
    }

    private void loadHistory() {
        if (!hasOrderOrHistory()) return;
        pb.setVisibility(VISIBLE);

        Disposable stateSubscription = OrderFacade.getInstance()
                .requestOrderListAsync(getIdForRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMessagesLoaded, this::handleError);
        disposables.add(stateSubscription);
    }

    private void handleError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).onMapReady();
            }
        } else {
            ErrorLogger.getInstance().logError(error);

            pb.setVisibility(GONE);

            if (workMode == WorkMode.STATE) {
                send.setEnabled(true);
                sbPb.setAlpha(0);
                send.setAlpha(1);
            }
        }
    }

    private void handleOrderError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).onMapReady();
            }
        }
        ErrorLogger.getInstance().logError(error);
    }

    private void handleMessageError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).onMapReady();
            }
        }
        ErrorLogger.getInstance().logError(error);
    }

    private void initState() {
        // Принудительно отображаем скрытое состояние
        displayState = AccelerationsView.DisplayState.HIDDEN;

        // обнуляем состояние панели
        currentPanelState = previousPanelState = PanelState.STATE_CLOSED;

        // последнее просмотренное сообщение
        lastSeenId = OrderFacade.getInstance().getUnreadCount();
        // последнее прочитанное сообщение
        lastReadMessageId = OrderFacade.getInstance().getOrderCounter();
    }

    private void showSendErrorDialog() {
        new ObsavanBaseDialog.DialogBuilder((BaseActivity2) getContext())
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.chat_msg_send_error_dialog_msg)
                .setButton0Res(R.string.chat_msg_send_error_repeat, this::retrySend)
                .setButton3Res(R.string.app_cancel, this::resetSendButton)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    public void retrySend() {
        sendDraftMessage();
    }

    public void resetSendButton() {
        send.setEnabled(true);
        sbPb.setAlpha(0f);
        send.setAlpha(1f);
    }

    /**
     * Отмечает последнее сообщение просмотренным после первой разметки списка.
     */
    private void setupLayoutListener() {
        if (listenerRegistered) return;
        listenerRegistered = true;

        rv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ChatMessage message = adapter.getLatestItem();
                if (message != null) {
                    rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    listenerRegistered = false;
                    if (lastSeenId < message.getId()) {
                        lastSeenId = message.getId();

                        OrderFacade orderFacade = OrderFacade.getInstance();
                        orderFacade.sendOrderTime(message.getId());
                        orderFacade.setOrderReady(false);
                    }
                }
            }
        });
    }

    private void setupMessagesList() {
        adapter = new ChatAdapter(getContext());
        adapter.setListener(this);

        llm = new CustomLinearLayoutManager(getContext());
        rv.setLayoutManager(llm);
        rv.addItemDecoration(new StickyHeaderDecoration(adapter));
        rv.setAdapter(adapter);

        // отступ между сообщениями
        final int height = (int) getResources().getDimension(R.dimen.small_margin);
        final ChatAdapter.ItemSpacing is = new ChatAdapter.ItemSpacing(height, 0);

        rv.addItemDecoration(is);
    }

    /**
     * Логирование: 'запрос местоположения из чата'
     */
    private void sendCoordinatesEvent() {
        Bundle bundle = new Bundle();

        AnalyticsManager.getInstance().logEventWithBundle("on_chat_coord", bundle);
    }

    /**
     * Возвращает предустановленный список шаблонов сообщений чата
     *
     * @return список сообщений
     */
    private List<String> getStandardMessagesList() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add(getResources().getString(R.string.chat_answer_hello));
            add(getResources().getString(R.string.chat_answer_where_you));
            add(getResources().getString(R.string.chat_answer_go));
        }});
    }

    /**
     * Обработчик нажатия на кнопку отправки
     */
    private void onSendClick(View view) {
        if (draftMessage != null) {
            sendDraftMessage();
        }
    }

    /**
     * Создает сообщение из текста поля ввода.
     *
     * @return созданное сообщение или {@code null}, если текст пустой
     */
    private ChatMessage buildDraft() {
        String text = input.getText() != null ? input.getText().toString().trim() : null;

        if (text != null && !text.isEmpty()) {
            draftMessage = new ChatMessage(input.getText().toString().trim());
            draftMessage.setStatus(ChatMessage.Status.SENDING);
            draftMessage.setId(NumberUtils2.randomNegativeLongInRange(
                    0, Integer.MAX_VALUE - 1));
            draftMessage.setSenderType(ChatMessage.SenderType.CLIENT);
            draftMessage.setReceiverType(ChatMessage.SenderType.DRIVER);
            ObsavanTimeZone tz = OrderFacade.getInstance().getDepartureTimezone2();
            if (tz != null) {
                draftMessage.setTime(DateTimeHelper.formatIsoDate(new Date(), tz));
            }

            return draftMessage;
        }

        return null;
    }

    private void updateDriverImage() {
        if (crewInfo != null) {
            String photo = crewInfo.getDriverPhoto();
            if (photo == null || photo.isEmpty()) {
                loadCrewPhoto();
            } else {
                setDriverImage(crewInfo);
            }
        } else {
            crewInfo = getAssignedCrew();

            if (CrewListManager.getInstance().isShowDriverNameEnabled()) {
                // нет фото – используем дефолт
                Drawable userImage = BitmapUtils.getTintedDrawable(getContext(),
                        R.drawable.ic_driver, R.color.secondary_text_color);
                topBar.setDriverDrawable(userImage);
                topBar.updateView();
            } else {
                // автоматическое назначение выключено
                topBar.setDriverDrawable(null);
                topBar.updateView();
            }
        }
    }

    // Восстанавливает текст черновика в поле ввода
    private void restoreDraftText() {
        if (draftMessage != null) {
            input.setText(draftMessage.getText());
        } else {
            input.setText(null);
        }
    }

    private void updateLastRead(long messageId) {
        List<ChatMessage> messages = adapter.getVisibleItems(true);
        if (messages == null || messages.isEmpty()) return;

        for (final ChatMessage m : messages) {
            if (m != null && m.getId() == messageId) {
                if (m.getId() > lastReadMessageId && autoScroll) {
                    // сохраняем id сообщения
                    lastReadMessageId = m.getId();

                    OrderFacade.getInstance().sendRecordMessage(lastReadMessageId);
                }
                break;
            }
        }
    }

    private void updateLastSeen() {
        List<ChatMessage> messages = adapter.getVisibleItems(true);
        if (messages == null || messages.isEmpty()) return;

        ChatMessage m = adapter.getLatestItem();
        if (m != null && m.getId() > lastSeenId) {
            lastSeenId = m.getId();

            OrderFacade orderFacade = OrderFacade.getInstance();
            orderFacade.sendOrderTime(lastSeenId);
            orderFacade.setOrderReady(false);
        }
    }

    private void showUnreadCount(int unreadCount) {
        messagesButton.setVisibility(VISIBLE);
        messagesCount.setText(String.valueOf(unreadCount));
    }

    private void enableSendButton() {
        if (send != null) {
            send.setEnabled(true);
            send.setAlpha(1f);
            send.setVisibility(VISIBLE);
        }
    }

    private void refreshUnreadBadge() {
        if (workMode != WorkMode.STATE) {
            messagesButton.setVisibility(GONE);
            messagesCount.setText(null);
            return;
        }

        int unreadCount = getUnreadCount();
        if (unreadCount > 0 && canScrollMessages()) {
            messagesButton.postDelayed(() -> showUnreadCount(unreadCount), 100);
        } else {
            messagesButton.setVisibility(GONE);
            messagesCount.setText(null);
        }
    }

    private void showMessages(List<ChatMessage> messages) {
        pb.setVisibility(GONE);

        if (messages != null && !messages.isEmpty()) {
            if (workMode == WorkMode.HISTORY) {
                updateMessages(messages);
            } else {
                adapter.setMessages(messages);
                adapter.notifyDataSetChanged();
                setupLayoutListener();
            }

            hideNoMessages();

            // показываем список сообщений
            rv.setVisibility(VISIBLE);

            // быстрые ответы прячем
            templates.setAlpha(0f);
            shortcutsDelimiter.setAlpha(0f);

            templates.setVisibility(GONE);
            shortcutsDelimiter.setVisibility(GONE);

            if (needsScrollToUnread) {
                needsScrollToUnread = false;

                if (workMode == WorkMode.STATE) {
                    // Ищем первое непрочитанное сообщение
                    int unreadPos = getFirstUnreadMessagePos();
                    llm.scrollToPositionWithOffset(unreadPos, 0);
                } else {
                    // В истории - к последнему
                    llm.scrollToPositionWithOffset(messages.size() - 1, 0);
                }
            }

            // Обновляем индикатор непрочитанных сообщений
            refreshUnreadBadge();
        } else {
            // Если нет сообщений, показываем сообщение об их отсутствии
            showNoMessages();

            // Если клавиатура убрана, показываем список быстрых ответов
            if (previousPanelState == PanelState.STATE_CLOSED) {
                templates.setAlpha(1f);

                if (workMode == WorkMode.STATE) {
                    templates.setVisibility(VISIBLE);
                    shortcutsDelimiter.setVisibility(VISIBLE);
                    shortcutsDelimiter.setAlpha(1f);
                } else {
                    templates.setVisibility(GONE);
                    shortcutsDelimiter.setVisibility(GONE);
                    shortcutsDelimiter.setAlpha(0f);
                }
            }
        }
    }

    //  проверка что последнее (или предпоследнее) сообщение списка совпадает с последним в адаптере
    private boolean isLastMessageVisible(boolean isLastMessage2) {
        try {
            List<ChatMessage> messages = adapter.getVisibleItems(true);
            if (messages == null || messages.isEmpty()) return false;

            ChatMessage lastMsg2 = isLastMessage2 ? messages.get(messages.size() - 2)
                    : messages.get(messages.size() - 1);
            ChatMessage lastMsg = adapter.getLatestItem();

            return lastMsg2 != null
                    && lastMsg != null
                    && lastMsg2.getId() == lastMsg.getId();
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return false;
        }
    }

    private void sendDraftMessage() {
        if (draftMessage == null) return;

        autoScroll = false;

        // скрываем кнопку отправки, показываем анимацию ожидания
        send.setAlpha(0f);
        send.setEnabled(false);
        sbPb.setAlpha(1f);

        // отменяем подписку на список сообщений
        cancelMessageSubscription();

        if (!internetAvailable) {
            // Интернет отсутствует — сразу показываем ошибку
            showSendErrorDialog();
            loadMessages(false);
            return;
        }

        Disposable task = Completable
                .timer(500L, TimeUnit.MILLISECONDS)
                .andThen(OrderFacade.getInstance().sendMessageAsync(draftMessage))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSendSuccess,
                        this::handleSendError);

        disposables.add(task);
    }

    private void onSendSuccess(boolean sent) {
        appendLocalMessage();
        loadMessages(isEmptyState());
        input.setText(null);
        send.setEnabled(true);
        draftMessage = null;
        sbPb.setAlpha(0f);
        send.setAlpha(1f);
        postDelayed(this::enableSendButton, 200L);

        List<ChatMessage> messages = adapter.getVisibleItems(true);
        if (messages != null && !messages.isEmpty() && isLastMessageVisible(true)) {
            scrollToPosition(messages.size() - 1);
        }

        OrderFacade.getInstance().setPendingChatMessage(null);
    }

    private void handleSendError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).onMapReady();
            }
        } else {
            showSendErrorDialog();
            handleError(error);
            loadMessages(false);
        }
    }

    private void fillTemplate(int position2) {
        List<ChatMessage> messages = adapter.getVisibleItems(true);
        if (messages == null || messages.isEmpty()) {
            if (position2 >= 0 && position2 < standardMessages.size()) {
                input.setText(standardMessages.get(position2));
            }
        }
    }

    // [1] Получить позицию первого непрочитанного сообщения
    private int getFirstUnreadMessagePos() {
        List<ChatMessage> messages = adapter.getVisibleItems(true);
        if (messages == null || messages.isEmpty()) return 0;

        int i = 0;

        do {
            // Берем итерируемый элемент
            if (i >= 0 && i < messages.size()) {
                ChatMessage msg = messages.get(i);

                // Сравниваем с id последнего просмотренного сообщения
                if (msg != null && msg.getId() == lastSeenId) {
                    // Выходим и возвращаем позицию
                    return i;
                }
            }

            i++;
        } while (i < messages.size());

        return 0;
    }

    /**
     * Показывает сообщение об отсутствии истории чата
     */
    private void showNoMessages() {
        nomsg.setText(R.string.chat_no_msg);

        nomsg.setVisibility(VISIBLE);
        bg.setVisibility(VISIBLE);
    }

    /**
     * Скрывает сообщение об отсутствии истории чата
     */
    private void hideNoMessages() {
        nomsg.setText(null);
        nomsg.setVisibility(GONE);
        bg.setVisibility(GONE);
    }

    /**
     * Обновить данные чата истории, оповещая адаптер только о новых и измененных сообщениях
     *
     * @param messages список новых сообщений из заказа
     */
    private void updateMessages(List<ChatMessage> messages) {
        List<ChatMessage> oldMessages = adapter.getVisibleItems(true);
        if (oldMessages == null || oldMessages.isEmpty()) {
            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
            return;
        }

        adapter.setMessages(messages);
        List<ChatMessage> newMessages = adapter.getVisibleItems(true);
        if (newMessages == null || newMessages.isEmpty()) {
            adapter.notifyDataSetChanged();
            return;
        }

        int size = newMessages.size();
        List<Integer> inserted = new ArrayList<>();
        List<Integer> changed = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (i < newMessages.size()) {
                ChatMessage message = newMessages.get(i);
                if (message != null) {
                    if (!oldMessages.contains(message)) {
                        inserted.add(i);
                    } else {
                        ChatMessage existing = null;
                        for (ChatMessage m : oldMessages) {
                            if (m != null && m.getId() == message.getId()) {
                                existing = m;
                                break;
                            }
                        }
                        if (existing != null && existing.getStatus() != message.getStatus()) {
                            changed.add(i);
                        }
                    }
                }
            }
        }

        if (!inserted.isEmpty()) {
            for (Integer position : inserted) {
                adapter.notifyItemInserted(position);
            }
        }
        if (!changed.isEmpty()) {
            for (Integer position : changed) {
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Откладывает вызов onIdleTimeout на одну секунду
     */
    private void scheduleIdleCheck() {
        cancelIdleHandler();
        handler = new Handler();
        idleRunnable = this::onIdleTimeout;
        handler.postDelayed(idleRunnable, 1000);
    }

    /**
     * Обновляет состояние панели сообщений
     */
    private void updatePanelStateByHeight() {
        // разница между высотой экрана и высотой вью
        int differenceHeight = screenHeight - getHeight();

        // устанавливаем состояние клавиатуры
        if (differenceHeight > keyboardThreshold) {
            currentPanelState = PanelState.STATE_OPENED;
        } else {
            currentPanelState = PanelState.STATE_CLOSED;
        }

        // сравниваем текущее состояние клавиатуры с предыдущим и вызываем обратный вызов
        if (previousPanelState != currentPanelState) {
            if (displayState == AccelerationsView.DisplayState.VISIBLE) {
                panelStateListener.onPanelStateChanged(currentPanelState);
            }
        }

        // запоминаем текущее состояние клавиатуры
        previousPanelState = currentPanelState;
    }

    private void updatePanelStateByInset() {
        if (Build.VERSION.SDK_INT < 36) return;

        if (displayState != AccelerationsView.DisplayState.VISIBLE) return;

        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);

        // высота корневого вью
        int screenHeight = root.getRootView().getHeight();

        // Вычисляем высоту клавиатуры
        int keypadHeight = screenHeight - r.bottom;

        // Вычитаем высоту панели навигации
        int navBarHeight = ScreenUtils.getNavigationBarHeight(getContext());
        keypadHeight = keypadHeight - navBarHeight;

        // Пропускаем изменения высоты меньше порога
        if (Math.abs(keypadHeight - lastKeyboardHeight) < keyboardThreshold) return;

        // Определяем состояние
        if (keypadHeight >= keyboardThreshold) {
            currentPanelState = PanelState.STATE_OPENED;
        } else {
            currentPanelState = PanelState.STATE_CLOSED;
        }

        // Вызываем колбэк, только если состояние реально изменилось
        if (previousPanelState != currentPanelState && displayState == AccelerationsView.DisplayState.VISIBLE) {
            panelStateListener.onPanelStateChanged(currentPanelState);
        }
        previousPanelState = currentPanelState;
        lastKeyboardHeight = keypadHeight;

        // Обновляем паддинг
        root.setPaddingRelative(
                root.getPaddingStart(),
                root.getPaddingTop(),
                root.getPaddingEnd(),
                keypadHeight
        );
    }

    private void onIdleTimeout() {
        if (listener != null) listener.onRefreshRequested();
    }

    /**
     * Обработчик изменения состояния клавиатуры, вызывается в {@link #updatePanelStateByHeight()}.
     *
     * @param state состояние клавиатуры (открыта или закрыта)
     */
    private void handlePanelState(PanelState state) {
        List<ChatMessage> messages = adapter.getVisibleItems(true);

        if (state == PanelState.STATE_OPENED) {
            // скрываем плашку с сообщениями быстрого ответа
            templates.setAlpha(0f);
            shortcutsDelimiter.setAlpha(0f);

            templates.setVisibility(GONE);
            shortcutsDelimiter.setVisibility(GONE);

            if (messages != null
                    && !messages.isEmpty()
                    && isLastMessageVisible(false)) {
                scrollToPosition(messages.size() - 1);
            }
        } else if (state == PanelState.STATE_CLOSED) {
            if (messages == null || messages.isEmpty()) {
                templates.setAlpha(1f);
                shortcutsDelimiter.setAlpha(1f);

                templates.setVisibility(VISIBLE);
                shortcutsDelimiter.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Отступ справа между шаблонами сообщений.
     */
    public static class MarginItemDecoration extends RecyclerView.ItemDecoration {

        public final int margin;

        public MarginItemDecoration(Context context, int marginId) {
            super();
            margin = (int) context.getResources().getDimension(marginId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, 0, margin, 0);
        }
    }

    /**
     * События чата для родительского контроллера
     */
    public interface Listener {

        void onCloseRequested();

        void onRefreshRequested();

        void onRefreshState();

        void onNavigate(MapDisplayMode mode);

        boolean onRequestError(Throwable error);

        void onViewAttached();

        void onViewDetached();

        void onMessagesUpdated();
    }
}
