package app.mainmenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectCrewTypeView;

import app.animation.BaseAnimationHelper;
import app.map.descriptor.OrderScreen;

/**
 * Holds the main menu containers, resolved once from the given layout, and its open, close and
 * drag animations.
 */
public class MainMenuAnimator extends BaseAnimationHelper {
    /**
     * The constructor does not set these: header and footer stay null and dragOffset stays 0 until
     * assigned.
     */
    public View headerView;
    public View footerView;
    public int dragOffset;
    public OrderScreen selectionState = OrderScreen.NOTHING_SELECTED;
    public final View draggableContainer;
    public final ViewGroup topViewContainer;
    public final ViewGroup mainViewContainer;
    public final ViewGroup draraRexViewContainer;
    public final ViewGroup bottomViewContainer;
    public final MainMenuTabsAndButtonView tabsAndButtonView;
    public final MainMenuTabsView tabsView;
    public final MenuSelectCrewTypeView selectCrewTypeView;
    public final OpenAnimation openAnimation;
    public final CloseAnimation closeAnimation;
    public final DragAnimation dragAnimation;

    public MainMenuAnimator(ViewGroup group, MainMenuTabsAndButtonView tabsAndButtonView, MainMenuTabsView tabsView,
                            MenuSelectCrewTypeView selectCrewTypeView, Context context) {
        super(context);
        draggableContainer = group.findViewById(R.id.draggable_container);
        // Each cast throws ClassCastException if the id names a plain View; an id absent from the
        // layout gives null instead.
        topViewContainer = (ViewGroup) group.findViewById(R.id.top_view_container);
        mainViewContainer = (ViewGroup) group.findViewById(R.id.main_view_container);
        draraRexViewContainer = (ViewGroup) group.findViewById(R.id.crew_types_view_container);
        bottomViewContainer = (ViewGroup) group.findViewById(R.id.bottom_view_container);
        this.tabsAndButtonView = tabsAndButtonView;
        this.tabsView = tabsView;
        this.selectCrewTypeView = selectCrewTypeView;
        // Built once; the fields are final, so every later use goes through these same instances.
        openAnimation = new OpenAnimation(null);
        closeAnimation = new CloseAnimation(null);
        dragAnimation = new DragAnimation(null);
    }
}
