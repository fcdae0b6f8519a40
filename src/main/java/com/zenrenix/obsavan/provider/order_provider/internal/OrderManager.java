/*
 * Builds the JSON bodies for creating, updating, canceling and finishing orders. It sends them
 * through the shared API client, along with auction, driver-contact, agreement, route and
 * frame-URL requests. Order creation runs an UncreatedOrder through a chain of apply steps that
 * each change and return one OrderForCreatingRequest; the request is then serialized, some address
 * keys are stripped, and an attribute_values array from the static requirement builders is
 * appended. The update path serializes the current UpdatedOrder and attaches a requirements array
 * whose shape depends on which change comparators match in OrderFacade. State lives in singletons
 * such as OrderFacade, PaymentManager, RequirementsRepository, DraraRexManager, ClientInfoManager,
 * AuthManager and AppPreferences, while network methods read an integer code from each reply and
 * turn 187 into AccountBlockedException.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import android.os.Bundle;
import android.text.TextUtils;

import app.analytics.AnalyticsManager;
import api.client.ObsavanApiClient;
import app.canceling.CancelingRepository;
import clientinfo.ClientInfoManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper.AccountBlockedException;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.obsavan.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingRequest;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.Discount;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.obsavan.provider.promotion_provider.models.PartnerLink;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import config.AuthManager;
import app.drararex.DraraRexManager;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.preferences.AppPreferences;
import app.promotion.PromoCodeController;
import requirements.RequirementsRepository;
import app.session.ReferralData;
import app.order2.OrderSettings;
import app.vtm.selection.VtmCityManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit2.Response;

/**
 * Declares no fields: static members build requirement JSON, and instance members read everything
 * from singletons, so any instance behaves the same.
 */
public class OrderManager {

  /**
   * Builds the attribute array sent under a requirement tag, with one object per requirement
   * holding its "id" and a typed value key (num_value, bool_value or str_value). With setNull,
   * requirements the user did not change are sent as NULL_VALUE. With addDefaults they are sent
   * with their default, and with both flags false only changed requirements are emitted. After the
   * main pass, each requirementStates entry with no match in allCrewRequirements gets a NULL_VALUE
   * entry built from the network requirement definitions.
   */
  public static JsonArray buildRequirementsArray(List<Requirement> allCrewRequirements,
                                                 List<RequirementState> requirementStates,
                                                 boolean setNull, boolean addDefaults) {
    if (allCrewRequirements == null || allCrewRequirements.isEmpty()) {
      return null;
    }

    JsonArray attributeValuesJsonArray = new JsonArray();

    for (Requirement requirement : allCrewRequirements) {
      if (requirement == null) {
        continue;
      }

      JsonObject attributeValue = new JsonObject();

      long requirementId = requirement.getRequirementId();
      attributeValue.addProperty("id", requirementId);

      Requirement.Value value = requirement.getValue();
      // A single requirement without a value, or below without a value type, aborts the whole
      // array rather than being skipped, discarding entries already built, so the JSON helpers
      // leave their tag out.
      if (value == null) {
        return null;
      }

      Requirement.ValueType type = value.getValueType();
      if (type == null) {
        return null;
      }

      // Если значение не меняется и не добавляются нестандартные значения, добавлять не нужно
      if (!setNull && !addDefaults && !value.isValueChanged()) {
        continue;
      }

      // Each type case tests setNull first, then addDefaults, then the plain case; where several
      // addProperty calls hit the same key, the last one wins because JsonObject.addProperty
      // replaces an existing key.
      switch (type) {
        case ENUM:
          // In setNull mode a changed ENUM is sent through getValueByName and an untouched one as
          // NULL_VALUE; addDefaults swaps the NULL_VALUE for getDefaultValueByName.
          if (setNull) {
            if (value.isValueChanged()) {
              attributeValue.addProperty("num_value", value.getValueByName());
              break;
            }

            attributeValue.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
            break;
          }

          if (addDefaults) {
            if (value.isValueChanged()) {
              attributeValue.addProperty("num_value", value.getValueByName());
            } else {
              attributeValue.addProperty("num_value", value.getDefaultValueByName());
            }
          } else {
            attributeValue.addProperty("num_value", value.getValueByName());
          }

          break;
        case BOOL:
          if (setNull) {
            // For BOOL the test is the current boolean itself, not isValueChanged: true is always
            // sent as true, while false becomes NULL_VALUE in setNull mode and the boolean default
            // in addDefaults mode, whether or not the user changed it.
            if (value.getBooleanValue()) {
              attributeValue.addProperty("bool_value", value.getBooleanValue());
              break;
            }

            attributeValue.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
            break;
          }

          if (addDefaults) {
            if (value.getBooleanValue()) {
              attributeValue.addProperty("bool_value", value.getBooleanValue());
            } else {
              attributeValue.addProperty("bool_value", value.getBooleanDefaultValue());
            }
          } else {
            attributeValue.addProperty("bool_value", value.getBooleanValue());
          }

          break;
        case NUM:
          if (setNull) {
            if (!value.isValueChanged()) {
              attributeValue.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
              break;
            }

            // NUM values prefer the decimal field and fall back to the integer field, sending 0
            // only when both are zero; for example decimal 0.0 with number 7 sends 7, and decimal
            // 2.5 with number 7 sends 2.5.
            if (value.getDecimalValue() != 0) {
              attributeValue.addProperty("num_value", value.getDecimalValue());
            } else if (value.getNumberValue() != 0) {
              attributeValue.addProperty("num_value", value.getNumberValue());
            } else {
              attributeValue.addProperty("num_value", 0);
            }

            break;
          }

          // With addDefaults an untouched NUM sends its default through the same
          // decimal-then-integer fallback, so defaults of 0.0 and 0 still produce an explicit 0.
          if (addDefaults) {
            if (value.isValueChanged()) {
              if (value.getDecimalValue() != 0) {
                attributeValue.addProperty("num_value", value.getDecimalValue());
              } else if (value.getNumberValue() != 0) {
                attributeValue.addProperty("num_value", value.getNumberValue());
              } else {
                attributeValue.addProperty("num_value", 0);
              }
            } else {
              if (value.getDecimalDefaultValue() != 0) {
                attributeValue.addProperty("num_value", value.getDecimalDefaultValue());
              } else if (value.getNumberDefaultValue() != 0) {
                attributeValue.addProperty("num_value", value.getNumberDefaultValue());
              } else {
                attributeValue.addProperty("num_value", 0);
              }
            }
          } else {
            if (value.getDecimalValue() != 0) {
              attributeValue.addProperty("num_value", value.getDecimalValue());
            } else if (value.getNumberValue() != 0) {
              attributeValue.addProperty("num_value", value.getNumberValue());
            } else {
              attributeValue.addProperty("num_value", 0);
            }
          }

          break;
        case NUM_LIST:
          if (setNull) {
            if (value.isValueChanged()) {
              // countDecimalPlaces is applied to a float view of the decimal value to choose
              // between a fractional and an integer JSON number, so 3.0 goes out as 3 and 2.5 as
              // 2.5.
              if (NumberUtils2.countDecimalPlaces((float) value.getDecimalValue()) != 0) {
                attributeValue.addProperty("num_value", value.getDecimalValue());
              } else {
                attributeValue.addProperty("num_value", (int) value.getDecimalValue());
              }

              // This write replaces the decimal-based num_value. A non-null current value wins,
              // and one that is not a Number is sent as 0. Otherwise the first entry of the list
              // values is used, and only when both are missing does the decimal-based value
              // remain.
              if (value.getCurrentValue() != null) {
                attributeValue.addProperty("num_value",
                    value.getCurrentValue() instanceof Number ? (Number) value.getCurrentValue()
                        : 0);
              } else {
                List<Double> numList = value.getTypeNumListValues();
                if (numList != null && !numList.isEmpty()) {
                  attributeValue.addProperty("num_value", numList.get(0));
                }
              }
            } else {
              attributeValue.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
            }

            break;
          }

          if (addDefaults) {
            if (value.isValueChanged()) {
              if (NumberUtils2.countDecimalPlaces((float) value.getDecimalValue()) != 0) {
                attributeValue.addProperty("num_value", value.getDecimalValue());
              } else {
                attributeValue.addProperty("num_value", (int) value.getDecimalValue());
              }

              if (value.getCurrentValue() != null) {
                attributeValue.addProperty("num_value",
                    value.getCurrentValue() instanceof Number ? (Number) value.getCurrentValue()
                        : 0);
              } else {
                List<Double> numList = value.getTypeNumListValues();
                if (numList != null && !numList.isEmpty()) {
                  attributeValue.addProperty("num_value", numList.get(0));
                }
              }
            } else {
              // For an untouched NUM_LIST in addDefaults mode the same two-step rule runs on the
              // default fields: the decimal default is written first, then replaced by
              // getDefaultValue when non-null, else by the first list entry.
              if (NumberUtils2.countDecimalPlaces((float) value.getDecimalDefaultValue()) != 0) {
                attributeValue.addProperty("num_value", value.getDecimalDefaultValue());
              } else {
                attributeValue.addProperty("num_value",
                    (int) value.getDecimalDefaultValue());
              }

              if (value.getDefaultValue() != null) {
                attributeValue.addProperty("num_value",
                    value.getDefaultValue() instanceof Number ? (Number) value.getDefaultValue()
                        : 0);
              } else {
                List<Double> numList = value.getTypeNumListValues();
                if (numList != null && !numList.isEmpty()) {
                  attributeValue.addProperty("num_value", numList.get(0));
                }
              }
            }
          } else {
            // Plain mode sends the current NUM_LIST value by the same order as the setNull branch:
            // decimal first, then the current value, then the first list entry.
            if (NumberUtils2.countDecimalPlaces((float) value.getDecimalValue()) != 0) {
              attributeValue.addProperty("num_value", value.getDecimalValue());
            } else {
              attributeValue.addProperty("num_value", (int) value.getDecimalValue());
            }

            if (value.getCurrentValue() != null) {
              attributeValue.addProperty("num_value",
                  value.getCurrentValue() instanceof Number ? (Number) value.getCurrentValue()
                      : 0);
            } else {
              List<Double> numList = value.getTypeNumListValues();
              if (numList != null && !numList.isEmpty()) {
                attributeValue.addProperty("num_value", numList.get(0));
              }
            }
          }

          break;
        case STR:
          // STR follows the ENUM pattern with getStringValue for changed values and
          // getStringDefaultValue for defaults.
          if (setNull) {
            if (value.isValueChanged()) {
              attributeValue.addProperty("str_value", value.getStringValue());
              break;
            }

            attributeValue.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
            break;
          }

          if (addDefaults) {
            if (value.isValueChanged()) {
              attributeValue.addProperty("str_value", value.getStringValue());
            } else {
              attributeValue.addProperty("str_value", value.getStringDefaultValue());
            }
          } else {
            attributeValue.addProperty("str_value", value.getStringValue());
          }

          break;
        // DATE and DATE_TIME share one branch and go out as num_value timestamps; an untouched
        // default is taken from getDefaultValue only when it is a Number, otherwise 0 is sent.
        case DATE:
        case DATE_TIME:
          if (setNull) {
            if (value.isValueChanged()) {
              attributeValue.addProperty("num_value", value.getTimeStampValue());
              break;
            }

            attributeValue.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
            break;
          }

          if (addDefaults) {
            if (value.isValueChanged()) {
              attributeValue.addProperty("num_value", value.getTimeStampValue());
            } else {
              attributeValue.addProperty("num_value",
                  value.getDefaultValue() instanceof Number ? (Number) value.getDefaultValue()
                      : 0);
            }
          } else {
            attributeValue.addProperty("num_value", value.getTimeStampValue());
          }

          break;
      }

      // The object is appended after the switch whichever branch ran, so each emitted object
      // carries at least its "id".
      attributeValuesJsonArray.add(attributeValue);
    }

    // для requirementStates, которых нет в списке, добавляем JSON объекты с пустыми значениями
    if (requirementStates != null && !requirementStates.isEmpty()) {
      // The inner loop rescans every requirement for each state, so the cost grows with states
      // times requirements; null requirements are skipped as in the main pass.
      int selectedRequirementsSize = allCrewRequirements.size();

      for (RequirementState requirementState : requirementStates) {
        boolean shouldAdd = true;
        for (int i = 0; i < selectedRequirementsSize; i++) {
          Requirement requirement = allCrewRequirements.get(i);
          if (requirement == null) {
            continue;
          }

          if (requirementState.isTheSameRequirement(requirement)) {
            shouldAdd = false;
            break;
          }
        }

        if (shouldAdd) {
          // States with no local match are resolved against the network requirement list from
          // RequirementsRepository; if that list, the match, its value or its type is missing, the
          // state adds nothing.
          ListRequirements networkRequirements = RequirementsRepository.getInstance()
              .getNetworkRequirements();
          if (networkRequirements != null) {
            Requirement requirement = requirementState.getTheSameRequirement(
                networkRequirements.getRequirements());
            if (requirement != null) {
              Requirement.Value value = requirement.getValue();
              if (value != null) {
                Requirement.ValueType type = value.getValueType();
                if (type != null) {
                  JsonObject attributeValue = new JsonObject();

                  long requirementId = requirement.getRequirementId();
                  attributeValue.addProperty("id", requirementId);

                  // Here every type, DATE and DATE_TIME included, maps to NULL_VALUE under the key
                  // its main-pass branch would use.
                  switch (type) {
                    case ENUM:
                    case NUM:
                    case NUM_LIST:
                    case DATE:
                    case DATE_TIME:
                      attributeValue.addProperty("num_value",
                          CreateOrderBundleRequest.NULL_VALUE);
                      break;
                    case BOOL:
                      attributeValue.addProperty("bool_value",
                          CreateOrderBundleRequest.NULL_VALUE);
                      break;
                    case STR:
                      attributeValue.addProperty("str_value",
                          CreateOrderBundleRequest.NULL_VALUE);
                      break;
                  }

                  attributeValuesJsonArray.add(attributeValue);
                }
              }
            }
          }
        }
      }
    }

    // An empty array, not null, comes back when every requirement was skipped as unchanged and no
    // leftover state produced an entry.
    return attributeValuesJsonArray;
  }

