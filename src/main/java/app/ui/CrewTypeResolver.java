/*
 * Picks the crew type the UI treats as current by checking feature states in a fixed priority.
 * Route mode comes first: a selected route is turned into a synthetic bus crew type by
 * createFakeCrewType. Next, with both multi-stop and the new flow enabled, the current DraraRex
 * crew type is kept if it is JaldaTo, otherwise the first listed one, otherwise the current
 * client's JaldaTo crew type. Multi-stop alone goes straight to the client's JaldaTo crew type,
 * and every remaining case returns DraraRexManager's current crew type.
 */
package app.ui;

import app.drararex.DraraRexManager;
import app.routes.RoutesState;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.utils.ArrayUtils;
import jaldato.JaldaToRepository;
import adapters.BaseAdapter;

import java.util.List;

public abstract class CrewTypeResolver extends BaseAdapter {

    public CrewType getCurrentCrewType() {
        if (RoutesState.getInstance().isEnabled()) {
            Route route = RoutesState.getInstance().getSelectedRoute();
            // With route mode on but no route selected, control skips the multi-stop branches,
            // because they are else-if branches, and reaches the final return.
            if (route != null) {
                return createFakeCrewType(route);
            }
        } else if (JaldaToRepository.getInstance().isMultiStopEnabled() && JaldaToRepository.getInstance().isNewFlowEnabled()) {
            CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
            List<CrewType> availableDraraRex = DraraRexManager.getInstance().getCrewTypeList(true);
            if (currentCrewType != null && currentCrewType.isJaldaTo()) {
                return currentCrewType;
            } else if (!ArrayUtils.isNullOrEmpty(availableDraraRex)) {
                return availableDraraRex.get(0);
            } else {
                ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
                return DraraRexManager.getInstance().getJaldaToCrewType(clientInfo);
            }
        } else if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
            return DraraRexManager.getInstance().getJaldaToCrewType(client);
        }

        return DraraRexManager.getInstance().getCurrentCrewType();
    }

    public CrewType createFakeCrewType(Route route) {
        CrewType crewType;
        if (route != null) {
            crewType = new CrewType();
            // The cast narrows the route id to an int, so an id outside int range does not keep
            // its value.
            crewType.setCrewTypeId((int) route.getId());
            crewType.setName(route.getName());
            crewType.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);
            // Marked fake so it is distinguished from a listed crew type; a null route instead
            // yields a FakeCrewType with its own defaults.
            crewType.setFake(true);

        } else {
            crewType = new FakeCrewType();
        }

        return crewType;
    }
}
