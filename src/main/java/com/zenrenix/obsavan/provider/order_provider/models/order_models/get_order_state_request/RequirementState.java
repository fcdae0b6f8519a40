/*
 * Carries one requirement value for an order, with an id and exactly one of a boolean, number or
 * string value, as the attribute_values entries of the order-state reply. The instances come from
 * Gson, from a copy of another RequirementState, or from a Requirement whose value type decides
 * which field is set. isValueChanged compares two states by value, while equals and hashCode
 * compare by id only, so a set holds at most one state per requirement.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;

import java.io.Serializable;
import java.util.List;

@Keep
public class RequirementState implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("bool_value")
    private Boolean booleanValue;

    @SerializedName("num_value")
    private Double numberValue;

    @SerializedName("str_value")
    private String stringValue;

    /**
     * Gson uses this no-arg constructor; id stays 0 and all three values stay null until the JSON
     * fills them.
     */
    public RequirementState() {}

    /**
     * Copies all four fields one by one; a null source gives id 0 and null values instead of
     * throwing.
     */
    public RequirementState(RequirementState copyFrom) {
        if (copyFrom != null){
            this.id = copyFrom.id;
            this.booleanValue = copyFrom.booleanValue;
            this.numberValue = copyFrom.numberValue;
            this.stringValue = copyFrom.stringValue;
        }
    }

    /**
     * Fills id from the requirement and sets only the value field that matches its value type; a
     * null requirement, null value or unhandled type leaves the values null.
     */
    public RequirementState(Requirement requirement){
        if (requirement != null){
            this.id = requirement.getRequirementId();
            Requirement.Value value = requirement.getValue();
            if (value != null){
                switch (value.getValueType()){
                    case STR:
                        this.stringValue = value.getStringValue();
                        break;
                    case BOOL:
                        this.booleanValue = value.getBooleanValue();
                        break;
                    // When the value was changed, the decimal value wins if non-zero, else the
                    // whole-number value, else 0. For example, decimal 2.5 gives 2.5, while
                    // decimal 0 with number 3 gives 3.0. An unchanged value is always sent as 0.
                    case NUM:
                    case NUM_LIST:
                        if (value.isValueChanged()){
                            if (value.getDecimalValue() != 0) {
                                this.numberValue = value.getDecimalValue();
                            } else if (value.getNumberValue() != 0){
                                this.numberValue = Double.valueOf(value.getNumberValue());
                            } else {
                                this.numberValue = 0d;
                            }
                        } else {
                            this.numberValue = 0d;
                        }
                        break;
                    // Looks for the enum entry whose name equals the requirement's string value
                    // and stores that entry's number as a double. If no name matches, numberValue
                    // stays null.
                    case ENUM:
                        List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                        if (!enumValues.isEmpty()){
                            for (Requirement.EnumValue enumValue : enumValues) {
                                if (enumValue.getName().equals(requirement.getValue().getStringValue())){
                                    this.numberValue = (double) enumValue.value;
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public long getId() {
        return id;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public void setNumberValue(Double numberValue) {
        this.numberValue = numberValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    @NonNull
    public String toString() {
        return "RequirementState{" +
                "id=" + id +
                ", booleanValue=" + booleanValue +
                ", numberValue=" + numberValue +
                ", stringValue='" + stringValue + '\'' +
                '}';
    }

    /**
     * Matches by id only, so two states of one requirement with different values still count as
     * the same requirement.
     */
    public boolean isTheSameRequirement(Requirement requirement){
        if (requirement == null) return false;
        return requirement.getRequirementId() == this.id;
    }

    /**
     * Returns the first non-null requirement in the list with this id, or null when the list is
     * null or empty or no id matches.
     */
    public Requirement getTheSameRequirement(List<Requirement> requirements){
        if (requirements != null && !requirements.isEmpty()){
            for (Requirement requirement : requirements) {
                if (requirement != null && isTheSameRequirement(requirement)){
                    return requirement;
                }
            }
        }

        return null;
    }

    /**
     * Compares only the first non-null field of this object, checked in the order boolean, number,
     * string. For example, this.numberValue 2.0 against 2.0 gives false, and against null gives
     * true. A null argument, or a state whose values are all null, gives false.
     */
    public boolean isValueChanged(RequirementState requirementState){
        if (requirementState != null){
            if (booleanValue != null){
                return !booleanValue.equals(requirementState.booleanValue);
            } else if (numberValue != null){
                return !numberValue.equals(requirementState.numberValue);
            } else if (stringValue != null) {
                return !stringValue.equals(requirementState.stringValue);
            }
        }

        return false;
    }

    /**
     * Equality uses id only, in line with hashCode, so values are ignored in sets and maps; use
     * isValueChanged to compare values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }

        if (o == null || getClass() != o.getClass()){
            return false;
        }

        RequirementState that = (RequirementState) o;

        return getId() == that.getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its upper and lower halves, the same result
        // as Long.hashCode, so equal ids give equal hashes.
        return (int) (id ^ (id >>> 32));
    }
}