  /**
   * Attaches the array from buildRequirementStatesJson under requirementJsonTag and returns the
   * same object it mutated. parsedJson must be a JSON object or the cast throws
   * ClassCastException. When no state array can be built the object is returned without the tag.
   */
  public static JsonObject addRequirementsToJson(JsonElement parsedJson,
                                                 String requirementJsonTag) {
    if (parsedJson == null) {
      return null;
    }

    JsonObject orderJsonObject = (JsonObject) parsedJson;

    // добавляем поля требований заказа с нулевыми значениями
    JsonArray requirementsDefaultsArray = buildRequirementStatesJson();
    if (requirementsDefaultsArray != null) {
      orderJsonObject.add(requirementJsonTag, requirementsDefaultsArray);
    }

    return orderJsonObject;
  }

  /**
   * Builds a clearing array for the requirement states recorded on OrderFacade's UpdatedOrder.
   * Each state is matched to the first network requirement it names, that requirement is copied,
   * and an object with its "id" and NULL_VALUE under the type's key is emitted. Returns null when
   * the network list, the updated order, its states, the matches or the final array are missing or
   * empty.
   */
  public static JsonArray buildRequirementStatesJson() {
    RequirementsRepository repository = RequirementsRepository.getInstance();
    ListRequirements listRequirements = repository.getNetworkRequirements();
    if (listRequirements == null) {
      return null;
    }

    List<Requirement> requirements = listRequirements.getRequirements();
    if (requirements == null || requirements.isEmpty()) {
      return null;
    }

    UpdatedOrder updatedOrder = OrderFacade.getInstance().getUpdatedOrder();
    if (updatedOrder == null) {
      return null;
    }

    List<RequirementState> updatedRequirementStates = updatedOrder.getRequirementsStates();
    if (updatedRequirementStates == null || updatedRequirementStates.isEmpty()) {
      return null;
    }

    List<Requirement> stateRequirements = new ArrayList<>();

    // Only the first matching requirement per state is taken, and states with no match in the
    // network list are dropped.
    for (RequirementState state : updatedRequirementStates) {
      for (Requirement requirement : requirements) {
        if (state.isTheSameRequirement(requirement)) {
          stateRequirements.add(new Requirement(requirement));
          break;
        }
      }
    }

    if (stateRequirements.isEmpty()) {
      return null;
    }

    JsonArray attributeValuesJsonArray = new JsonArray();

    for (Requirement requirement : stateRequirements) {
      Requirement.Value value = requirement.getValue();
      if (value == null) {
        continue;
      }

      Requirement.ValueType type = value.getValueType();
      if (type == null) {
        continue;
      }

      JsonObject attributeValue = new JsonObject();

      long requirementId = requirement.getRequirementId();
      attributeValue.addProperty("id", requirementId);

      // DATE and DATE_TIME have no case here, so those requirements produce no object at all,
      // unlike in buildRequirementsArray.
      switch (type) {
        case BOOL:
          attributeValue.addProperty("bool_value",
              CreateOrderBundleRequest.NULL_VALUE);
          attributeValuesJsonArray.add(attributeValue);
          break;
        case ENUM:
        case NUM_LIST:
        case NUM:
          attributeValue.addProperty("num_value",
              CreateOrderBundleRequest.NULL_VALUE);
          attributeValuesJsonArray.add(attributeValue);
          break;
        case STR:
          attributeValue.addProperty("str_value",
              CreateOrderBundleRequest.NULL_VALUE);
          attributeValuesJsonArray.add(attributeValue);
          break;
      }
    }

    // An array left empty, for example when only date requirements matched, is reported as null so
    // callers omit the tag.
    if (attributeValuesJsonArray.size() > 0) {
      return attributeValuesJsonArray;
    }

    return null;
  }

  /**
   * Returns the repository's filtered requirements for the crew type currently selected in
   * DraraRexManager; buildCreateOrderJson passes this list to addRequirementsArray for the
   * attribute_values tag.
   */
  public static List<Requirement> getCrewRequirements() {
    CrewType fromCrewType = DraraRexManager.getInstance().getCurrentCrewType();

    List<Requirement> allRequirements =
        RequirementsRepository.getInstance().getRequirementsFiltered(fromCrewType, false, false);

    return allRequirements;
  }

  /**
   * Rebuilds a Requirement list from the order's requirement states. Values from attr-added
   * entries are merged into the network states, and added and removed entries are added to and
   * taken out of the state list. Each remaining state becomes a copy of its matching requirement
   * with the state's value set as current. The RequirementState objects and the list returned by
   * getRequirementsStates are changed in place. Returns null for a null order or when no states
   * remain, and an empty list when states exist but none match.
   */
  public static List<Requirement> getOrderRequirementsForCrew(UpdatedOrder order) {
    if (order != null) {
      CrewType orderCrewType = order.getUsedCrewType();
      List<RequirementState> networkRequirementsStates = order.getRequirementsStates();
      List<RequirementState> addRequirementsStates = order.getAttrsAdded();
      List<RequirementState> removeRequirementsStates = order.getAttrsRemoved();

      // Добавляем к набору requirements добавленные в качестве аттрибутов
      if (networkRequirementsStates != null && !networkRequirementsStates.isEmpty()) {
        if (addRequirementsStates != null && !addRequirementsStates.isEmpty()) {
          // Matching is by getId, and values are copied for every pair with equal ids, so when
          // attrsAdded holds duplicate ids the last one wins.
          for (RequirementState networkState : networkRequirementsStates) {
            for (RequirementState addState : addRequirementsStates) {
              if (networkState.getId() == addState.getId()) {
                networkState.setBooleanValue(addState.getBooleanValue());
                networkState.setNumberValue(addState.getNumberValue());
                networkState.setStringValue(addState.getStringValue());
              }
            }
          }
        }
      }

      // The sorted list for the crew type and the crew list from fetchRequirementsForCrew are
      // merged into one; if the sorted list is null the crew list is used alone, so
      // allRequirements may still be null afterwards.
      List<Requirement> allRequirements = RequirementsRepository.getInstance()
          .getSortedCopy(orderCrewType);

      List<Requirement> allCommonRequirements =
          RequirementsRepository.getInstance().fetchRequirementsForCrew(orderCrewType);

      if (allRequirements != null) {
        if (allCommonRequirements != null && !allCommonRequirements.isEmpty()) {
          allRequirements.addAll(allCommonRequirements);
        }
      } else {
        if (allCommonRequirements != null && !allCommonRequirements.isEmpty()) {
          allRequirements = allCommonRequirements;
        }
      }

      List<Requirement> requirements = new ArrayList<>();

      // случай, если аттрибуты есть, но NetworkRequirementsState еще нет
      if (networkRequirementsStates == null
          && ((addRequirementsStates != null && !addRequirementsStates.isEmpty())
          || (removeRequirementsStates != null && !removeRequirementsStates.isEmpty()))) {
        // Without this fresh list the add and remove loops below would call methods on a null
        // state list.
        networkRequirementsStates = new ArrayList<>();
      }

      // добавляем элементы из attr_added
      if (addRequirementsStates != null && !addRequirementsStates.isEmpty()) {
        for (RequirementState addState : addRequirementsStates) {
          if (addState != null) {
            // contains and remove rely on RequirementState equality, so an added state equal to an
            // existing one is not duplicated, and a removed state takes out only the first equal
            // entry.
            if (!networkRequirementsStates.contains(addState)) {
              networkRequirementsStates.add(addState);
            }
          }
        }
      }

      if (removeRequirementsStates != null && !removeRequirementsStates.isEmpty()) {
        for (RequirementState removeState : removeRequirementsStates) {
          if (removeState != null) {
            networkRequirementsStates.remove(removeState);
          }
        }
      }

      // Null states are skipped, and each state is compared with every requirement, so a state
      // matching several entries in allRequirements adds one copy per match.
      if (networkRequirementsStates != null && !networkRequirementsStates.isEmpty()) {
        for (RequirementState requirementState : networkRequirementsStates) {
          if (requirementState == null) {
            continue;
          }

          if (allRequirements != null && !allRequirements.isEmpty()) {
            for (Requirement requirement : allRequirements) {
              if (requirement == null) {
                continue;
              }

              if (!requirementState.isTheSameRequirement(requirement)) {
                continue;
              }

              // The state's value is set on a new Requirement built from the matched one rather
              // than on the repository's entry itself.
              Requirement newRequirement = new Requirement(requirement);
              Requirement.Value value = newRequirement.getValue();

              if (value != null) {
                // DATE and DATE_TIME have no case here, so their copies keep whatever current
                // value the matched requirement carried.
                switch (value.getValueType()) {
                  case BOOL:
                    value.setCurrentValue(requirementState.getBooleanValue());
                    break;
                  case NUM:
                  case NUM_LIST:
                    value.setCurrentValue(requirementState.getNumberValue());
                    break;
                  case STR:
                    value.setCurrentValue(requirementState.getStringValue());
                    break;
                  // For ENUM the state's number is an index into the enum values, and the chosen
                  // entry's name becomes current. A null number means index 0, and an index at or
                  // past the list size leaves the copied value unchanged; for example number 2
                  // with three enum values selects the third name.
                  case ENUM:
                    List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                    if (enumValues != null && !enumValues.isEmpty()) {
                      int enumIndex = requirementState.getNumberValue() != null ?
                          requirementState.getNumberValue().intValue()
                          : 0;
                      if (enumIndex < enumValues.size()) {
                        value.setCurrentValue(enumValues.get(enumIndex).getName());
                      }
                    }
                    break;
                }
              }

              requirements.add(newRequirement);
            }
          }
        }
      } else {
        return null;
      }

      return requirements;
    }

    return null;
  }

