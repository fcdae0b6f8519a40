package app.currentorders;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.base2.Callback;

import app.orders.SpecialOrdersAdapter;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.ui.current_orders.views.DateControlsView;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.List;

import com.zenrenix.obsavan.provider.order_provider.models.order_models.Order;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Display contract for the current orders screen. Orders, simple bundles and bundles each have
 * their own adapter setup and content getter. Tabs and chips are addressed by index. All lists are
 * raw List types, so element types are not checked at this boundary. Callbacks are Kotlin function
 * types, so Java callers pass Function0 or Function1 instances.
 */
public interface CurrentOrdersView {


    /**
     * Отображает всплывающее сообщение (Toast)
     * @param message сообщение
     */
    void showToast(String message);

    /**
     * Отображает диалоговое окно
     * @param message сообщение
     * @param action действие при нажатии на кнопку
     */
    void showDialog(String message, @NonNull Function0<Unit> action);

    /**
     * Настраивает верхнюю панель
     * @param topBarView верхняя панель
     * @param backButtonPressHandler обработчик нажатия кнопки "назад"
     * @param title заголовок
     */
    void setupTopBar(TopBarView topBarView, Callback backButtonPressHandler, String title);

    /**
     * Возвращает набор вкладок верхней панели
     * @return коллекция вкладок
     */
    List getAllTabs();

    void resetAllUnselectedTabs();

    /**
     * Устанавливает видимым/невидимым списки заказов и бандлов
     * @param ordersListVisible флаг видимости списка заказов
     * @param bundlesListVisible флаг видимости списка бандлов
     */
    void setListsVisible(boolean ordersListVisible, boolean bundlesListVisible);

    /**
     * Устанавливает активность вкладки
     * @param enabled флаг активности вкладки
     * @param tab вкладка
     * @param ordersCount количество текущих заказов
     * @param bundlesCount количество текущих бандлов
     */
    void setTabEnabled(boolean enabled, TabLayout.OnTabSelectedListener tab, int ordersCount, int bundlesCount);

    /**
     * Отображает пустое состояние
     */
    void showEmptyState();

    /**
     * Выделяет вкладку по индексу
     * @param index номер вкладки
     */
    void selectChip(int index);

    /**
     * Возвращает номер выбранной вкладки
     * @return номер вкладки
     */
    int getSelectedChip();

    /**
     * Устанавливает активность нижних кнопок
     * @param bool флаг активности кнопок
     */
    void setActionButtonState(boolean bool);

    /**
     * Настраивает адаптер для списка заказов
     * @param orderActionListener обработчик нажатий на элементы списка
     */
    void setupOrdersAdapter(Function1<Integer, Unit> orderActionListener);

    /**
     * Настраивает адаптер для списка простых бандлов
     * @param orderActionListener обработчик нажатий на элементы списка
     */
    void setupSimpleBundlesAdapter(Function1<Integer, Unit> orderActionListener);

    /**
     * Настраивает адаптер для списка бандлов
     * @param orderActionListener обработчик нажатий на элементы списка
     */
    void setupBundlesAdapter(Function1<Integer, Unit> orderActionListener);

    /**
     * Возвращает список текущих заказов
     * @return список текущих заказов
     */
    List getCurrentOrders();

    /**
     * Возвращает список текущих бандлов
     * @return список текущих бандлов
     */
    List getCurrentBundles();

    /**
     * Возвращает список текущих простых бандлов
     * @return список текущих простых бандлов
     */
    List getCurrentSimpleBundles();

    /**
     * Отображает диалоговое окно выбора даты
     * @param preOrderDate дата предзаказа
     * @param dateChangingListener обработчик события изменения даты
     */
    void showDatePicker(String preOrderDate, DateControlsView.DateChangeListener dateChangingListener);

    /**
     * Настраивает действие при свайп-вниз
     * @param enableSwipeDown разрешения свайп-вниз
     * @param orderActionListener обработчик события
     */
    void setRefreshEnabled(boolean enableSwipeDown, Function1<Integer, Unit> orderActionListener);

    /**
     * Отображает диалоговое окно с запросом подтверждения действия
     * @param message сообщение
     * @param action действие при нажатии
     */
    void showConfirmation(String message, @Nullable String button, Function0<Unit> action);

    /**
     * Устанавливает видимым состояние загрузки
     */
    void showLoading();

    /**
     * Устанавливает видимым основное состояние
     */
    void showContent();

    /**
     * Устанавливает список заказов в адаптер
     * @param content список заказов
     */
    void setOrdersAdapterContent(List<Order> content);

    /**
     * Устанавливает список бандлов в адаптер
     * @param content список бандлов
     */
    void setBundlesAdapterContent(List<OrderBundle> content);

    /**
     * Очищает адаптеры списков заказов и бандлов
     */
    void clearOrders();

    /**
     * Устанавливает количество заказов в списке
     * @param count количество
     */
    void setOrdersCount(int count);

    /**
     * Устанавливает количество бандлов в списке
     * @param count количество
     */
    void setBundlesCount(int count);

    /**
     * Builds the bundle tabs from currentBundles. Actions inside the tabs are sent to
     * orderActionListener, and the third argument is passed through with them.
     */
    void setupBundlesTabs(List<JaldaToOrder2> currentBundles,
                          SpecialOrdersAdapter.OrderActionListener orderActionListener, CompositeDisposable disposable);
}
