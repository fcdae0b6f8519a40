package com.zenrenix.obsavan.provider.requirements_provider.internal;

import app.order.OrderFacade;
import app.drararex.DraraRexManager;
import requirements.RequirementsRepository;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.List;

public abstract class RequirementsUtils {
  /**
   * Освежить список ускорений в локальном хранилище
   *
   * @param requirementsStore хранилище требований
   * @param withSiblings тип авто
   */
  public static void refreshAccelerations(CrewRequirementsStore requirementsStore, CrewType withSiblings) {
    // Both arguments are required; with either null, nothing is cleared.
    if (requirementsStore == null || withSiblings == null) {
      return;
    }

    // Collect the requirements of the crew type
    final List<Requirement> resetList = RequirementsRepository
      .getInstance()
      .fetchRequirementsForCrew(withSiblings);
    // Copy common requirements before clearing the cache
    final List<Requirement> allAccelerationsCopy = new ArrayList<>();
    final List<Requirement> allAccelerations = RequirementsRepository
      .getInstance().getCommonRequirements(Boolean.FALSE);

    if (allAccelerations != null && !allAccelerations.isEmpty()) {
      for (Requirement item : allAccelerations) {
        if (item != null) {
          allAccelerationsCopy.add(new Requirement(item));
        }
      }
    }

    RequirementsRepository.getInstance().clearRequirementsCache();

    final List<Requirement> accelerationsForStorage = new ArrayList<>();

    if (!allAccelerationsCopy.isEmpty()) {
      for (Requirement requirement : allAccelerationsCopy) {
        // Only accelerations that also appear in resetList survive; contains relies on
        // Requirement.equals. resetList must be non-null whenever copies exist.
        if (requirement != null && requirement.isAcceleration() && resetList.contains(requirement)) {
          accelerationsForStorage.add(requirement);
        }
      }
    }

    // If nothing qualifies, the common store stays as clearRequirementsCache left it.
    if (!accelerationsForStorage.isEmpty()) {
      RequirementsRepository
        .getInstance().storeCommonRequirements(accelerationsForStorage);
    }
  }

  /**
   * Удалить ограничения из всех типов авто, кроме заданного
   *
   * @param fs тип, который не удалять
   */
  public static void applyToOtherDraraRex(CrewRequirementsStore cs, CrewType fs) {
    // Runs only while an updated order exists.
    if (OrderFacade.getInstance().getUpdatedOrder() == null ||
            fs == null) {
      return;
    }

    // Only crew types in the same delivery mode as fs are visited; fs itself is kept by matching
    // its id with equals.
    final List<CrewType> draraRex = DraraRexManager.getInstance().getFilteredDraraRex(false, fs.isDeliveryType());
    if (draraRex == null || draraRex.isEmpty()) {
      return;
    }

    for (CrewType p : draraRex) {
      if (p != null && !p.getCrewTypeId().equals(fs.getCrewTypeId())) {
        // cs must be non-null once any other crew type is found.
        cs.removeRequirements(p);
      }
    }
  }

  /**
   * Исключить требования, идентификаторы которых есть в списке заказа
   *
   * @param s исходный список требований
   * @return список требований без исключенных
   */
  public static List<Requirement> excludeUsedRequirements(List<Requirement> s) {
    final List<Requirement> requirements = new ArrayList<>();
    final boolean stopsAllowed = OrderFacade.getInstance().isPhoneRequired();
    final List<Integer> orderStopIds = OrderFacade.getInstance().parseOrderIdList();

    // In this case the input list itself is returned; otherwise a new filtered list is returned.
    if (!stopsAllowed || orderStopIds == null || orderStopIds.isEmpty()) {
      return s;
    }

    for (Requirement r : s) {
      // With ids [4, 7], requirements 4 and 7 are removed.
      if (!orderStopIds.contains(r.getRequirementId())) {
        requirements.add(r);
      }
    }
    return requirements;
  }

  /**
   * Проверить, что у текущего заказа нет остановок при непустом списке идентификаторов
   *
   * @return {@code true}, если у заказа нет остановок; {@code false} иначе
   */
  public static boolean hasPendingOrderStops() {
    // True is possible only with this flag on and a non-empty id list.
    if (!OrderFacade.getInstance().isPhoneRequired()) {
      return false;
    }

    final List<Integer> orderStopIds = OrderFacade.getInstance().parseOrderIdList();

    if (orderStopIds == null || orderStopIds.isEmpty()) {
      return false;
    }
    // Whether an active order exists decides which order's stops are checked.
    if (OrderFacade.getInstance().hasActiveOrder()) {
      final UpdatedOrder order = OrderFacade.getInstance().getUpdatedOrder();
      return order != null && !order.isStopsExists();
    } else {
      final UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
      return order != null && !order.isStopsExists();
    }
  }
}