  /**
   * Attaches buildRequirementsArray's result under requirementJsonTag, passing the list, states
   * and both flags straight through, and returns the same object it mutated. A null array leaves
   * the tag absent, and a parsedJson that is not an object fails the cast.
   */
  public static JsonObject addRequirementsArray(JsonElement parsedJson,
                                                List<Requirement> allRequirements,
                                                String requirementJsonTag,
                                                List<RequirementState> requirementsStates,
                                                boolean setNull,
                                                boolean addDefaults) {
    if (parsedJson == null) {
      return null;
    }

    JsonObject orderJsonObject = (JsonObject) parsedJson;

    JsonArray attributeValuesJsonArray =
        buildRequirementsArray(allRequirements, requirementsStates, setNull, addDefaults);
    if (attributeValuesJsonArray != null) {
      orderJsonObject.add(requirementJsonTag, attributeValuesJsonArray);
    }

    return orderJsonObject;
  }

  /**
   * Checks only intermediate stops, skipping the first (departure) and last (destination)
   * addresses. With four addresses the bound is 3, so indices 1 and 2 are checked; with two or
   * fewer addresses there are no stops and the result is false.
   */
  public boolean hasAddressWithEmptyTitle() {
    List<AddressBeforeCreating> addresses =
        Collections.unmodifiableList(OrderFacade.getInstance().getUncreatedOrder().getAddresses());
    int addressesSize = addresses.size() - 1; // без конечного адреса
    if (addressesSize > 1) {
      int i = 1; // +1 пропуск адреса подачи
      while (i < addressesSize) {
        AddressBeforeCreating address = addresses.get(i);
        if (address != null && address.isEmptyTitle()) {
          return true;
        }

        i++;
      }
    }

    return false;
  }

  /**
   * True only when a current client exists and is a family account for a simple user; applyPayment
   * uses it to choose between the family and the ordinary SBP option.
   */
  public final boolean isFamilyAccount() {
    ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
    return clientInfo != null && clientInfo.isFamilyAccountForSimpleUser();
  }

  /**
   * A missing crew type or a FakeCrewType falls back to the global OrderSettings flag; otherwise
   * the crew type's own flag decides.
   */
  public boolean isEstimateFinalForCrew() {
    CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
    if (currentCrewType == null || currentCrewType instanceof FakeCrewType) {
      return OrderSettings.isEstimateFinal();
    }

    return currentCrewType.isEstimateIsFinal();
  }

  /**
   * Same rule as isEstimateFinalForCrew, applied to the given crew type instead of the current
   * one.
   */
  public boolean isEstimateFinalFor(CrewType fromCrewType) {
    if (fromCrewType == null || fromCrewType instanceof FakeCrewType) {
      return OrderSettings.isEstimateFinal();
    }

    return fromCrewType.isEstimateIsFinal();
  }

  /**
   * All four conditions must hold: Google Pay selected in the payment options, bonus payment not
   * selected, Google Pay not disabled in PaymentManager, and recent addresses enabled in
   * OrderFacade. Selecting bonuses therefore always makes Google Pay unavailable here.
   */
  public boolean isGooglePayAvailable() {
    PaymentManager paymentManager = PaymentManager.getInstance();
    boolean isPaymentOptionAvailable = paymentManager.getPaymentOptions().useGooglePay();
    boolean isBonusOptionAvailable = paymentManager.getPaymentOptions().useBonus();
    boolean disabledFromBackend = paymentManager.isGooglePayDisabled();
    boolean canUseRecentAddresses =
        OrderFacade.getInstance().isRecentAddressesEnabled();

    return isPaymentOptionAvailable
        && !isBonusOptionAvailable
        && !disabledFromBackend
        && canUseRecentAddresses;
  }

  /**
   * Orders without online payment are always modifiable; online-payment orders only once
   * OrderFacade reports them notified. buildUpdateOrderJson uses this result to choose how the
   * order is serialized.
   */
  public final boolean isOrderModifiable() {
    OrderFacade orderFacade = OrderFacade.getInstance();

    if (orderFacade.isOnlinePayment()) {
      return orderFacade.isNotified();
    }

    return true;
  }

  /**
   * False when there is no created order; otherwise the order's state must be in CreatedOrder's
   * set of chat-enabled states.
   */
  public final boolean isChatAvailable() {
    CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

    if (order != null) {
      return CreatedOrder.userCanUseChatStates().contains(order.getState());
    }

    return false;
  }

  /**
   * Requires both departure and destination to exist and carry coordinates; intermediate stops are
   * not examined.
   */
  public boolean hasFullAddresses() {
    UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

    if (uncreatedOrder == null) {
      return false;
    }

    AddressBeforeCreating departureAddress =
        OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress();
    AddressBeforeCreating destinationAddress =
        OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress();

    return departureAddress != null
        && destinationAddress != null
        && departureAddress.withCoordinates()
        && destinationAddress.withCoordinates();
  }

