package com.zenrenix.obsavan.provider.requirements_provider.internal;

import app.drararex.DraraRexManager;
import app.requirements.FeedbackRequirementsManager;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

import storage.DataStorage;

public class RequirementsDataStore {
  /**
   * Объект для подсчета ограничений
   */
  public final FeedbackRequirementsManager calculator;

  /**
   * Субъект для рассылки обновленных требований подписчикам
   */
  public final BehaviorSubject storage;

  public RequirementsDataStore() {
    this.calculator = FeedbackRequirementsManager.getInstance();
    this.storage = BehaviorSubject.create();

    // The subject is seeded only when a stored list exists; nothing is pushed for null.
    final ListRequirements storedRequirements = DataStorage.getInstance().getCurrentRequirements();
    if (storedRequirements != null) {
      this.storage.onNext(storedRequirements);
    }
  }

  /**
   * Сохранить список требований
   *
   * @param requirementList список требований
   */
  public static void saveRequirements(final ListRequirements requirementList) {
    // Persists only, without emitting to storage, unlike updateRequirements.
    DataStorage.getInstance().setCurrentRequirements(requirementList);
  }

  /**
   * Получить требования для выбранного типа авто
   *
   * @param crewType тип авто
   * @return спск требований для выбранного типа авто
   */
  public List<Requirement> getCrewRequirements(CrewType crewType) {
    // Returns null without a cache, while the order lookups below return an empty list.
    if (getCachedRequirements() == null) {
      return null;
    }
    return calculator.filterForFeedback(getCachedRequirements().getRequirements(), crewType);
  }

  /**
   * Получить список требований
   *
   * @return список требований
   */
  public ListRequirements getCachedRequirements() {
    // Read from DataStorage on every call, not from the storage subject.
    return DataStorage.getInstance().getCurrentRequirements();
  }

  /**
   * Кеш с требованиями
   *
   * @return субъект с обновлениями требований
   */
  public BehaviorSubject getStorage() {
    return this.storage;
  }

  /**
   * Найти требование по его идентификатору
   *
   * @param requirementId идентификатор требования
   * @return копия объекта требования
   */
  public Requirement findRequirementById(int requirementId) {
    if (getCachedRequirements() == null) {
      return null;
    }

    final List<Requirement> requirements = getCachedRequirements().getRequirements();

    if (requirements == null || requirements.isEmpty()) {
      return null;
    }

    // If ids repeat, the first match wins. A new Requirement built from the cached one is
    // returned, not the cached instance.
    for (Requirement requirement : requirements) {
      if (requirement != null && requirement.getRequirementId() == requirementId) {
        return new Requirement(requirement);
      }
    }

    return null;
  }

  /**
   * Найти требование, которое можно использовать в пакетах заказов
   *
   * @param requirementId идентификатор требования
   * @return копия объекта требования
   */
  public Requirement findOrderBundleRequirement(int requirementId) {
    if (getCachedRequirements() == null) {
      return null;
    }

    final List<Requirement> requirements = getCachedRequirements().getRequirements();

    if (requirements == null || requirements.isEmpty()) {
      return null;
    }

    for (Requirement requirement : requirements) {
      // A matching id is not enough: the requirement must also allow order bundles, otherwise the
      // result is null.
      if (requirement != null && requirement.getRequirementId() == requirementId && requirement.isCanUseForOrderBundles()) {
        return new Requirement(requirement);
      }
    }

    return null;
  }

  /**
   * Рассчитываем доступные требования для создаваемого/редактируемого заказа с учетом выбранного/сохраненного типа авто
   *
   * @param crewType    тип авто
   * @param isDeliveryMode режим доставки
   * @return список доступных требований
   */
  public List<Requirement> getRequirementsForOrder(CrewType crewType, boolean isDeliveryMode) {
    if (getCachedRequirements() == null) {
      return new ArrayList<>();
    }

    final ListDraraRex cachedDraraRexList = DraraRexManager.getInstance().getDraraRexCache();
    List<CrewType> draraRex = null;
    // When crew types are not cached, draraRex stays null and is passed on as null.
    if (cachedDraraRexList != null) {
      draraRex = cachedDraraRexList.getDraraRex();
    }

    return calculator.filterForOrders(getCachedRequirements().getRequirements(), draraRex, crewType, isDeliveryMode);
  }

  /**
   * Получить доступные требования с учетом выбранного типа авто
   *
   * @param crewType       тип авто
   * @param isDeliveryMode режим доставки
   * @return список доступных требований
   */
  public List<Requirement> getAvailableRequirements(CrewType crewType, boolean isDeliveryMode) {
    if (getCachedRequirements() == null) {
      return new ArrayList<>();
    }

    final ListDraraRex cachedDraraRexList = DraraRexManager.getInstance().getDraraRexCache();
    List<CrewType> draraRex = null;
    if (cachedDraraRexList != null) {
      draraRex = cachedDraraRexList.getDraraRex();
    }

    // Same call and arguments as getRequirementsForOrder.
    return calculator.filterForOrders(getCachedRequirements().getRequirements(), draraRex, crewType, isDeliveryMode);
  }

  /**
   * Получить список доступных требований, удовлетворяющих переданному типу авто
   *
   * @param requirementsType тип
   * @return список доступных требований, удовлетворяющих переданному типу авто
   */
  public List<Requirement> getRequirementsByCrewType(CrewType requirementsType) {
    // No cache check here, unlike the other lookups.
    return calculator.getRequirements(requirementsType);
  }

  /**
   * Первое требование для переданного типа авто
   *
   * @param crewType тип авто
   * @return требование, удовлетворяющее переданному типу авто
   */
  public Requirement getFirstCrewRequirement(CrewType crewType) {
    if (getCachedRequirements() == null) {
      return null;
    }

    return calculator.findTipsRequirement(getCachedRequirements().getRequirements(), crewType);
  }

  /**
   * Сбрасываем текущие значения требований к значениям по умолчанию
   *
   * @param requirements список требований
   */
  public void resetRequirementValues(List<Requirement> requirements) {
    if (requirements != null && !requirements.isEmpty()) {
      for (Requirement requirementItem : requirements) {
        // Items and their values must be non-null. Current values are overwritten in the passed
        // objects themselves.
        requirementItem.getValue().setCurrentValue(requirementItem.getValue().getDefaultValue());
      }
    }
  }

  /**
   * Обновить кеш и список требований
   *
   * @param newRequirements обновленный список требований
   */
  public void updateRequirements(final ListRequirements newRequirements) {
    // Saved before emitting, so a subscriber that calls getCachedRequirements sees the new list.
    DataStorage.getInstance().setCurrentRequirements(newRequirements);
    this.storage.onNext(newRequirements);
  }

  /**
   * Рассчитываем логику отображения Требований для переданного требования и выбираем на его основе доступные и недоступные
   *
   * @param selectedRequirement требование для расчета
   * @param isDeliveryMode      режим доставки
   */
  public void applyRequirement(Requirement selectedRequirement, boolean isDeliveryMode) {
    calculator.setCurrentCrewRequirement(selectedRequirement, isDeliveryMode);
  }

  /**
   * Очищаем кеш требований
   */
  public void clearRequirementCache() {
    calculator.clearCurrentCrew();
  }

  /**
   * Пересчитываем доступные требования
   */
  public void recalculateRequirements() {
    calculator.clearAll();
  }
}
