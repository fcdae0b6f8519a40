/*
 * Pages through the crew types from DraraRexManager and commits a special transport type as the
 * selection. The methods share currentPage and crewType with the CrewGroupPagerView base.
 * showAlert records the pager position and reloads the list into the adapter. resetSelection then
 * resolves the type on that page, stores it with multi-stop enabled and clears both fields.
 */
package menu;

import android.content.Context;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;

import app.ui.base.CrewGroupPagerView;

import app.map.descriptor.OrderState;

import jaldato.JaldaToRepository;

import java.util.List;

import app.drararex.DraraRexManager;

public class JaldaToPanel extends CrewGroupPagerView {


    public JaldaToPanel(Context context) {
        super(context);
        initPager();
    }

    /**
     * Picks the type at currentPage only if it is special transport. With three types and
     * currentPage 1, a matching type is kept; with currentPage 3, or a non-matching type, crewType
     * becomes null.
     */
    public final void updateSelectedType() {
        List<CrewType> draraRex = DraraRexManager.getInstance().getCrewTypeList(false);
        if (draraRex != null && currentPage < draraRex.size()) {
            CrewType type = draraRex.get(currentPage);
            if (type != null && type.isJaldaTo()) {
                crewType = type;
                return;
            }
        }
        crewType = null;
    }

    @Override
    public void showAlert() {
        currentPage = pager.getCurrentItem();
        crewType = null;
        reloadDraraRex();
    }

    /**
     * Setting currentPage to -1 at the end makes a second call skip the lookup and store nothing.
     */
    public void resetSelection() {
        if (currentPage >= 0) {
            updateSelectedType();
            // Store the special transport type shown on the current page
            if (crewType != null) {
                DraraRexManager.getInstance().setSelectedCrewType(crewType);
                JaldaToRepository.getInstance().setMultiStop(true);
            }
        }
        crewType = null;
        currentPage = -1;
    }

    /**
     * Returns false without notifying anyone until a listener exists and the view is attached and
     * laid out.
     */
    public boolean trySelectJaldaTo() {
        if (listener == null || !isAttachedAndLaidOut()) {
            return false;
        }

        listener.onCrewGroupSelected(OrderState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        return true;
    }

    /**
     * A null list leaves the adapter untouched; the indicator is wired only for a non-empty list,
     * while the adapter and tabs refresh for any non-null list.
     */
    private void reloadDraraRex() {
        List<CrewType> draraRex = DraraRexManager.getInstance().getCrewTypeList(false);
        if (draraRex == null) {
            return;
        }

        pagerAdapter.setDraraRex(draraRex);
        if (indicator != null && draraRex.size() > 0) {
            indicator.setupWithViewPager(pager, true);
        }

        pagerAdapter.notifyDataSetChanged();
        updateTabLayout();
    }

}