  /**
   * Unlike hasIntermediateAddressWithoutCoordinates, every address is checked, departure and
   * destination included; null entries are ignored.
   */
  public boolean hasAddressWithoutCoordinates() {
    List<AddressBeforeCreating> addresses =
        Collections.unmodifiableList(OrderFacade.getInstance().getUncreatedOrder().getAddresses());
    int addressesSize = addresses.size();
    for (int i = 0; i < addressesSize; i++) {
      AddressBeforeCreating address = addresses.get(i);
      if (address != null && !address.withCoordinates()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Uses the same bounds as hasAddressWithEmptyTitle: for five addresses indices 1 to 3 are
   * checked, and lists of two or fewer give false.
   */
  public boolean hasIntermediateAddressWithoutCoordinates() {
    List<AddressBeforeCreating> addresses =
        Collections.unmodifiableList(OrderFacade.getInstance().getUncreatedOrder().getAddresses());
    int addressesSize = addresses.size() - 1; // без конечного адреса
    if (addressesSize > 1) {
      int i = 1; // +1 пропуск адреса подачи
      while (i < addressesSize) {
        AddressBeforeCreating address = addresses.get(i);
        if (address != null && !address.withCoordinates()) {
          return true;
        }

        i++;
      }
    }

    return false;
  }

  /**
   * An empty id or an empty card list gives false without scanning; otherwise cards are compared
   * by exact id string, skipping null cards.
   */
  public boolean isCardInList(String cardId, List<CardForStorage> paymentCards) {
    if (TextUtils.isEmpty(cardId)) {
      return false;
    }

    if (paymentCards == null || paymentCards.isEmpty()) {
      return false;
    }

    for (CardForStorage card : paymentCards) {
      if (card != null && card.getCardId().equals(cardId)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Builds the cancel body with the order id, the penalty sum and at most one reason field. A
   * positive reason id is sent as order_cancel_reason_id and takes precedence. Only when the id is
   * zero or negative is a non-empty custom text sent as client_comment. For example, id 0 with
   * text "late" sends client_comment, while id 3 with the same text sends only the id. A
   * JsonSyntaxException is logged and gives null, which cancelOrder logs as missing parameters.
   */
  public final JsonObject buildCancelPenaltyJson(CreatedOrder order, double penaltyCost) {
    JsonObject penaltyJson;
    try {
      penaltyJson = new JsonObject();
      OrderCancelReason cancelReason = order.getOrderCancelReason();
      penaltyJson.addProperty("order_id", order.getOrderId());

      penaltyJson.addProperty("cancel_order_penalty_sum", penaltyCost);

      if (cancelReason != null) {
        if (cancelReason.getId() > 0) {
          penaltyJson.addProperty("order_cancel_reason_id", cancelReason.getId());
        } else if (!TextUtils.isEmpty(cancelReason.getCustomReason())) {
          penaltyJson.addProperty("client_comment", cancelReason.getCustomReason());
        }
      }

    } catch (JsonSyntaxException e) {
      ErrorLogger.getInstance().logException(e);
      penaltyJson = null;
    }

    return penaltyJson;
  }

  /**
   * Wraps the id in a one-field object for notifyCrewClientIsComing and connectClientAndDriver;
   * the catch turns a failure into null instead of an exception.
   */
  public final JsonObject buildOrderIdJson(long orderId) {
    JsonObject jsonObject;
    try {
      jsonObject = new JsonObject();
      jsonObject.addProperty("order_id", orderId);
    } catch (JsonSyntaxException e) {
      ErrorLogger.getInstance().logException(e);
      jsonObject = null;
    }
    return jsonObject;
  }

  /**
   * Produces the create-order body. ensureAddressExists runs first. The request is then built from
   * the uncreated order, and the apply steps fill referral and promo data, crew group and crew,
   * phone, payment, bonus, validation flag, auction cost and the combined flag, each changing and
   * returning the same request. The result is serialized with Gson, and address objects lose three
   * keys. The current crew's requirements are added as attribute_values with both flags off. Parse
   * failures are logged and give null, which createOrder turns into an IllegalStateException.
   */
  public final JsonObject buildCreateOrderJson(UncreatedOrder uncreatedOrder) {
    ensureAddressExists(uncreatedOrder);

    OrderForCreatingRequest orderForCreating = new OrderForCreatingRequest(uncreatedOrder);
    orderForCreating = applyReferralAndPromo(orderForCreating);
    orderForCreating = applyCrewGroup(uncreatedOrder, orderForCreating);
    orderForCreating = applyPhoneToDial(orderForCreating);
    orderForCreating = applyPayment(orderForCreating);
    orderForCreating = applyBonus(orderForCreating);
    orderForCreating = applyCustomValidate(orderForCreating);
    orderForCreating = applyAuctionCost(orderForCreating);
    orderForCreating = applyCombinedFlag(orderForCreating);

    // Default Gson leaves out null, transient and static fields; the loop below then strips
    // address keys that this serialization may still have written.
    String orderRequestString = new Gson().toJson(orderForCreating);
    JsonObject jsonObject;
    try {
      JsonElement parsedJson = JsonParser.parseString(orderRequestString);
      if (parsedJson != null) {
        JsonObject jsonRoot = parsedJson.getAsJsonObject();
        JsonArray addressesArray = jsonRoot.getAsJsonArray("addresses");

        if (addressesArray != null
            && addressesArray.isJsonArray()
            && !addressesArray.isJsonNull()) {
          if (!addressesArray.isEmpty()) {
            int addressesSize = addressesArray.size();
            for (int i = 0; i < addressesSize; i++) {
              JsonElement addressesObj = addressesArray.get(i);
              if (addressesObj != null
                  && !addressesObj.isJsonNull()
                  && addressesObj.isJsonObject()) {
                JsonObject addressAfterCreatingJson = addressesObj.getAsJsonObject();
                if (addressAfterCreatingJson != null
                    && addressAfterCreatingJson.isJsonObject()) {
                  // Removal edits each address object in place, so the array already held by
                  // jsonRoot is changed directly.
                  if (addressAfterCreatingJson.has("stop_duration")) {
                    addressAfterCreatingJson.remove("stop_duration");
                  }
                  if (addressAfterCreatingJson.has("tmEntrance")) {
                    addressAfterCreatingJson.remove("tmEntrance");
                  }
                  if (addressAfterCreatingJson.has("poi")) {
                    addressAfterCreatingJson.remove("poi");
                  }
                }
              }
            }

            // jsonRoot and parsedJson are the same object and the array was edited in place, so
            // this stores the same array under "addresses" again.
            jsonRoot.add("addresses", addressesArray);
          }
        }

        // Если для заказа выбраны доп. требования, формируем json из них
        List<Requirement> allRequirements = getCrewRequirements();
        // A null state list skips the leftover-state pass, and with setNull and addDefaults both
        // false only requirements whose values were changed are written.
        JsonElement jsonWithRequirements = addRequirementsArray(parsedJson, allRequirements,
            "attribute_values", null, false, false);

        jsonObject = (JsonObject) jsonWithRequirements;
      } else {
        jsonObject = null;
      }
    } catch (JsonParseException e) {
      ErrorLogger.getInstance().logException(e);
      jsonObject = null;
    }
    return jsonObject;
  }

  /**
   * Same body as buildOrderIdJson, but takes the id from a created order; finishOrder uses it.
   */
  public final JsonObject buildOrderIdJsonForCreated(CreatedOrder order) {
    JsonObject jsonObject;
    try {
      jsonObject = new JsonObject();
      jsonObject.addProperty("order_id", order.getOrderId());
    } catch (JsonSyntaxException e) {
      ErrorLogger.getInstance().logException(e);
      jsonObject = null;
    }
    return jsonObject;
  }

  /**
   * Returns null for a non-positive id; otherwise the body holds the id and the auction cost as
   * given, with no range check on the cost.
   */
  public JsonObject buildAuctionCostJson(long orderId, double auctionCost) {
    if (orderId <= 0) {
      return null;
    }

    JsonObject object = new JsonObject();
    object.addProperty("order_id", orderId);
    object.addProperty("auction_cost", auctionCost);

    return object;
  }

  public JsonObject buildUpdateOrderJson(long orderId, int crewGroupId) {

    if (orderId <= 0) {
      return null;
    }

    OrderFacade orderFacade = OrderFacade.getInstance();
    UpdatedOrder updatedOrder = orderFacade.getUpdatedOrder();
    UpdatedOrder order = updatedOrder == null ? new UpdatedOrder(orderId) : updatedOrder;

    // The ISO source time is rewritten as a 14-digit yyyyMMddHHmmss string, and Locale.US keeps
    // the digits ASCII whatever the device locale; a time of 09:05:07 ends the string with 090507.
    Calendar dateTime = DateTimeHelper.parseIsoCalendar(order.getSourceTimeIso());
    order.setSourceTime(
        new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(dateTime.getTime()));

    boolean chatAvailable = isChatAvailable();
    boolean orderModifiable = isOrderModifiable();

    // When chat or modification is possible the order is replaced by a new UpdatedOrder built with
    // the modifiability flag, so the object serialized and changed below is no longer the one read
    // from OrderFacade.
    if (chatAvailable || orderModifiable) {
      order = new UpdatedOrder(order, orderModifiable);
    }

    GsonBuilder gsonBuilder = new GsonBuilder();

    gsonBuilder.excludeFieldsWithoutExposeAnnotation();
    // Nulls are written only when neither chat nor modification is possible; in the other cases
    // Gson drops null fields.
    if (!chatAvailable && !orderModifiable) {
      gsonBuilder.serializeNulls();
    }

    String orderJson = gsonBuilder.create().toJson(order);
    JsonObject jsonObject = null;
    try {
      JsonElement parsedResult = JsonParser.parseString(orderJson);
      if (parsedResult != null) {

        JsonElement jsonWithSourceTime = parsedResult.getAsJsonObject();
        if (jsonWithSourceTime != null) {
          // Dropping source_time_iso8601 leaves only the reformatted source time in the body.
          jsonWithSourceTime.getAsJsonObject().remove("source_time_iso8601");
        } else {
          jsonWithSourceTime = parsedResult;
        }

        // With chat available the body is returned here, with no requirements array and before the
        // crew group fallback below.
        if (chatAvailable) {
          return jsonWithSourceTime.isJsonObject() ?
              (JsonObject) jsonWithSourceTime
              : null;
        }

        List<Requirement> allRequirements;

        // Online-payment orders use the combined requirements for the order's crew type; other
        // orders use the common requirements only.
        if (orderFacade.isOnlinePayment()) {
          allRequirements = RequirementsRepository.getInstance()
              .getCombinedRequirements(order.getUsedCrewType(), false);
        } else {
          allRequirements = RequirementsRepository.getInstance()
              .getCommonRequirements(false);
        }

        // Получаем JSON object с attributes
        JsonObject jsonWithRequirements;
        // With no requirement definitions the array comes from the order's recorded states, all
        // set to NULL_VALUE. Otherwise setNull follows a crew-group change and addDefaults follows
        // a requirements change, as reported by OrderFacade's comparator.
        if (allRequirements == null || allRequirements.isEmpty()) {
          jsonWithRequirements = addRequirementsToJson(jsonWithSourceTime, "requirements");
        } else {
          boolean setNullForNotSelected =
              orderFacade.isComparatorMatch(UpdatedOrder.OrderChangeType.CREW_GROUP);
          boolean addDefaults =
              orderFacade.isComparatorMatch(UpdatedOrder.OrderChangeType.REQUIREMENTS);

          jsonWithRequirements =
              addRequirementsArray(jsonWithSourceTime, allRequirements, "requirements",
                  order.getRequirementsStates(), setNullForNotSelected, addDefaults);
        }

        // The fallback crew group id is set after serialization, so it does not enter the JSON; it
        // is used by the isRequirementForCrewGroup check below.
        if (order.getCrewGroupId() == null) {
          order.setCrewGroupId(crewGroupId);
        }

        if (jsonWithRequirements != null) {
          JsonElement requirementsJson = jsonWithRequirements.get("requirements");
          if (requirementsJson != null && requirementsJson.isJsonArray()) {
            JsonArray requirementsJsonArray = requirementsJson.getAsJsonArray();
            // Only the first element is inspected. If it has keys, the whole array is dropped when
            // no requirement belongs to the order's crew group. If it has no keys the array is
            // dropped as well, while an empty array is kept.
            if (requirementsJsonArray != null
                && !requirementsJsonArray.isEmpty()
                && requirementsJsonArray.get(0) != null) {
              JsonObject element = (JsonObject) requirementsJsonArray.get(0);
              if (element != null) {
                Set<String> keys = element.keySet();
                if (keys != null && !keys.isEmpty()) {
                  // When allRequirements is null or empty isRequirementForCrewGroup returns false,
                  // so a state-based array whose first element has keys is always removed here.
                  if (!isRequirementForCrewGroup(order, allRequirements)) {
                    jsonWithRequirements.remove("requirements");
                  }
                } else {
                  jsonWithRequirements.remove("requirements");
                }
              }
            }
          }

          jsonObject = jsonWithRequirements;
        }
      }
    } catch (JsonParseException e) {
      ErrorLogger.getInstance().logException(e);
    }

    return jsonObject;
  }

  /**
   * Options are shown when any one of five sources allows something: tariff selection, prior
   * orders for the crew, comments, a non-friend order, or at least one requirement for the current
   * crew type. A null crew type only removes the requirements source.
   */
  public boolean shouldShowOptions() {
    boolean canSelectTariff = PaymentManager.getInstance().canSelectTariff();
    boolean canUsePriorOrders = OrderFacade.getInstance().canUsePriorOrdersForCrew();
    boolean commentAllowed = OrderFacade.getInstance().isCommentAllowed();
    boolean notFriendOrder = OrderFacade.getInstance().isNotFriendOrder();
    boolean hasAccessableRequirements = false;

    CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
    List<Requirement> requirements = null;
    if (currentCrewType != null) {
      requirements =
          RequirementsRepository.getInstance().getSortedCopy(currentCrewType);
    }

    if (requirements != null && !requirements.isEmpty()) {
      hasAccessableRequirements = true;
    }

    return canSelectTariff
        || canUsePriorOrders
        || commentAllowed
        || notFriendOrder
        || hasAccessableRequirements;
  }

  /**
   * Each logging method sends its event with an empty Bundle; the two bonus variants also log a
   * screen view, the map screen for the main event and the search screen for the payments event.
   */
  public final void logBonusActiveMain() {
    AnalyticsManager.getInstance().logEventWithBundle("on_bonus_active_main", new Bundle());
    AnalyticsManager.getInstance().logMapScreen();
  }

  public final void logBonusActivePayments() {
    AnalyticsManager.getInstance().logEventWithBundle("on_bonus_active_payments", new Bundle());
    AnalyticsManager.getInstance().logSearchScreen();
  }

  public final void logPenaltyOrderCancel() {
    AnalyticsManager.getInstance().logEventWithBundle("on_penalty_order_cancel", new Bundle());
  }

  /**
   * Deletes the stored acceleration value for an address; a null or empty id or type makes this a
   * no-op, matching the guards in getAccelerationValue.
   */
  public void removeAcceleration(String addressId, String addressType) {
    if (addressId == null || addressId.isEmpty()) {
      return;
    }

    if (addressType == null || addressType.isEmpty()) {
      return;
    }

    String accelerationKey = buildAccelerationKey(addressId, addressType);
    AppPreferences.remove(accelerationKey);
  }

  /**
   * Unlike remove and get, saving does not check its arguments, and a null id or type becomes the
   * text "null" inside the key through string concatenation.
   */
  public void saveAcceleration(String accelerationValue,
                               String addressId,
                               String addressType) {
    String accelerationKey = buildAccelerationKey(addressId, addressType);
    AppPreferences.putString(accelerationKey, accelerationValue);
  }

  /**
   * Serializes the request parameter with Gson and posts it with the given token. Returns true
   * only for an HTTP success whose body has code 0. Code 187 raises AccountBlockedException, and a
   * reply whose code cannot be read is logged and gives false. Invalid parameters or an empty
   * token throw IllegalArgumentException before any request is made.
   */
  public boolean acceptAuction(String authToken,
                               AuctionRequestParam requestParam) {
    if (requestParam == null || !requestParam.isValid()) {
      throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
    }

    if (authToken == null || authToken.isEmpty()) {
      throw new IllegalArgumentException("authToken cannot be null");
    }

    String jsonString = new Gson().toJson(requestParam);
    // getAsJsonObject requires the parameter to serialize to a JSON object.
    JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();

    final Response<JsonObject> response =
        ObsavanApiClient.getInstance().acceptAuction(authToken, jsonObject);

    boolean requestSuccess = false;
    if (response != null && response.isSuccessful()) {
      if (response.body() != null) {
        JsonObject jsonObjectResult = response.body();
        try {
          int code = jsonObjectResult.get("code").getAsInt();
          if (code == 187) {
            throw new AccountBlockedException();
          }

          requestSuccess = (code == 0);
        } catch (JsonParseException | IllegalStateException e) {
          ErrorLogger.getInstance().logException(e);
        }
      }
    }

    return requestSuccess;
  }

  /**
   * Posts orderId through setClientIsComing with the stored phone as auth token. Completes
   * normally only for reply code 0, and code 187 raises AccountBlockedException. A missing token,
   * a null response or body, a failed body build, parse errors and any other code all end in
   * IOException. Unlike acceptAuction, the HTTP status is not checked, only the presence of a
   * body.
   */
  public void notifyCrewClientIsComing(long orderId) throws IOException {
    String authToken = AuthManager.getInstance().getStoredPhone();

    if (authToken == null || authToken.isEmpty()) {
      ErrorLogger.getInstance().logError(OrderStateRequests.class,
          "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
      throw new IOException();
    }

    boolean requestSuccess = false;
    final JsonObject notifyOrderJson = buildOrderIdJson(orderId);
    if (notifyOrderJson != null) {
      final Response<JsonObject> response =
          ObsavanApiClient.getInstance().setClientIsComing(authToken, notifyOrderJson);

      if (response != null && response.body() != null) {
        JsonObject jsonObject = response.body();
        try {
          int code = jsonObject.get("code").getAsInt();
          if (code == 187) {
            throw new AccountBlockedException();
          }

          if (code == 0) {
            requestSuccess = true;
          }
        } catch (JsonParseException | IllegalStateException e) {
          ErrorLogger.getInstance().logException(e);
        }
      } else {
        ErrorLogger.getInstance().logError(OrderStateRequests.class,
            "Не удается выполнить запрос оповещения водителя, response или response.body null");
      }
    }

    if (!requestSuccess) {
      throw new IOException();
    }
  }

  /**
   * Unchecked exception thrown by connectClientAndDriver for any non-zero code other than 187 and
   * 179; as a RuntimeException it is not caught by that method's parse-error handler and reaches
   * the caller.
   */
  public static class ConnectRequestException extends RuntimeException {
    static final long serialVersionUID = 1L;
  }

  /**
   * Subclass thrown for code 179, so callers can catch it ahead of the general
   * ConnectRequestException.
   */
  public static class DriverBusyException extends ConnectRequestException {
  }

  /**
   * Decides whether the create request is an auction and at what cost. An explicit auction from
   * PaymentManager with a positive cost is used as is and returns early. Otherwise, when
   * OrderFacade's isOrderTypeBool holds and both the current crew type and the client allow
   * auction orders, the preliminary cost for that crew group becomes the auction cost. For
   * example, an auction order with cost 0 skips the first branch but may still become an auction
   * through the second. In all other cases the request comes back unchanged.
   */
  public final OrderForCreatingRequest applyAuctionCost(OrderForCreatingRequest orderForCreating) {
    OrderFacade orderFacade = OrderFacade.getInstance();
    PaymentManager paymentManager = PaymentManager.getInstance();
    CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
    ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
    double auctionCost = PaymentManager.getInstance().getAuctionCost();

    boolean auctionOrder = paymentManager.isAuctionOrder();
    boolean applicableAuctionOrder = auctionCost > 0.0;

    // Запрашиваем аукционный заказ
    if (auctionOrder && applicableAuctionOrder) {
      orderForCreating.setAuction(true);
      orderForCreating.setAuctionCost(auctionCost);
      return orderForCreating;
    }

    if (orderFacade.isOrderTypeBool()
        && currentCrewType != null
        && currentCrewType.canUseAuctionOrders()
        && clientInfo != null
        && clientInfo.canUseAuctionOrders()) {
      OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();
      // Beyond the outer checks, only a non-null preliminary info is newly required here.
      if (preliminaryInfo != null
          && clientInfo.canUseAuctionOrders()
          && currentCrewType.canUseAuctionOrders()) {
        auctionCost = preliminaryInfo.getCostForCrewGroup(currentCrewType).getCost();
        orderForCreating.setAuction(true);
        orderForCreating.setAuctionCost(auctionCost);
      }
    }

    return orderForCreating;
  }

  /**
   * Posts update parameters with the stored phone token. Code 0 returns a result with only the
   * code set, and 187 raises AccountBlockedException. Other codes also copy message,
   * incorrect_field and can_create_order from a "data" object when present. A null response or
   * body, or an unreadable code, is logged and reported as UpdatedOrder.ATTR_ERROR with an empty
   * message. Null params or a missing token throw IllegalStateException.
   */
  public UpdatedOrder.UpdateResult updateOrderRemote(JsonObject orderParams) {
    if (orderParams == null) {
      throw new IllegalStateException("order update param cannot be null");
    }

    String authToken = AuthManager.getInstance().getStoredPhone();
    if (authToken == null || authToken.isEmpty()) {
      throw new IllegalStateException("auth token cannot be null");
    }

    final Response<JsonObject> response =
        ObsavanApiClient.getInstance().updateOrder(authToken, orderParams);

    if (response != null && response.body() != null) {
      JsonObject jsonObject = response.body();
      try {
        int code = jsonObject.get("code").getAsInt();
        UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
        result.code = code;

        if (code == 0) {
          return result;
        }

        if (code == 187) {
          throw new AccountBlockedException();
        }

        // В случае ошибки, проверяем доп. объект с информацией
        JsonElement data = jsonObject.get("data");
        if (data != null && data.isJsonObject()) {
          JsonElement message = data.getAsJsonObject().get("message");
          JsonElement incorrectField = data.getAsJsonObject().get("incorrect_field");
          JsonElement canCreateOrder = data.getAsJsonObject().get("can_create_order");

          if (message != null) {
            result.message = message.getAsString();
          }

          if (incorrectField != null) {
            result.incorrectField = incorrectField.getAsString();
          }

          if (canCreateOrder != null) {
            result.canCreateOrder = canCreateOrder.getAsBoolean();
          }
        }

        return result;
      } catch (JsonParseException | IllegalStateException e) {
        ErrorLogger.getInstance().logException(e);
      }
    }

    ErrorLogger.getInstance().logError(OrderManager.class,
        "Не удалось выполнить метод обновления заказа, response или response.body null");

    UpdatedOrder.UpdateResult updateResult = new UpdatedOrder.UpdateResult();
    updateResult.code = UpdatedOrder.ATTR_ERROR;
    updateResult.message = "";
    return updateResult;
  }

  /**
   * Applies the bonus choice to the create request. With bonuses selected and a sum of 0, only the
   * use-bonus flag is set. A positive sum is capped by the auction cost for an auction order, by
   * the auction cost when an auction is applicable, falling back to the preliminary cost when that
   * is not positive, and by the preliminary cost otherwise. A bonus of 300 against a preliminary
   * cost of 250 sends 250. Then one event is logged, the payments variant when the SBP flag is
   * set, else the main variant when a bonus is applied.
   */
  public final OrderForCreatingRequest applyBonus(OrderForCreatingRequest orderForCreating) {
    PaymentManager paymentManager = PaymentManager.getInstance();
    PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
    double bonusSumm = paymentOptions.getBonusSum();

    if (paymentOptions.useBonus()) {

      if (paymentOptions.getBonusSum() == 0) {
        orderForCreating.setClientUseBonus(true);
      } else if (paymentOptions.getBonusSum() > 0) {

        double auctionCost = PaymentManager.getInstance().getAuctionCost();
        boolean isAuction = PaymentManager.getInstance().isAuctionOrder();

        boolean auctionApplicable = OrderFacade.getInstance().isAuctionApplicable();

        if (isAuction) {
          // Если запрашиваем аукционный заказ - проверяем бонусы по стоимости аукционного заказа
          orderForCreating.setBonusSum(Math.min(bonusSumm, auctionCost));
        } else {
          if (auctionApplicable) {
            // Если аукцион применим для тарифа - проверяем бонусы по стоимости аукциона по тарифу
            double crewCost =
                !(auctionCost > 0) ? orderForCreating.getPreliminaryCost() : auctionCost;
            orderForCreating.setBonusSum(Math.min(bonusSumm, crewCost));
          } else {
            // Обычный или предварительный заказ - проверяем бонусы по цене предварительного расчета
            orderForCreating.setBonusSum(Math.min(bonusSumm, orderForCreating.getPreliminaryCost()));
          }
        }
      }

      if (paymentManager.isSbpFlag()) {
        logBonusActivePayments();
      } else if (paymentManager.isBonusApplied()) {
        logBonusActiveMain();
      }
    }
    return orderForCreating;
  }

  /**
   * When the uncreated order has no addresses, a placeholder departure built from a
   * SuggestedAddress with empty text and the "map" argument is stored in OrderFacade; a null order
   * or one with addresses is left alone.
   */
  public final void ensureAddressExists(UncreatedOrder uncreatedOrder) {
    if (uncreatedOrder == null) { return; }

    List<AddressBeforeCreating> currentAddresses = uncreatedOrder.getAddresses();
    if (currentAddresses == null || currentAddresses.size() == 0) {
      SuggestedAddress emptySuggestedAddr = new SuggestedAddress("");
      AddressBeforeCreating incorrectAddress =
          new AddressBeforeCreating(emptySuggestedAddr, "map");

      // сохраняем в ОрдерФасаде исходное начальное значение адреса подачи
      OrderFacade.getInstance().setDepartureAddress(incorrectAddress);
    }
  }

  /**
   * Marks the request as combinable only when the client, the current crew type and
   * DraraRexManager all allow combined orders; a missing client or crew type leaves the flag as
   * built.
   */
  public final OrderForCreatingRequest applyCombinedFlag(OrderForCreatingRequest orderForCreating) {
    ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
    CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
    boolean canUseCombinedOrders = DraraRexManager.getInstance().isCombinedOrdersEnabled();

    if (currentClient != null
        && currentCrewType != null
        && currentClient.isUseCombinedOrders()
        && currentCrewType.isUseCombinedOrders()
        && canUseCombinedOrders) {
      orderForCreating.setCanBeCombined(true);
    }

    return orderForCreating;
  }

  /**
   * Resolves the crew group for the create request. A FakeCrewType is first exchanged through
   * findHiddenCrewType. If the result is still fake and the sorted list has no visible entry that
   * is not isJaldaTo, findCrewTypeInList picks one. The crew id is 0 for auto search, else the
   * selected crew's id, and delivery crew types keep only the first address.
   */
  public final OrderForCreatingRequest applyCrewGroup(UncreatedOrder uncreatedOrder,
                                                      OrderForCreatingRequest orderForCreating) {
    CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
    if (crewType instanceof FakeCrewType) {
      crewType = DraraRexManager.getInstance().findHiddenCrewType(crewType);
    }

    List<CrewType> allDraraRex = DraraRexManager.getInstance().getSortedAllDraraRex();
    if (allDraraRex != null && !allDraraRex.isEmpty() && crewType instanceof FakeCrewType) {
      boolean crewTypeAvailable = false;
      for (CrewType item : allDraraRex) {
        if (item == null) {
          continue;
        }

        if (!item.isHidden() && !item.isJaldaTo()) {
          crewTypeAvailable = true;
          break;
        }
      }

      if (!crewTypeAvailable) {
        crewType = DraraRexManager.getInstance().findCrewTypeInList(allDraraRex);
      }
    }

    if (crewType != null) {
      orderForCreating.setCrewGroup(crewType.getCrewTypeId());
    }

    // Auto search wins over a selected crew; with neither, the crew id stays as the request built
    // it.
    if (uncreatedOrder.isUseAutoSearch()) {
      orderForCreating.setCrewId(0);
    } else if (uncreatedOrder.getSelectedCrew() != null) {
      orderForCreating.setCrewId(uncreatedOrder.getSelectedCrew().getId());
    }

    // для тарифа доставки отправляем только первый адрес из массива
    if (crewType != null && crewType.isDeliveryType()) {
      List<AddressAfterCreating> addresses = orderForCreating.getAddresses();
      if (!ArrayUtils.isNullOrEmpty(addresses)) {
        // subList returns a view backed by the request's original address list rather than a
        // separate copy.
        addresses = addresses.subList(0, 1);
        orderForCreating.setAddresses(addresses);
      }
    }

    return orderForCreating;
  }

  /**
   * Sets the payment fields of the create request. Each method counts as applied only when
   * selected in the options and allowed by PaymentManager, and any applied method sets
   * clientUseBankCard. At most one auto-payment block is chosen, checked in the order SberPay,
   * SBP, plain card, Google Pay, QR. When bank-card use is set, the block is enriched with the
   * selected card's brand, type, issuing bank and cached discount.
   */
  public final OrderForCreatingRequest applyPayment(OrderForCreatingRequest orderForCreating) {
    PaymentManager paymentManager = PaymentManager.getInstance();
    orderForCreating.setCashless(paymentManager.getPaymentOptions().useCashless());

    String paymentCardId = paymentManager.getPaymentOptions().getUseCard();
    // A card counts as applied only if its id is found in getPaymentCards, which for family
    // accounts lists the gate owner's cards.
    boolean isCardPaymentApplied = paymentManager.getPaymentOptions().useCard()
        && !TextUtils.isEmpty(paymentCardId)
        && isCardInList(paymentCardId, getPaymentCards());

    boolean isGooglePayPaymentApplied = paymentManager.getPaymentOptions().useGooglePay()
        && paymentManager.isGooglePayEnabled();

    boolean isQRPaymentApplied = paymentManager.getPaymentOptions().useQR()
        && paymentManager.isQrPaymentEnabled();

    boolean isSberPayPaymentApplied = paymentManager.getPaymentOptions().useSberPay()
        && paymentManager.isSberPayAvailable();

    // The ternary binds looser than &&, so this reads as (available && family) ? family SBP option
    // : plain SBP option; a non-family client or an unavailable payment system always uses
    // useSbpPay.
    boolean isSbpPaymentApplied = paymentManager.isPaymentSystemAvailable()
        && isFamilyAccount()
        ? paymentManager.getPaymentOptions().useFamilySbpPay()
        : paymentManager.getPaymentOptions().useSbpPay();

    orderForCreating.setClientUseBankCard(isCardPaymentApplied
        || isGooglePayPaymentApplied
        || isQRPaymentApplied
        || isSberPayPaymentApplied
        || isSbpPaymentApplied);

    // The SberPay and SBP blocks also need an applied card. They carry the card id only when
    // SberPay is enabled, or for SBP when the payment system is available without a cashless
    // promo, and otherwise a null id with the method name.
    if (isSberPayPaymentApplied && !TextUtils.isEmpty(paymentCardId) && isCardPaymentApplied) {
      String sberPayCardId = paymentManager.isSberPayEnabled() ? paymentCardId : null;
      OrderForCreatingRequest.AutoPaymentForCreating autoPayment =
          new OrderForCreatingRequest.AutoPaymentForCreating(sberPayCardId,
              paymentManager.getCurrencySymbol(),
              "sber_pay");
      orderForCreating.setAutoPayment(autoPayment);
    } else if (isSbpPaymentApplied && !TextUtils.isEmpty(paymentCardId) && isCardPaymentApplied) {
      String sbpCardId = paymentManager.isPaymentSystemAvailable()
          && !paymentManager.isCashlessPromo()
          ? paymentCardId
          : null;
      OrderForCreatingRequest.AutoPaymentForCreating autoPayment =
          new OrderForCreatingRequest.AutoPaymentForCreating(sbpCardId,
              paymentManager.getCurrencySymbol(),
              "sbp");
      orderForCreating.setAutoPayment(autoPayment);
    } else if (isCardPaymentApplied
        && !isSberPayPaymentApplied
        && !isQRPaymentApplied
        && !isGooglePayPaymentApplied
        && !isSbpPaymentApplied
        && !TextUtils.isEmpty(paymentCardId)) {
      String cardId = paymentManager.isCardPaymentUsed() ? paymentCardId : null;
      OrderForCreatingRequest.AutoPaymentForCreating autoPayment =
          new OrderForCreatingRequest.AutoPaymentForCreating(cardId,
              paymentManager.getCurrencySymbol(),
              "card");
      orderForCreating.setAutoPayment(autoPayment);
    } else if (paymentManager.isGooglePayNoAuction() && isGooglePayPaymentApplied) {
      GpayTransaction transaction = paymentManager.getPaymentOptions().getGPayTransaction();

      // Проверяем кард ID, иначе такой Gpay нам не нужен
      if (transaction != null && !TextUtils.isEmpty(transaction.getCardId())) {
        OrderForCreatingRequest.AutoPaymentForCreating autoPayment =
            new OrderForCreatingRequest.AutoPaymentForCreating(transaction.getCardId(),
                paymentManager.getCurrencySymbol(),
                "gpay");
        orderForCreating.setAutoPayment(autoPayment);
      }
    } else if (isQRPaymentApplied) {
      OrderForCreatingRequest.AutoPaymentForCreating autoPayment =
          new OrderForCreatingRequest.AutoPaymentForCreating(null,
              paymentManager.getCurrencySymbol(),
              "qr");
      orderForCreating.setAutoPayment(autoPayment);
    }

    if (orderForCreating.isClientUseBankCard()) {
      // Card details come from PaymentManager.getCards, not from getPaymentCards used above; a
      // null paymentCardId matches no card.
      List<CardForStorage> selectedCardForOrder = paymentManager.getCards();
      CardForStorage cardForStorage = null;
      if (!ArrayUtils.isNullOrEmpty(selectedCardForOrder)) {
        for (CardForStorage card : selectedCardForOrder) {
          if (card == null) {
            continue;
          }

          if (card.getCardId().equals(paymentCardId)) {
            cardForStorage = card;
            break;
          }
        }
      }

      // Enrichment only changes an existing block, so when no block was chosen above nothing is
      // added; null or empty card attributes are skipped.
      if (cardForStorage != null) {
        OrderForCreatingRequest.AutoPaymentForCreating autoPayment =
            orderForCreating.getAutoPayment();

        if (autoPayment != null) {
          String cardBrand = cardForStorage.getBrand();
          String cardBankProduct = cardForStorage.getBrandSubtype();
          String cardIssueBank = cardForStorage.getIssueBank();
          String cachedDiscount = paymentManager.getCachedDiscount(cardForStorage.getCardId());

          if (cardBrand != null && !cardBrand.isEmpty()) {
            autoPayment.setCardBrand(cardBrand);
          }

          if (cardBankProduct != null && !cardBankProduct.isEmpty()) {
            autoPayment.setCardType(cardBankProduct);
          }

          if (cardIssueBank != null && !cardIssueBank.isEmpty()) {
            autoPayment.setCardIssueBank(cardIssueBank);
          }

          if (cachedDiscount != null && !cachedDiscount.isEmpty()) {
            autoPayment.setPaySystemDiscountInfo(Discount.fromJson(cachedDiscount));
          }

          orderForCreating.setAutoPayment(autoPayment);
        }
      }
    }

    return orderForCreating;
  }

  /**
   * The dial phone from OrderFacade is sent only when non-empty and accepted by
   * matchesStoredCredentials with the stored country code; otherwise the field stays as built.
   */
  public final OrderForCreatingRequest applyPhoneToDial(OrderForCreatingRequest orderForCreating) {
    // номер телефона для звонка в заказе
    String phoneToDial = OrderFacade.getInstance().getPhoneToDial();
    if (!TextUtils.isEmpty(phoneToDial) &&
        AuthManager.getInstance().matchesStoredCredentials(
            phoneToDial, AuthManager.getInstance().getCountryCode())) {
      orderForCreating.setPhoneToDial(phoneToDial);
    }

    return orderForCreating;
  }

  /**
   * Fills referral, promo and partner data. The referral code is taken from PromoCodeController,
   * then AuthManager's link code, then the session profile's code, and is set even when all are
   * empty or null. Partner fields come from the partner link, and a ready compare link is applied
   * afterwards, so when both are ready the compare link's values win.
   */
  public final OrderForCreatingRequest applyReferralAndPromo(OrderForCreatingRequest orderForCreating) {
    // реферальная ссылка:  sessionId или code
    String code = PromoCodeController.getInstance().getReferralCode();

    if (code == null || code.isEmpty()) {
      code = AuthManager.getInstance().getLinkCode();
    }

    if (code == null || code.isEmpty()) {
      ReferralData referralData = AuthManager.getInstance().getSessionProfile();
      if (referralData != null) {
        code = referralData.getCode();
      }
    }

    orderForCreating.setReferralCode(code);

    // промо-код
    String promoCode = PromoCodeController.getInstance().getSelectedCode();
    if (promoCode != null && !promoCode.isEmpty()) {
      orderForCreating.setPromoCode(promoCode);
    }

    // партнёрская ссылка
    if (PromoCodeController.getInstance().isPartnerLinkReady()) {
      PartnerLink partnerLink = PromoCodeController.getInstance().getPartnerLink();
      orderForCreating.setPartnerId(partnerLink.getPartnerId());
      orderForCreating.setPartnerInternalCode(partnerLink.getPartnerCode());
    }

    // ссылка на сервис сравнения
    if (PromoCodeController.getInstance().isCompareLinkReady()) {
      CompareTaxiLink compareTaxiLink = PromoCodeController.getInstance().getCompareTaxiLink();
      orderForCreating.setPartnerId(compareTaxiLink.getPartnerId());
      orderForCreating.setPartnerInternalCode(compareTaxiLink.getPartnerCode());
    }

    return orderForCreating;
  }

  /**
   * Reads the flag from OrderFacade's uncreated order rather than from an argument; with no such
   * order the flag stays as built.
   */
  public final OrderForCreatingRequest applyCustomValidate(OrderForCreatingRequest orderForCreating) {
    UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
    if (uncreatedOrder != null) {
      orderForCreating.setNeedCustomValidate(uncreatedOrder.isNeedCustomValidate());
    }

    return orderForCreating;
  }

  /**
   * Decides whether requirements apply to the order's crew group. Empty requirements or a null
   * order give false, and a missing or non-positive crew group id gives true. Otherwise the result
   * is true when any requirement lists that group id. Group 5 with a requirement listing [3, 5]
   * gives true, and with only [3] it gives false.
   */
  public final boolean isRequirementForCrewGroup(UpdatedOrder order,
                                                 List<Requirement> requirements) {
    if (requirements == null || requirements.isEmpty() || order == null) { return false; }

    int crewGroupId = (order.getCrewGroupId() != null) ? order.getCrewGroupId() : -1;

    if (crewGroupId <= 0) { return true; }

    for (Requirement requirement : requirements) {
      if (requirement == null) { continue; }

      List<Integer> crewGroups = requirement.getCrewGroups();
      if (crewGroups == null || crewGroups.isEmpty()) { continue; }

      for (Integer groupId : crewGroups) {
        // groupId is unboxed for the comparison with the int, so values are compared rather than
        // Integer identities.
        if (groupId == crewGroupId) { return true; }
      }
    }

    return false;
  }

  /**
   * Mirrors acceptAuction against the cancelAuction endpoint: the same argument checks, the same
   * body serialization, and true only for an HTTP success with code 0.
   */
  public boolean cancelAuction(String authToken,
                               AuctionRequestParam requestParam) {

    if (requestParam == null || !requestParam.isValid()) {
      throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
    }

    if (authToken == null || authToken.isEmpty()) {
      throw new IllegalArgumentException("authToken cannot be null");
    }

    String jsonString = new Gson().toJson(requestParam);
    JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();

    final Response<JsonObject> response =
        ObsavanApiClient.getInstance().cancelAuction(authToken, jsonObject);

    boolean requestSuccess = false;
    if (response != null && response.isSuccessful()) {
      if (response.body() != null) {
        JsonObject jsonObjectResult = response.body();
        try {
          int code = jsonObjectResult.get("code").getAsInt();
          if (code == 187) {
            throw new AccountBlockedException();
          }

          requestSuccess = (code == 0);
        } catch (JsonParseException | IllegalStateException e) {
          ErrorLogger.getInstance().logException(e);
        }
      }
    }

    return requestSuccess;
  }

  /**
   * Cancels an order, sending the penalty cached in CancelingRepository. Code 0 succeeds and logs
   * a penalty event when the penalty is positive. Code 187 raises AccountBlockedException, 169
   * raises CancelOrderException, and any other code throws an IOException that leaves directly
   * because the catch only handles parse errors. A missing token, body or parameters, or an
   * unreadable code, also end in IOException after logging.
   */
  public void cancelOrder(CreatedOrder order) throws IOException {
    String authToken = AuthManager.getInstance().getStoredPhone();
    boolean cancelRequestSuccess = false;
    double penaltyCost = CancelingRepository.getInstance().getCachedValue();

    if (authToken == null
        || authToken.isEmpty()) {
      throw new IOException("request param error");
    }

    JsonObject cancelOrderJson = buildCancelPenaltyJson(order, penaltyCost);

    if (cancelOrderJson != null) {
      final Response<JsonObject> response =
          ObsavanApiClient.getInstance().cancelOrder(authToken, cancelOrderJson);
      if (response != null && response.body() != null) {
        JsonObject jsonObject = response.body();
        try {
          int code = jsonObject.get("code").getAsInt();
          if (code == 187) {
            throw new AccountBlockedException();
          } else if (code == 169) {
            throw new CancelOrderException();
          } else if (code == 0) {
            cancelRequestSuccess = true;

            if (penaltyCost > 0) {
              logPenaltyOrderCancel();
            }
          } else {
            throw new IOException();
          }
        } catch (JsonParseException | IllegalStateException e) {
          ErrorLogger.getInstance().logException(e);
        }
      } else {
        ErrorLogger.getInstance().logError(OrderStateRequests.class,
            "Не удается выполнить метод отмены заказа, response или response.body null");
      }
    } else {
      ErrorLogger.getInstance().logError(OrderStateRequests.class,
          "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
    }

    if (!cancelRequestSuccess) {
      throw new IOException("request param error");
    }
  }

  /**
   * Finishes an order through clientFinishOrder with the same code handling as cancelOrder minus
   * the penalty: 0 succeeds, 187 raises AccountBlockedException, other codes throw IOException,
   * and a missing token, body or parameters end in IOException after logging.
   */
  public void finishOrder(CreatedOrder order) throws IOException {
    String authToken = AuthManager.getInstance().getStoredPhone();
    boolean cancelRequestSuccess = false;

    if (authToken == null
        || authToken.isEmpty()) {
      throw new IOException("request param error");
    }

    JsonObject finishOrderJson = buildOrderIdJsonForCreated(order);

    if (finishOrderJson != null) {
      final Response<JsonObject> response =
          ObsavanApiClient.getInstance().clientFinishOrder(authToken, finishOrderJson);
      if (response != null && response.body() != null) {
        JsonObject jsonObject = response.body();
        try {
          int code = jsonObject.get("code").getAsInt();
          if (code == 187) {
            throw new AccountBlockedException();
          } else if (code == 0) {
            cancelRequestSuccess = true;
          } else {
            throw new IOException("request unsuccessful");
          }
        } catch (JsonParseException | IllegalStateException e) {
          ErrorLogger.getInstance().logException(e);
        }
      } else {
        ErrorLogger.getInstance().logError(OrderStateRequests.class,
            "Не удается выполнить метод отмены заказа, response или response.body null");
      }
    } else {
      ErrorLogger.getInstance().logError(OrderStateRequests.class,
          "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
    }

    if (!cancelRequestSuccess) {
      throw new IOException("request param error");
    }
  }

  /**
   * Sends orderId through connectClientAndDriver. The token is checked before the id, so a missing
   * token gives IOException even for an invalid id, which otherwise throws IllegalStateException.
   * Code 0 succeeds, while 187, 179 and any other code raise AccountBlockedException,
   * DriverBusyException and ConnectRequestException, which escape the parse-error catch. A null
   * response or body ends in IOException.
   */
  public void connectClientAndDriver(long orderId) throws IOException {
    String authToken = AuthManager.getInstance().getStoredPhone();
    boolean connectRequestSuccess = false;

    if (authToken == null
        || authToken.isEmpty()) {
      ErrorLogger.getInstance().logError(OrderStateRequests.class,
          "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
      throw new IOException();
    }

    if (orderId <= 0) {
      throw new IllegalStateException("invalid order id error");
    }

    final JsonObject connectOrderJson = buildOrderIdJson(orderId);
    if (connectOrderJson != null) {
      final Response<JsonObject> response =
          ObsavanApiClient.getInstance().connectClientAndDriver(authToken, connectOrderJson);
      if (response != null && response.body() != null) {
        JsonObject jsonObject = response.body();
        try {
          int code = jsonObject.get("code").getAsInt();
          if (code == 0) {
            connectRequestSuccess = true;
          } else if (code == 187) {
            throw new AccountBlockedException();
          } else if (code == 179) {
            throw new DriverBusyException();
          } else {
            throw new ConnectRequestException();
          }
        } catch (JsonParseException | IllegalStateException e) {
          ErrorLogger.getInstance().logException(e);
        }
      } else {
        ErrorLogger.getInstance().logError(OrderStateRequests.class,
            "Не удается выполнить запрос соеденения с водителем, response или response.body null");
      }
    }

    if (!connectRequestSuccess) {
      throw new IOException();
    }
  }

  /**
   * Creates an order: checks the token, the order and its GUID, builds the body with
   * buildCreateOrderJson and posts it with the GUID string. Code 187 raises
   * AccountBlockedException, and any other reply is parsed into OrderForCreatingResponse, so
   * non-zero codes reach the caller inside the response. A null response or body, or a reply that
   * does not fit the response class, is logged and reported as a response with code -1.
   */
  public OrderForCreatingResponse createOrder(String authToken, UncreatedOrder uncreatedOrder) {

    if (authToken == null || authToken.isEmpty()) {
      throw new IllegalStateException("authToken cannot be null");
    }

    if (uncreatedOrder == null) {
      throw new IllegalStateException("uncreated order cannot be null");
    }

    if (uncreatedOrder.getCurrentGuid() == null) {
      throw new IllegalStateException("order creation guid cannot be null");
    }

    JsonObject createOrderJson = buildCreateOrderJson(uncreatedOrder);

    if (createOrderJson == null) {
      throw new IllegalStateException("request param error");
    }

    final Response<JsonObject> response =
        ObsavanApiClient.getInstance().createOrder(authToken,
            uncreatedOrder.getCurrentGuid().toString(), createOrderJson);

    if (response != null && response.body() != null) {
      JsonObject jsonObject = response.body();
      int code = jsonObject.get("code").getAsInt();
      if (code == 187) {
        throw new AccountBlockedException();
      } else {
        try {
          // excludeFieldsWithModifiers replaces Gson's default exclusions, so final, transient and
          // static fields of the response class are all left untouched during parsing.
          OrderForCreatingResponse orderResponse =
              new GsonBuilder()
                  .excludeFieldsWithModifiers(
                      Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                  .create()
                  .fromJson(jsonObject, OrderForCreatingResponse.class);
          return orderResponse;
        } catch (JsonSyntaxException e) {
          ErrorLogger.getInstance().logException(e);
        }
      }
    }

    ErrorLogger.getInstance().logError(OrderManager.class,
        "Не удалось выполнить метод создания заказа, response или response.body null");

    OrderForCreatingResponse errorResponse = new OrderForCreatingResponse();
    errorResponse.setCode(-1);
    return errorResponse;
  }

  /**
   * Returns the stored acceleration value, or null for a null or empty id or type without reading
   * preferences.
   */
  public String getAccelerationValue(String addressId, String addressType) {
    if (addressId == null || addressId.isEmpty()) {
      return null;
    }

    if (addressType == null || addressType.isEmpty()) {
      return null;
    }

    String accelerationKey = buildAccelerationKey(addressId, addressType);
    return AppPreferences.getString2(accelerationKey);
  }

  /**
   * The key is the fixed prefix followed directly by id and type with no separator; id "42" with
   * type "work" gives "current_acceleration42work".
   */
  public final String buildAccelerationKey(String addressId,
                                           String addressType) {
    String prefix = "current_acceleration";
    return prefix + addressId + addressType;
  }

  /**
   * For a family account of a simple user, the cards of its payment gate owner are returned. Other
   * clients get PaymentManager's own cards, and with no current client a new empty list is
   * returned.
   */
  public final List<CardForStorage> getPaymentCards() {
    ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

    if (clientInfo != null) {
      if (clientInfo.isFamilyAccountForSimpleUser()) {
        String anotherClientGateName = clientInfo.getPaymentGateOwnerId();
        return PaymentManager.getInstance().getCardsForGate(anotherClientGateName);
      } else {
        return PaymentManager.getInstance().getCards();
      }
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Same rule as getPaymentCards, but for the client owning the created order, looked up by id; a
   * missing order, a non-positive id or an unknown client gives an empty list.
   */
  public List<CardForStorage> getClientPaymentCards() {
    CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

    if (createdOrder != null) {
      int orderClientId = createdOrder.getClientId();
      if (orderClientId > 0) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().findClientById(orderClientId);
        if (clientInfo != null) {
          if (clientInfo.isFamilyAccountForSimpleUser()) {
            String anotherClientGateName = clientInfo.getPaymentGateOwnerId();
            return PaymentManager.getInstance().getCardsForGate(anotherClientGateName);
          } else {
            return PaymentManager.getInstance().getCards();
          }
        }
      }
    }

    return new ArrayList<CardForStorage>();
  }

  /**
   * Fetches the client agreement text for an order. The id is checked before the token, and both
   * failures throw IllegalArgumentException. Code 0 yields data.client_agreement, 187 raises
   * AccountBlockedException, and other codes throw IOException with the code as message. Parse
   * failures are logged, and any path that leaves the text null or empty, an HTTP failure
   * included, ends in IOException.
   */
  public String fetchClientAgreement(String authToken, long orderId) throws IOException {
    if (orderId <= 0) {
      throw new IllegalArgumentException("invalid order id error");
    }

    if (authToken == null || authToken.isEmpty()) {
      throw new IllegalArgumentException("authToken cannot be null");
    }

    String clientAgreement = null;

    final Response<JsonObject> response =
        ObsavanApiClient.getInstance().getClientAgreement(authToken, orderId);

    if (response != null) {
      if (response.isSuccessful()) {
        if (response.body() != null) {
          JsonObject jsonObject = response.body();
          try {
            int code = jsonObject.get("code").getAsInt();
            if (code == 0) {
              JsonElement data = jsonObject.get("data").getAsJsonObject();
              JsonElement clientAgreementElement = data.getAsJsonObject().get("client_agreement");
              clientAgreement = clientAgreementElement.getAsString();
            } else {
              if (code == 187) {
                throw new AccountBlockedException();
              }

              throw new IOException(String.valueOf(code));
            }
          } catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().logException(e);
          }
        }
      }
    }

    if (clientAgreement == null || clientAgreement.isEmpty()) {
      throw new IOException("client agreement empty error");
    }

    return clientAgreement;
  }

  /**
   * Mutates and returns the same state object with the route attached; fetchOrderRoute can throw a
   * checked IOException here although neither method declares it.
   */
  public OrderForStateResponse attachOrderTrack(OrderForStateResponse state) {
    state.setOrderTrack(fetchOrderRoute(state.getOrderId()));
    return state;
  }


  /**
   * Loads the actual route of an order from data.route as a list of map positions. Codes 116 and
   * 104 give an empty list, 187 raises AccountBlockedException, and other codes or a missing body
   * throw IOException. Parse errors are logged and then reported as the body IOException.
   * Everything thrown, the argument checks' IllegalArgumentException included, passes through the
   * outer catch and sneakyThrow, so checked exceptions leave undeclared.
   */
  public ArrayList<MapGeoPosition> fetchOrderRoute(long orderId) {
    try {
      String authToken = AuthManager.getInstance().getStoredPhone();

      if (orderId <= 0) {
        throw new IllegalArgumentException("order id cannot be empty");
      }

      if (TextUtils.isEmpty(authToken)) {
        throw new IllegalArgumentException("unauthorized access");
      }

      String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
      Response<JsonObject> jsonObjectResponse =
          ObsavanApiClient.getInstance().getFactOrderRoute(orderId, authToken, vtmKey);

      if (jsonObjectResponse != null && jsonObjectResponse.body() != null) {
        JsonObject jsonObject = jsonObjectResponse.body();
        try {
          int code = jsonObject.get("code").getAsInt();

          if (code == 0) {
            JsonElement data = jsonObject.get("data").getAsJsonObject();
            JsonArray route = data.getAsJsonObject().get("route").getAsJsonArray();
            Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds MapGeoPosition objects rather than generic maps.
            Type type = new TypeToken<ArrayList<MapGeoPosition>>(){}.getType();
            ArrayList<MapGeoPosition> orderTrack = gson.fromJson(route, type);
            return orderTrack;
          } else {
            if (code == 187) {
              throw new AccountBlockedException();
            } else if (code == 116 || code == 104) {
              return new ArrayList<>();
            } else {
              throw new IOException("unsuccessful request");
            }
          }
        } catch (JsonParseException | IllegalStateException e) {
          ErrorLogger.getInstance().logException(e);
        }
      }

      throw new IOException("request body = null");
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Fetches the frame URL for an order, using the stored phone as token and a services group read
   * from string resources. Code 0 returns data.order_frame_url, and 187 raises
   * AccountBlockedException. Every other outcome, other codes and logged parse errors included,
   * ends in IOException("request error").
   */
  public String fetchOrderFrameUrl(long orderId) throws IOException {
    if (orderId <= 0) {
      throw new IllegalArgumentException("invalid order id error");
    }

    String storedPhone = AuthManager.getInstance().getStoredPhone();

    if (storedPhone == null || storedPhone.isEmpty()) {
      throw new IllegalArgumentException("authToken cannot be null");
    }

    String servicesGroup =
        ObsavanApplication.getApplication().getString(R.string.virtual_services_list_key);
    // An empty services group from resources is rejected before any request is made.
    if (servicesGroup.isEmpty()) {
      throw new IllegalArgumentException("group key cannot be null");
    }

    Response<JsonObject> jsonObjectResponse = ObsavanApiClient.getInstance()
        .getOrderFrameUrl(String.valueOf(orderId), storedPhone, servicesGroup);

    if (jsonObjectResponse != null && jsonObjectResponse.body() != null) {
      JsonObject jsonObject = jsonObjectResponse.body();
      try {
        int code = jsonObject.get("code").getAsInt();

        if (code == 0) {
          JsonElement data = jsonObject.get("data").getAsJsonObject();
          JsonElement orderFrameUrl = data.getAsJsonObject().get("order_frame_url");
          return orderFrameUrl.getAsString();
        }

        if (code == 187) {
          throw new AccountBlockedException();
        }
      } catch (JsonParseException | IllegalStateException e) {
        ErrorLogger.getInstance().logException(e);
      }
    }

    throw new IOException("request error");
  }

  // пробрасывает проверяемое исключение без объявления в сигнатуре метода
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at call sites and the cast is erased at runtime, so the
    // original Throwable is thrown unchanged; the RuntimeException return type only lets callers
    // write throw sneakyThrow(e), and the method never returns normally.
    throw (T) thrown;
  }

}
