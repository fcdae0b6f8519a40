package app.routes;

import com.zenrenix.obsavan.provider.routes_provider.internal.RoutesCache;
import com.zenrenix.obsavan.provider.routes_provider.internal.RoutesManager;
import com.zenrenix.obsavan.provider.routes_provider.models.DayType;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.DayTypeWrapper;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.RouteWrapper;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.StopsWrapper;
import com.zenrenix.obsavan.utils.ArrayUtils;

import io.reactivex.rxjava3.core.Single;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * RoutesState — хранилище данных по маршрутам.
 *
 * Задачи класса:
 * 1) Хранить список маршрутов (trips), остановок (stops) и типов дней (dayTypes);
 * 2) Хранить pendingStops и startStop/endStop для построения маршрута;
 * 3) Загружать данные через RoutesManager и сохранять их в RoutesCache;
 * 4) Восстанавливать данные из RoutesCache (restore) и сбрасывать состояние (reset).
 */
public class RoutesState {

    // Единственный экземпляр, создаётся в getInstance() (двойная проверка с блокировкой).
    public static volatile RoutesState instance;

    // Флаг включения функциональности маршрутов.
    public boolean enabled;

    // Версия набора данных; записывается в обёртки, сохраняемые в кэш.
    public int version;

    // Флаг загрузки.
    public boolean loading;

    // Выбранный маршрут.
    public Route selectedRoute;

    // Выбранная остановка — не путать с начальной/конечной остановкой.
    public Stop selectedStop;

    // Список остановок, нужный для построения маршрута.
    public List<RouteTransportSuggest> pendingStops;

    // Начальная остановка пользовательского маршрута (точка начала).
    public Stop startStop;

    // Конечная остановка пользовательского маршрута (точка конца).
    public Stop endStop;

    // Список остановок.
    public List<Stop> stops;

    // Список типов дней.
    public List<DayType> dayTypes;

    // Список маршрутов, отсортированный по индексу.
    public List<Route> trips;

    // Менеджер загрузки данных маршрутов.
    public final RoutesManager manager = new RoutesManager();

