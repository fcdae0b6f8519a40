/*
 * Turns the server's requirements response into a ListRequirements. deserialize reads the optional
 * timestamp and the data.crew_props array and hands the array to parseRequirements. There, a plain
 * Gson maps each element into a Requirement, and its value.default_value is normalised into a
 * small object holding bool_value, num_value or str_value. A second switch on the value type
 * copies that value into both the current and default value before the requirement is added.
 * Elements with a missing or null default, or with an unhandled type, are left out.
 */
package com.zenrenix.obsavan.provider.requirements_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.ArrayUtils;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

public class ListRequirementsDeserializer implements JsonDeserializer<ListRequirements> {
  @Override
  public ListRequirements deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    JsonObject parsedJsonObject = json.getAsJsonObject();
    // -1 remains the timestamp when the response has no timestamp field.
    long timeStamp = -1;

    //Время последнего обновления списка параметров
    if (parsedJsonObject.get("timestamp") != null) {
      timeStamp = parsedJsonObject.get("timestamp").getAsLong();
    }

    // Nothing here catches, so a missing data object or crew_props array throws out of deserialize
    // instead of giving an empty list.
    final JsonObject jsonObjectData = parsedJsonObject.get("data").getAsJsonObject();
    final JsonArray requirementsJson = jsonObjectData.get("crew_props").getAsJsonArray();

    final ListRequirements requirementsList = new ListRequirements();
    //Добавлем данные списка требований
    requirementsList.setTimestamp(timeStamp);
    //Parse CrewProps JSON Array
    final List<Requirement> crewRequirements = parseRequirements(requirementsJson);
    requirementsList.setRequirements(crewRequirements);

