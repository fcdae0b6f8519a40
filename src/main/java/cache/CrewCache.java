package cache;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory list of the crews met in the orders history.
 */
public class CrewCache {
    private List<CrewInfo> crews = new ArrayList<>();

    /**
     * The held list itself, so callers may add to it.
     */
    public List<CrewInfo> getCrews() {
        return crews;
    }

    public void setCrews(List<CrewInfo> crews) {
        this.crews = crews != null ? new ArrayList<>(crews) : new ArrayList<>();
    }

    public void remove(Object crew) {
        crews.remove(crew);
    }

    public void clear() {
        crews.clear();
    }

    /**
     * The distinct crew group ids of the held crews, in list order.
     */
    public List<Integer> getCrewGroups() {
        List<Integer> groups = new ArrayList<>();
        for (CrewInfo crew : crews) {
            if (crew != null && !groups.contains(crew.getCrewGroupId())) {
                groups.add(crew.getCrewGroupId());
            }
        }
        return groups;
    }
}
