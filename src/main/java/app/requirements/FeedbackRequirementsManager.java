package app.requirements;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;

import app.drararex.DraraRexManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Методы для работы с потребностями (требованиями) пользователя по типам экипажей
 */
public class FeedbackRequirementsManager {

    /**
     * Created lazily on the first call in getInstance(); the class lock guards the creation step.
     */
    public static volatile FeedbackRequirementsManager instance;

    public static FeedbackRequirementsManager getInstance() {
        if (instance == null) {
            synchronized (FeedbackRequirementsManager.class) {
                if (instance == null) {
                    instance = new FeedbackRequirementsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Requirements per crew type; the lists are replaced, never cleared in place, by clearAll()
     * and clearCurrentCrew().
     */
    public Map<CrewType, List<Requirement>> requirementsByCrewType = new HashMap<>();

    public FeedbackRequirementsManager() {}


    /**
     * возвращает список потребностей, отфильтрованный для отзыва
     * (удаляются потребности чаевых, экстренной посадки и недоступные для отзыва)
     *
     * @param requirements список активных потребностей для пользователя
     * @return отфильтрованный список потребностей или null, если список пуст
     */
    public List filterForFeedback(List requirements, CrewType currentCrewType) {
        // A null or empty input returns null, but an input where nothing passes the filter returns
        // an empty list.
        if (requirements == null || requirements.isEmpty()) return null;
        List outputRequirement_s = new ArrayList();
        for (Requirement requirement : (List<Requirement>) requirements) {
            // Without a crew type, the crew-group check is skipped; null entries are always
            // dropped.
            if (currentCrewType == null
                    && requirement != null
                    && requirement.isCanUseForFeedback()
                    && !requirement.isTips()
                    && !requirement.isAcceleration())
                outputRequirement_s.add(new Requirement(requirement));
            else if (currentCrewType != null
                    && requirement != null
                    && requirement.isCanUseForFeedback()
                    && !requirement.isTips()
                    && !requirement.isAcceleration()
                    && requirement.getCrewGroupsForFeedback().contains(currentCrewType.getCrewTypeId()))
                outputRequirement_s.add(new Requirement(requirement));
        }
        return outputRequirement_s;
    }


    /**
     * Returns null, not an empty list, for a crew type that has no entry in the map.
     */
    public List getRequirements(CrewType crewType) {
        List<Requirement> _requirements = new ArrayList<>();
        try {
            _requirements = requirementsByCrewType.get(crewType);
        } catch (NullPointerException e) {
            _requirements = new ArrayList<>();
        }
        return _requirements;
    }

    /**
     * Метод отсеивает набор потребностей, доступных для заказа.
     *
     * @param requirementList   - все потребности профиля
     * @param draraRex         - список экипажей
     * @param isAccelerationReq - фильтр потребностей:
     *                          чаевые исключены
     *                          экстренные если TRUE
     *                          не экстренные если FALSE
     * @return - список подходящих для заказа потребностей
     */
    public List filterForOrders(List requirementList, List draraRex,
                                CrewType currentCrewType, boolean isAccelerationReq) {
        // Never returns null; an empty or null input gives an empty list.
        List outputReqList = new ArrayList();
        if (requirementList == null
                || requirementList.isEmpty()) return outputReqList;
        // если тип экипажа не задан или список экипажей пустой или null,
        // фильтруем потребности без учёта типа экипажа
        if (currentCrewType != null
                && draraRex != null
                && !draraRex.isEmpty()) {
            // Entries of requirementList must not be null here or in the else branch.
            for (Requirement requirement : (List<Requirement>) requirementList) { // для каждой потребности в профиле клиента
                List requirementCrewGroupList = requirement.getCrewGroups(); // получаем список типов экипажей в которых она доступна
                // если список типов экипажей null, переходим к следующей потребности.
                if (requirementCrewGroupList == null) continue;
                for (Integer requirementCrewGroup_id : (List<Integer>) requirementCrewGroupList) { // для каждого типа экипажа из списка экипажей потребности ...
                    // Ids are compared with equals(), so boxed Integer values match by value;
                    // getCrewTypeId() must not be null.
                    if (currentCrewType.getCrewTypeId().equals(requirementCrewGroup_id)) { // если потребность доступна в текущем типе экипажа ...
                        if ((isAccelerationReq // если пользователь выбрал пункт экстренной посадки
                                && !requirement.isTips()
                                && !requirement.isCanUseForFeedback()
                                && requirement.isAcceleration()
                                && requirement.isCanUseInOrders()) || (!isAccelerationReq // либо если не выбрал пункт экстренной посадки
                                && !requirement.isTips()
                                && !requirement.isCanUseForFeedback()
                                && !requirement.isAcceleration()
                                && requirement.isCanUseInOrders()))
                            outputReqList.add(requirement); // тогда добавляем ее в список отсеянных потребностей.
                        // Stops at the first matching id, so a requirement listed twice for the
                        // same crew type is still added at most once.
                        break;
                    }
                }
            }

        } else {
            for(Requirement requirement:(List<Requirement>)requirementList){
                if ((isAccelerationReq // если пользователь выбрал пункт экстренной посадки
                        && !requirement.isCanUseForFeedback()
                        && !requirement.isTips()
                        && requirement.isAcceleration()
                        && requirement.isCanUseInOrders())
                        || (!isAccelerationReq //либо если не выбрал пункт экстренной посадки
                        && !requirement.isTips()
                        && !requirement.isCanUseForFeedback()
                        && !requirement.isAcceleration()
                        && requirement.isCanUseInOrders()))
                    outputReqList.add(requirement);
            }
        }
        return outputReqList;
    }

    /**
     * A missing list is created and put back into the map. Adding the same requirement twice
     * stores it twice; remove() drops only the first equal entry.
     */
    public final void updateRequirement(Requirement requirement, boolean toAdd, CrewType crewType) {
        List<Requirement> requirements = requirementsByCrewType.get(crewType);

        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        if (toAdd) {
            requirements.add(requirement);
        } else {
            requirements.remove(requirement);
        }

        requirementsByCrewType.put(crewType, requirements);
    }


    public void setCurrentCrewRequirement(Requirement requirement, boolean state){
        updateRequirement(requirement, state,
                DraraRexManager.getInstance().getCurrentCrewType());
    }

    /**
     * crewType only has to be non-null; the match itself ignores it and returns the first tips
     * requirement.
     */
    public Requirement findTipsRequirement(List requirementList, CrewType crewType) {
        if (requirementList == null || requirementList.isEmpty() || crewType == null) return null;
        for (Requirement requirement : (List<Requirement>) requirementList) {
            if (requirement != null && requirement.isTips()) {
                return requirement;
            }
        }
        return null;
    }

    /**
     * Only values of existing keys are replaced, so the keySet loop makes no structural change to
     * the map. Lists returned earlier keep their contents.
     */
    public void clearAll(){
        for(CrewType type : requirementsByCrewType.keySet()){
            requirementsByCrewType.put(type, new ArrayList<>());
        }
    }

    /**
     * Puts an empty list under the current crew type even if it had no entry before.
     */
    public void clearCurrentCrew(){
        CrewType type = DraraRexManager.getInstance().getCurrentCrewType();
        requirementsByCrewType.put(type, new ArrayList<>());
    }
}
