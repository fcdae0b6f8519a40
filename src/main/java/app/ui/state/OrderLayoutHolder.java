package app.ui.state;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.view.view.select_crew.OrderContentView;
import com.zenrenix.obsavan.view.view.select_crew.OrderStatusView;

/**
 * Хранит ссылки на контейнеры и элементы разметки заказа и флаги их состояния.
 */
public abstract class OrderLayoutHolder {

    /**
     * The class is abstract, so these fields are reached only through subclasses. References start
     * null and flags false.
     */
    public ViewGroup rootContainer;
    public ViewGroup leftContainer;
    public ViewGroup rightContainer;
    public View titleView;
    public View subtitleView;
    public OrderContentView orderContent;
    public OrderStatusView orderStatusView;
    public boolean expanded;
    public boolean visibleFlag;
}