    return requirementsList;
  }

  /**
   * Маппим список требований, пришедший от сервера
   *
   * @param requirementJsonArray список требований, пришедший от сервера
   * @return список требований, преобразованный в объекты
   */
  public final List<Requirement> parseRequirements(JsonArray requirementJsonArray) {
    final List<Requirement> crewRequirements = new ArrayList<>();

    try {
      if (requirementJsonArray != null && requirementJsonArray.size() > 0) {
        // A fresh Gson with no registered adapters maps each element by its fields, skipping
        // static, final and transient ones.
        final Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.FINAL, Modifier.TRANSIENT)
                .create();
        final Type requirementType = new TypeToken<Requirement>() {
        }.getType();


        //В некоторых запросах default_value приходит сразу Primitive, а не JsonObject-ом
        for (JsonElement requirementJsonElement : requirementJsonArray) {
          if (requirementJsonElement != null) {
            final Requirement partRequirement = gson.fromJson(requirementJsonElement, requirementType);

            // A null value throws NullPointerException, which the outer catch takes, ending the
            // loop with the requirements parsed so far.
            final Requirement.ValueType type = partRequirement.getValue().getValueType();
            JsonObject jsonValueObject = null;
            try {
              //Если все нормально - берем объект из принятых данных
              if (!JsonNull.INSTANCE.equals(requirementJsonElement.getAsJsonObject().getAsJsonObject("value").get("default_value"))) {
                jsonValueObject = requirementJsonElement.getAsJsonObject().getAsJsonObject("value").getAsJsonObject("default_value");
              }
            } catch (ClassCastException e) {
              //В некоторых запросах default_value приходит сразу Primitive, а не JsonObject - создаем пустышку, чтобы код ниже работаел и помещаем в нее велью
              switch (type) {
                case BOOL: {
                  // For example, a default_value of true becomes {"bool_value": true}.
                  jsonValueObject = new JsonObject();
                  jsonValueObject.addProperty("bool_value", requirementJsonElement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsBoolean());
                  break;
                }

                case NUM:
                case NUM_LIST:
                case DATE:
                case DATE_TIME: {
                  jsonValueObject = new JsonObject();
                  // NUM, NUM_LIST, DATE and DATE_TIME all keep a plain number as num_value, read
                  // as a double.
                  jsonValueObject.addProperty("num_value", requirementJsonElement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsDouble());
                  break;
                }

                case ENUM: {
                  // An enum default arrives as a name and is turned into that entry's numeric
                  // value. For example, with type_enum_values [{name:"A", value:2}], a default of
                  // "A" becomes {"num_value": 2}, which the ENUM case below maps back to "A".
                  String selectedDefaultValueName = requirementJsonElement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsString();
                  // If no entry matches, the object stays empty rather than null, so the
                  // requirement is still added but its values are not set.
                  jsonValueObject = new JsonObject();
                  final List<Requirement.EnumValue> requirementEnumValuesList = partRequirement.getValue().getTypeEnumValues();
                  if (requirementEnumValuesList != null && !requirementEnumValuesList.isEmpty()) {
                    for (Requirement.EnumValue enumValue : requirementEnumValuesList) {
                      //Ищем соответствующее объявление по имени наименования и берем его value
                      if (enumValue.getName() != null && enumValue.getName().equals(selectedDefaultValueName)) {
                        jsonValueObject.addProperty("num_value", enumValue.value);
                        break;
                      }
                    }
                  }
                  break;
                }

                case STR: {
                  jsonValueObject = new JsonObject();
                  jsonValueObject.addProperty("str_value", requirementJsonElement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("default_value").getAsString());
                  break;
                }

                default:
                  break;
              }
            }

            // A null type or a missing value object drops the element without adding it.
            if (type == null || jsonValueObject == null) {
              continue;
            }

            //В зависимости от типа значения
            switch (type) {
              case BOOL: {
                //Узнаем текущее значение параметра - в зависимости от типа оно сохранит в разные поля
                JsonElement innerHelpField = jsonValueObject.get("bool_value");
                if (innerHelpField != null) {
                  partRequirement.getValue().setCurrentValue(innerHelpField.getAsBoolean());
                  partRequirement.getValue().setDefaultValue(innerHelpField.getAsBoolean());
                }

                //Добавляем итоговый объект в список
                crewRequirements.add(partRequirement);
                break;
              }
              case NUM: {
                //Узнаем текущее значение параметра - в зависимости от типа оно сохранит в разные поля
                if (partRequirement.getValue().isDecimalValue()) {
                  //Для значений с десятичным значением
                  JsonElement innerHelpField = jsonValueObject.get("num_value");
                  if (innerHelpField != null) {
                    partRequirement.getValue().setCurrentValue(innerHelpField.getAsDouble());
                    partRequirement.getValue().setDefaultValue(innerHelpField.getAsDouble());
                  }
                } else {
                  //Для значений с целочисленным значением
                  JsonElement innerHelpField = jsonValueObject.get("num_value");
                  if (innerHelpField != null) {
                    partRequirement.getValue().setCurrentValue(innerHelpField.getAsLong());
                    partRequirement.getValue().setDefaultValue(innerHelpField.getAsLong());
                  }
                }

                //Добавляем итоговый объект в список
                crewRequirements.add(partRequirement);
                break;
              }
              case DATE_TIME:
              case DATE: {
                //Узнаем текущее значение параметра - в зависимости от типа оно сохранит в разные поля
                JsonElement innerHelpField = jsonValueObject.get("num_value");
                if (innerHelpField != null) {
                  partRequirement.getValue().setCurrentValue(innerHelpField.getAsLong());
                  partRequirement.getValue().setDefaultValue(innerHelpField.getAsLong());
                }

                // The seconds flag is read from the raw value object, not from default_value, and
                // is left unchanged when absent.
                final JsonPrimitive innerHelpOtherField = requirementJsonElement.getAsJsonObject().getAsJsonObject("value").getAsJsonPrimitive("type_date_time_use_seconds");
                if (innerHelpOtherField != null) {
                  partRequirement.getValue().setUseSecondsForDateTime(innerHelpOtherField.getAsBoolean());
                }

                //Добавляем итоговый объект в список
                crewRequirements.add(partRequirement);
                break;
              }
              case STR:
                JsonElement innerHelpField = jsonValueObject.get("str_value");
                if (innerHelpField != null) {
                  partRequirement.getValue().setCurrentValue(innerHelpField.getAsString());
                  partRequirement.getValue().setDefaultValue(innerHelpField.getAsString());
                }
                //Добавляем итоговый объект в список
                crewRequirements.add(partRequirement);
                break;
              case NUM_LIST: {
                //Берем объект списка возможных для выбора значений
                final List<Double> numListValues = partRequirement.getValue().getTypeNumListValues();

                //Узнаем текущее выбранное значение
                JsonElement innerHelpFieldNumList = jsonValueObject.get("num_value");
                if (innerHelpFieldNumList != null) {
                  double requestedValue = innerHelpFieldNumList.getAsDouble();
                  // A default is applied only when it is one of the allowed list values. contains
                  // compares boxed Doubles, so 2.0 matches a 2.0 in the list. A value of 2.5
                  // leaves the values as Gson mapped them, and the requirement is still added.
                  if (numListValues != null && !numListValues.isEmpty() && numListValues.contains(requestedValue)) {
                    partRequirement.getValue().setCurrentValue(requestedValue);
                    partRequirement.getValue().setDefaultValue(requestedValue);
                  }
                }

                //Добавляем итоговый объект в список
                crewRequirements.add(partRequirement);
                break;
              }

              case ENUM:
                JsonElement innerHelpFieldEnum = jsonValueObject.get("num_value");
                if (innerHelpFieldEnum != null) {
                  int integerEnumValue = 0;
                  try {
                    // The numeric code is matched against type_enum_values and the entry's name is
                    // stored, so an ENUM requirement holds its name, not its number, as its
                    // current and default value.
                    integerEnumValue = innerHelpFieldEnum.getAsInt();

                    final List<Requirement.EnumValue> requirementEnumValuesList = partRequirement.getValue().getTypeEnumValues();
                    //Для ENUM ищем значение с совпадающим числовым кодом и берем его имя
                    if (!ArrayUtils.isNullOrEmpty(requirementEnumValuesList)) {
                      for (Requirement.EnumValue enumValue : requirementEnumValuesList) {
                        if (enumValue.value == integerEnumValue) {
                          //Наименование для ENUM сохраняется в поле name
                          partRequirement.getValue().setCurrentValue(enumValue.getName());
                          partRequirement.getValue().setDefaultValue(enumValue.getName());
                          break;
                        }
                      }
                    }
                  } catch (ClassCastException e) {
                    // A failure here is only logged, and the requirement is still added without a
                    // value.
                    ErrorLogger.getInstance().logError(e);
                  }
                }
                //Добавляем итоговый объект в список
                crewRequirements.add(partRequirement);
                break;

              // Any other value type is not added to the result.
              default:
                break;
            }
          }
        }
      }
    } catch (JsonParseException | NullPointerException e) {
      // A JsonParseException or NullPointerException at any element stops the whole loop, and the
      // list collected up to that point is still returned.
      ErrorLogger.getInstance().logError(e);
    }

    // A null or empty array gives an empty list, never null.
    return crewRequirements;
  }
}