    // Получить единственный экземпляр состояния (ленивая двойная проверка).
    public static RoutesState getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (RoutesState.class) {
                if (instance == null) instance = new RoutesState();
            }
        }
        return instance;
    }

    /**
     * Инициируем загрузку остановок: вызываем менеджер, по получению — сохраняем в кэш и в поле stops.
     * Возвращаем Single для дополнительной обработки у вызвавшего кода.
     */
    public Single observeStops() {
        // The result is cast to List<Stop>; anything that is not a List fails with
        // ClassCastException inside the handler before storeStops runs.
        return Single.fromCallable(manager::loadStops).map(loaded -> storeStops(loaded));
    }

    /**
     * Сохраняем полученные остановки в кэш и в поле stops.
     * Возвращаем сохранённый список для возможной дальнейшей трансформации.
     */
    public final List<Stop> storeStops(List<Stop> stops) {
        // The wrapper is stamped with the current version field, so observeVersion should finish
        // first; otherwise the cache gets the previous value, which is 0 after reset().
        StopsWrapper wrap = new StopsWrapper(stops);
        wrap.setVersion(version);
        // The field holds the caller's list itself, so later changes to that list show here.
        this.stops = stops;
        RoutesCache.saveStops(wrap);
        return stops;
    }

    /**
     * Инициируем загрузку маршрутов (trips), сохраняем результат в кэш и в поле trips,
     * отсортировав маршруты по индексу.
     */
    public Single observeTrips() {
        return Single.fromCallable(manager::loadRoute).map(loaded -> storeTrips(loaded));
    }

    /**
     * Сохраняем полученный RouteWrapper в кэш и в поле trips (с сортировкой).
     */
    public final List<Route> storeTrips(RouteWrapper routeWrapper) {
        // Version is stamped before saving, so the cached wrapper carries the version known at
        // this moment.
        routeWrapper.setVersion(version);
        trips = routeWrapper.getTrips();
        // Sorting is in place: getTrips() must return a non-null, modifiable list with no null
        // elements, or this throws.
        Collections.sort(trips, routeComparator());
        RoutesCache.saveRoute(routeWrapper);
        return trips;
    }

    /**
     * Запрашиваем версию набора данных; сохраняем её в поле version.
     */
    public Single observeVersion() {
        // The Integer is unboxed in setVersion; a null result throws NullPointerException.
        return Single.fromCallable(manager::loadRoutesVersion).map(loaded -> setVersion(loaded));
    }

    /**
     * Устанавливаем внутреннюю версию и возвращаем её (используем для цепочечной логики).
     */
    public final Integer setVersion(Integer ver) {
        // Unboxing assignment; a null argument throws NullPointerException.
        version = ver;
        return version;
    }

    /**
     * Загружаем типы дней, сохраняем в кэш и в поле dayTypes.
     */
    public Single observeDayTypes() {
        return Single.fromCallable(manager::loadDayTypes).map(loaded -> storeDayTypes(loaded));
    }

    /**
     * Оборачиваем список dayTypes в DayTypeWrapper, устанавливаем версию и сохраняем в кэш/поле.
     */
    public final List<DayType> storeDayTypes(List<DayType> dayTypes) {
        DayTypeWrapper wrap = new DayTypeWrapper(dayTypes);
        // As in storeStops, the version comes from the field, so load the version before day
        // types.
        wrap.setVersion(version);
        this.dayTypes = dayTypes;
        RoutesCache.saveDayTypes(wrap);
        return dayTypes;
    }

    /**
     * Восстановить состояние из кэша:
     * - dayTypes,
     * - stops,
     * - trips (с сортировкой).
     */
    public void restore() {
        // Each part is restored on its own; a missing wrapper leaves that field unchanged, not
        // cleared. The version field is not restored here.
        DayTypeWrapper dayTypesWrapper = RoutesCache.getDayTypes();
        if (dayTypesWrapper != null) {
            dayTypes = dayTypesWrapper.getDayTypes();
        }
        StopsWrapper stopsWrapper = RoutesCache.getStops();
        if (stopsWrapper != null) {
            stops = stopsWrapper.getStops();
        }
        RouteWrapper routeWrapper = RoutesCache.getRoute();
        if (routeWrapper != null) {
            trips = routeWrapper.getTrips();
            // Sorted again after reading, so lookups by position do not depend on the order stored
            // in the cache.
            Collections.sort(trips, routeComparator());
        }
    }

    /**
     * Выбираем первый маршрут из trips, если он есть.
     */
    public void selectFirstRoute() {
        // Only the first element is checked; if it is null, the current selection stays as it was.
        if (trips != null && !trips.isEmpty()) {
            Route firstTrip = trips.get(0);
            if (firstTrip != null) {
                setSelectedRoute(firstTrip);
            }
        }
    }

    // Сеттер для флага загрузки.
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    // Сеттер для выбранного маршрута.
    public void setSelectedRoute(Route selectedRoute) {
        this.selectedRoute = selectedRoute;
    }

    // Сеттер для выбранной остановки.
    public void setSelectedStop(Stop selectedStop) {
        this.selectedStop = selectedStop;
    }

    // Установка списка остановок для построения маршрута.
    public void setPendingStops(List<RouteTransportSuggest> pendingStops) {
        this.pendingStops = pendingStops;
    }

    // Устанавливаем начальную остановку маршрута.
    public void setStartStop(Stop startStop) {
        this.startStop = startStop;
    }

    // Устанавливаем конечную остановку маршрута.
    public void setEndStop(Stop endStop) {
        this.endStop = endStop;
    }

    // Включить/выключить функционал маршрутов.
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Очистить точки маршрута (start/end/pending).
    public void clearStops() {
        // Only the route-building points are cleared; selectedRoute and selectedStop stay.
        pendingStops = null;
        startStop = null;
        endStop = null;
    }

    /**
     * Полный сброс состояния:
     * - Выключаем функционал;
     * - Очищаем данные и ссылки (флаг loading не меняется).
     */
    public void reset() {
        // loading is not touched, and version becomes 0, so store calls made before a new version
        // loads stamp 0.
        setEnabled(false);
        setVersion(0);
        dayTypes = null;
        stops = null;
        trips = null;
        setSelectedRoute(null);
        setSelectedStop(null);
        setPendingStops(null);
        setStartStop(null);
        setEndStop(null);
    }

    // Передаёт строку в RoutesCache.clear().
    public void log(String message) {
        // Only forwards the string; no field of this object changes.
        RoutesCache.clear(message);
    }

    /**
     * Найти DayType по идентификатору; возвращает null если не найден.
     */
    public DayType findDayType(int typeId) {
        if (dayTypes == null || dayTypes.isEmpty()) return null;

        // Linear scan; with duplicate ids the first match wins. A null element throws
        // NullPointerException.
        DayType out = null;
        for (DayType day : dayTypes) {
            if (day.getTypeId() == typeId) {
                out = day;
                break;
            }
        }
        return out;
    }

    /**
     * Поиск stop по id; возвращает null если не найден.
     */
    public Stop findStop(long id) {
        if (stops == null || stops.isEmpty()) return null;

        // Linear scan, first match wins; null elements are not skipped here, unlike in findRoute.
        Stop out = null;
        for (Stop stop : stops) {
            if (stop.getId() == id) {
                out = stop;
                break;
            }
        }
        return out;
    }

    /**
     * Найти маршрут в trips по id; возвращает null если не найден.
     */
    public Route findRoute(long id) {
        if (trips == null || trips.isEmpty()) return null;

        Route out = null;
        // Null entries in trips are skipped.
        for (Route route : trips) {
            if (route != null && route.getId() == id) {
                out = route;
                break;
            }
        }
        return out;
    }

    /**
     * Готово к построению маршрута — true, когда pendingStops не пуст,
     * а начальная и конечная остановки заданы и имеют координаты.
     */
    public boolean isReadyForRoute() {
        // The null checks come before withCoordinates() so that a missing stop returns false
        // instead of throwing.
        return !ArrayUtils.isNullOrEmpty(pendingStops)
                && startStop != null && startStop.withCoordinates()
                && endStop != null && endStop.withCoordinates();
    }

    // Геттер списка остановок.
    public List<Stop> getStops() {
        return stops;
    }

    // Геттер списка pending stops.
    public List<RouteTransportSuggest> getPendingStops() {
        return pendingStops;
    }

    // Геттер полного списка маршрутов.
    public List<Route> getTrips() {
        return trips;
    }

    // Геттер выбранного маршрута.
    public Route getSelectedRoute() {
        return selectedRoute;
    }

    // Геттер выбранной остановки.
    public Stop getSelectedStop() {
        return selectedStop;
    }

    // Геттер начальной точки.
    public Stop getStartStop() {
        return startStop;
    }

    // Флаг загрузки.
    public boolean isLoading() {
        return loading;
    }

    // Флаг включения маршрутов.
    public boolean isEnabled() {
        return enabled;
    }

    // Геттер конечной точки.
    public Stop getEndStop() {
        return endStop;
    }

    /**
     * Возвращает минимальную из версий кэша маршрутов, dayTypes и stops.
     */
    public int minimumCount() {
        // Lowest of the three cached versions, e.g. 5, 3 and 4 give 3: the oldest part decides.
        int routesVersion = RoutesCache.getRoutesVersion();
        int dayTypesVersion = RoutesCache.getDayTypesVersion();
        int stopsVersion = RoutesCache.getStopsVersion();
        return Math.min(Math.min(routesVersion, dayTypesVersion), stopsVersion);
    }

    // Компаратор для сортировки маршрутов по полю index (по возрастанию).
    public final Comparator<Route> routeComparator() {
        // Integer.compare avoids the overflow that subtraction gives with extreme indexes.
        // Collections.sort is stable, so equal indexes keep their order.
        return (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex());
    }
}
