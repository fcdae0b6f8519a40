/*
 * Models one requirement read from JSON (the keys are in the @SerializedName annotations), with
 * its name translations inherited from Translatable. Requirement holds flags for where it applies
 * (orders, order bundles, client feedback, polls, tips), crew group lists, one flag per feedback
 * rating, and an icon index that becomes a drawable. The nested Value holds the type, numeric and
 * string limits, enum entries, and a default and current value kept as plain Objects. Its typed
 * getters check the runtime class and return 0, false or null on any mismatch. Enum current values
 * are stored as raw entry names and are mapped to localized labels and int ids through EnumValue,
 * using the language from Translatable.getSelectedLanguageCode().
 */
package com.zenrenix.obsavan.provider.requirements_provider.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.core.models.Translatable;
import com.zenrenix.obsavan.provider.core.models.Translation;
import com.zenrenix.obsavan.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ordertime.OrderTimeManager;

import logging.ErrorLogger;

/**
 * Содержит поддержку переводов от сервера.
 */
@Keep
public class Requirement extends Translatable {
    /**
     * Pattern for a feedback icon's drawable name; getImageForFeedback fills the number with
     * iconIndex.
     */
    private final static String FILE_NAME_PREFIX = "ic_feedback_%d";

    @SerializedName("id")
    private long requirementId;

    /**
     * getCrewGroups returns this list as stored, possibly null, and the copy constructor shares
     * the same list instance between the original and its copy.
     */
    @SerializedName("crew_groups")
    private List<Integer> crewGroups;

    /**
     * getCrewGroupsForFeedback substitutes an empty list when this is null; the copy constructor
     * puts the elements in a new list.
     */
    @SerializedName("crew_groups_for_client_feedback")
    private List<Integer> crewGroupsForFeedback;

    @SerializedName("index")
    private int index;

    @SerializedName("value")
    private Value value;

    //function "car search by acceleration"
    @SerializedName("car_search_acceleration")
    private boolean acceleration;

    @SerializedName("can_use_in_orders")
    private boolean canUseInOrders;

    @SerializedName("can_use_for_order_bundles")
    private boolean canUseForOrderBundles;

    //если нужно показывать обратную связь у требования
    @SerializedName("can_use_for_client_feedback")
    private boolean canUseForFeedback;

    //если можно использовать в опросах клиента
    @SerializedName("can_use_for_client_polls")
    private boolean canUseForClientPolls;

    //помечаем что обратной связь выбрана
    private boolean selectedFeedback;

    //Для чаевых
    @SerializedName("tips")
    private boolean tips;

    /**
     * Number put into FILE_NAME_PREFIX to choose the icon shown for this requirement in feedback.
     */
    @SerializedName("icon_index")
    private int iconIndex;

    /**
     * There is one flag per Rating constant; isUseAttrForRating reads useForRating0 for RATING_0
     * up to useForRating5 for RATING_5.
     */
    @SerializedName("use_for_client_feedback_rating_0")
    private boolean useForRating0;

    @SerializedName("use_for_client_feedback_rating_1")
    private boolean useForRating1;

    @SerializedName("use_for_client_feedback_rating_2")
    private boolean useForRating2;

    @SerializedName("use_for_client_feedback_rating_3")
    private boolean useForRating3;

    @SerializedName("use_for_client_feedback_rating_4")
    private boolean useForRating4;

    @SerializedName("use_for_client_feedback_rating_5")
    private boolean useForRating5;

    /**
     * Leaves every field at its Java default (null lists, null value, false flags, zero id) until
     * it is set.
     */
    public Requirement() {
    }

    /**
     * Builds the drawable name at runtime and resolves it in the application's package; for
     * example, iconIndex 7 looks up "ic_feedback_7". Locale.US keeps the digits ASCII whatever the
     * device locale is. getIdentifier returns 0 when no drawable has that name, so
     * ic_answer_default is used then. The requirement argument must be non-null.
     */
    public static int getImageForFeedback(Requirement requirement) {
        Context context = ObsavanApplication.instance();
        String packageName = context.getPackageName();

        String fileName = String.format(Locale.US, FILE_NAME_PREFIX, requirement.iconIndex);
        int resId = context.getResources().getIdentifier(fileName, "drawable", packageName);
        if (resId > 0) {
            return resId;
        } else {
            return R.drawable.ic_answer_default;
        }
    }

    /**
     * Copies every field, some by reference and some into new containers. requirement.value must
     * be non-null, because the Value copy constructor reads its fields.
     */
    public Requirement(Requirement requirement) {
        this.requirementId = requirement.requirementId;
        this.name = requirement.name;

        // Shared reference: changing this list through one object also changes it for the other.
        this.crewGroups = requirement.crewGroups;
        this.acceleration = requirement.acceleration;
        this.canUseInOrders = requirement.canUseInOrders;
        this.canUseForOrderBundles = requirement.canUseForOrderBundles;
        this.canUseForFeedback = requirement.canUseForFeedback;
        // If the source list is null it stays null here, and the getter then hands out an empty
        // list.
        if (requirement.crewGroupsForFeedback != null) {
            this.crewGroupsForFeedback = new ArrayList<>(requirement.crewGroupsForFeedback);
        }
        // A separate Value object, so setCurrentValue or restoreDefault on the copy leaves the
        // original's current value alone. The enum entries and the numeric list inside are still
        // shared.
        this.value = new Value(requirement.value);
        this.index = requirement.index;
        this.tips = requirement.tips;

        this.useForRating0 = requirement.useForRating0;
        this.useForRating1 = requirement.useForRating1;
        this.useForRating2 = requirement.useForRating2;
        this.useForRating3 = requirement.useForRating3;
        this.useForRating4 = requirement.useForRating4;
        this.useForRating5 = requirement.useForRating5;

        this.selectedFeedback = requirement.selectedFeedback;
        this.canUseForClientPolls = requirement.canUseForClientPolls;

        this.iconIndex = requirement.iconIndex;

        // A null source becomes an empty list, so a copy never has null translations.
        if (requirement.translations != null) {
            this.translations = new ArrayList<>(requirement.translations);
        } else {
            this.translations = new ArrayList<>();
        }
    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    /**
     * The empty list is created anew on each call and is not stored, so adding to it does not
     * change the requirement.
     */
    public List<Integer> getCrewGroupsForFeedback() {
        return (crewGroupsForFeedback == null) ? new ArrayList<>() : crewGroupsForFeedback;
    }

    public int getIndex() {
        return index;
    }

    public long getRequirementId() {
        return requirementId;
    }

    public Value getValue() {
        return value;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isCanUseForClientPolls() {
        return canUseForClientPolls;
    }

    public boolean isCanUseForFeedback() {
        return this.canUseForFeedback;
    }

    public boolean isCanUseForOrderBundles() {
        return canUseForOrderBundles;
    }

    public boolean isCanUseInOrders() {
        return canUseInOrders;
    }

    /**
     * Only positive ids count; 0, the default when no id was set, and negative ids return false.
     */
    public boolean isRequirement() {
        return requirementId > 0;
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public boolean isTips() {
        return tips;
    }

    /**
     * A null rating gives false. Combined with Rating.fromInteger, an int score such as 3 becomes
     * RATING_3 and reads useForRating3.
     */
    public boolean isUseAttrForRating(Rating rating) {
        if (rating == null) {
            return false;
        }

        switch (rating) {
            case RATING_0:
                return useForRating0;
            case RATING_1:
                return useForRating1;
            case RATING_2:
                return useForRating2;
            case RATING_3:
                return useForRating3;
            case RATING_4:
                return useForRating4;
            case RATING_5:
                return useForRating5;
            default:
                return false;
        }
    }

    /**
     * Puts the default object back as the current one without converting it; does nothing when no
     * Value is attached.
     */
    public void restoreDefault() {
        if (this.value != null) {
            this.value.setCurrentValue(value.getDefaultValue());
        }
    }

    public void setRequirementId(long requirementId) {
        this.requirementId = requirementId;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits of the id; for example, 4294967297 (2^32 + 1) hashes to 1.
        // Objects that are equal share an id, so they also share a hash.
        return (int) this.requirementId;
    }

    @Override
    public boolean equals(Object obj) {
        // Both the id and the name must match; the Value and all flags are ignored, so a copy
        // whose current value was changed is still equal to its original.
        return (obj instanceof Requirement)
                && (((Requirement) obj).requirementId == this.requirementId)
                && ((Requirement) obj).getName().equals(this.getName());
    }

    @NonNull
    @Override
    public String toString() {
        // Produces, for example, "12 Seat BOOL true"; Value.toString supplies the type and current
        // value, and a null Value leaves an empty tail after the name.
        return requirementId + " " + getName() + " " + (value == null ? "" : value);
    }


    @Keep
    public enum Rating {
        RATING_0,
        RATING_1,
        RATING_2,
        RATING_3,
        RATING_4,
        RATING_5;

        /**
         * The ints 0 to 5 map to the matching constant.
         */
        public static Rating fromInteger(int x) {
            switch (x) {
                case 0:
                    return RATING_0;
                case 1:
                    return RATING_1;
                case 2:
                    return RATING_2;
                case 3:
                    return RATING_3;
                case 4:
                    return RATING_4;
                case 5:
                    return RATING_5;
            }
            // Any other int, such as 7 or -1, falls back to RATING_0.
            return RATING_0;
        }
    }

    /**
     * Инкапсулирует ограничения на значение
     */
    @Keep
    public static class Value {

        public static final int INTEGER = 0;
        public static final int GROUP_SIZE = 3;
        public static final String EMPTY_STRING_LIST_VALUE = "—";
        /**
         * Returned by getTypeNumIncrement when the configured increment is 0.
         */
        private static final double MINIMUM_INCREMENT = 1.0f;

        /**
         * Chooses which typed getters return real data; with a null type, isNeedToShowAttr and
         * isValueChanged both return false.
         */
        @SerializedName("value_type")
        private ValueType valueType;

        /**
         * Digits after the decimal point; a value above 0 alone makes isDecimalValue true.
         */
        @SerializedName("type_num_frac_len")
        private int typeNumFracLen;

        @SerializedName("type_date_time_use_seconds")
        private boolean useSecondsForDateTime;

        @SerializedName("type_num_increment")
        private double typeNumIncrement;

        @SerializedName("type_num_min_value")
        private double typeNumMinValue;

        @SerializedName("type_num_max_value")
        private double typeNumMaxValue;

        @SerializedName("type_numlist_values")
        private List<Double> typeNumListValues;

        /**
         * 0 means no limit; getTypeStrMaxLen turns it into Integer.MAX_VALUE.
         */
        @SerializedName("type_str_max_len")
        private int typeStrMaxLen;

        /**
         * Enum entries, each with a raw name, an int value and translations; every mapping between
         * name, label and id below searches this list.
         */
        @SerializedName("type_enum_values")
        private List<EnumValue> typeStrListValues;

        /**
         * The typed getters accept only certain runtime classes: Boolean for BOOL, Double or Float
         * for decimals, Long for integer numbers, and String for STR and ENUM.
         */
        @SerializedName("default_value")
        private Object defaultValue;

        //current value stored as Object, 'cause here can be an Object
        // of different types
        private Object currentValue;

        public Value() {
        }

        /**
         * typeNumListValues is shared; the enum entry list is new but holds the same EnumValue
         * objects, and the current and default objects are shared references.
         */
        public Value(Value value) {
            this.valueType = value.valueType;
            this.typeNumFracLen = value.typeNumFracLen;
            this.typeNumIncrement = value.typeNumIncrement;
            this.typeNumMinValue = value.typeNumMinValue;
            this.typeNumMaxValue = value.typeNumMaxValue;
            this.typeNumListValues = value.typeNumListValues;

            this.typeStrMaxLen = value.typeStrMaxLen;
            if (value.typeStrListValues != null) {
                this.typeStrListValues = new ArrayList<>(value.typeStrListValues);
            }

            this.currentValue = value.currentValue;
            this.defaultValue = value.defaultValue;

            this.useSecondsForDateTime = value.useSecondsForDateTime;
        }

        /**
         * Static form of getDefaultValue; value must be non-null.
         */
        public static Object readDefaultValue(Value value) {
            return value.defaultValue;
        }

        /**
         * Static form of setCurrentValue, with no type check; requirementValue must be non-null.
         */
        public static void writeCurrentValue(Value requirementValue, Object value) {
            requirementValue.currentValue = value;
        }

        //по имени найти в коллекции id и вернуть
        private Object getInnerCurrentValue() {
            // Reverse lookup from a localized label to the raw entry name. For example, if the
            // entry "small" has the "de" translation "klein", the language is "de" and
            // currentValue is "klein", this returns "small". It returns null when there are no
            // entries, no language code, or no translation that matches.
            String LangCode;
            if (typeStrListValues == null || typeStrListValues.isEmpty()) {
                return null;
            }
            LangCode = Translatable.getSelectedLanguageCode();
            if (LangCode == null || LangCode.isEmpty()) {
                return null;
            }

            for (EnumValue EnumValue : typeStrListValues) {
                if ((EnumValue.getTranslationsOf(EnumValue) != null) && (!EnumValue.getTranslationsOf(EnumValue).isEmpty()))
                    //если находим перевод с помощью кода языка
                    for (Translation trnls : (List<Translation>) EnumValue.getTranslationsOf(EnumValue)) {
                        // The language code is matched case-insensitively here, while
                        // getStringValue and EnumValue.getName use case-sensitive equals.
                        if (trnls.languageCode.equalsIgnoreCase(LangCode)) {
                            if ((currentValue != null) && (trnls.name.equals(currentValue.toString()))) {
                                //возвращаем  id, поскольку в currentValue храниться имя
                                return EnumValue.getNameOf(EnumValue);
                            }
                        }
                    }
            }
            return null;
        }

        public boolean getBooleanDefaultValue() {
            // Returns the default only for BOOL with a Boolean object; every other combination
            // gives false.
            if (valueType == ValueType.BOOL && defaultValue instanceof Boolean) {
                try {
                    return (Boolean) defaultValue;
                } catch (ClassCastException e) {
                    ErrorLogger.getInstance().logException(e);
                    return false;
                }
            } else {
                return false;
            }
        }

        public boolean getBooleanValue() {
            // Same rule for the current value: true only for BOOL holding Boolean true.
            if (valueType == ValueType.BOOL && currentValue instanceof Boolean) {
                try {
                    return (Boolean) currentValue;
                } catch (ClassCastException e) {
                    ErrorLogger.getInstance().logException(e);
                    return false;
                }
            } else {
                return false;
            }
        }

        public Object getCurrentValue() {
            return currentValue;
        }

        public double getDecimalDefaultValue() {
            // Double and Float are widened to double; for example, 2.5f gives 2.5. A Long or any
            // other class gives 0 here, and getNumberDefaultValue reads a Long instead.
            if (valueType == ValueType.NUM || valueType == ValueType.NUM_LIST) {
                if (defaultValue instanceof Double) {
                    try {
                        return (Double) defaultValue;
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().logException(e);
                        return 0;
                    }
                } else if (defaultValue instanceof Float) {
                    try {
                        return (Float) defaultValue;
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().logException(e);
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        public double getDecimalValue() {
            // For example, NUM with a current Long 5 gives 0 here, while getNumberValue gives 5.
            if (valueType == ValueType.NUM || valueType == ValueType.NUM_LIST) {
                if (currentValue instanceof Double) {
                    try {
                        return (Double) currentValue;
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().logException(e);
                        return 0;
                    }
                } else if (currentValue instanceof Float) {
                    try {
                        return (Float) currentValue;
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().logException(e);
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public int getDefaultValueByName() {
            // Compares the trimmed default string, ignoring case, with each entry's getName(),
            // which is the localized label when the selected language has one and the raw name
            // otherwise, and returns that entry's int value. It gives 0 when the type is not ENUM,
            // there are no entries, the default is not a String, or nothing matches.
            if (valueType == ValueType.ENUM && typeStrListValues != null && !typeStrListValues.isEmpty()) {
                String defaultValue = getStringDefaultValue();
                //преобразуем из name в id
                for (EnumValue EnumValue : typeStrListValues) {
                    if (EnumValue != null) {
                        if (EnumValue.getName().equalsIgnoreCase(defaultValue)) { // возвращаем id, если имя совпало
                            return EnumValue.value;
                        }
                    }
                }
            }
            return 0;
        }

        public long getNumberDefaultValue() {
            // Only a Long default is read; a Double default, even 3.0, gives 0L here.
            if ((valueType == ValueType.NUM) || (valueType == ValueType.NUM_LIST)) {
                if (defaultValue instanceof Long) {
                    try {
                        return (Long) defaultValue;
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().logException(e);
                        return 0L;
                    }
                } else {
                    return 0L;
                }
            }
            return 0L;
        }

        // для даты/времени в currentValue хранится число,
        // равное new Date().getTime()
        public long getNumberValue() {
            //если это число типа время/date
            if ((valueType == ValueType.NUM) || (valueType == ValueType.NUM_LIST) || (valueType == ValueType.DATE || valueType == ValueType.DATE_TIME)) {
                // A Long is accepted for all four types. Any other Number is accepted only for
                // DATE and DATE_TIME and is cut to a long by longValue, so Double 1.5E12 becomes
                // 1500000000000. For NUM, a Double current value gives 0.
                if (currentValue instanceof Long) {
                    try {
                        return (Long) currentValue;
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().logException(e);
                        return 0L;
                    }
                } else if ((currentValue instanceof Number) && ((valueType == ValueType.DATE || valueType == ValueType.DATE_TIME))) {
                    try {
                        return ((Number) currentValue).longValue();
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().logException(e);
                        return 0L;
                    }
                } else {
                    return 0L;
                }
            } else {
                return 0L;
            }
        }

        public String getStringDefaultValue() {
            //если это строка или enum
            if ((valueType == ValueType.STR) || (valueType == ValueType.ENUM)) {
                // For example, the default " big " is returned as "big"; a non-String default or
                // another type gives null.
                if (defaultValue instanceof String) {
                    try {
                        return ((String) defaultValue).trim();
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().logException(e);
                        return null;
                    }
                }
            }
            return null;
        }

        public String getStringValue() {
            //если это строка или enum
            if ((valueType == ValueType.STR) || (valueType == ValueType.ENUM)) {
                // Trims the current string and finds the entry whose raw name equals it, ignoring
                // case. That entry's translation whose language code exactly equals the selected
                // one is returned. For example, "small " with the entry "Small" and "de"→"klein"
                // under language "de" returns "klein".
                if (currentValue instanceof String) {
                    try {
                        String result = ((String) currentValue).trim();

                        String languageCode = Translatable.getSelectedLanguageCode();

                        //Обрабатываем собранный набор локализаций enum_values
                        if (!ArrayUtils.isNullOrEmpty(typeStrListValues)) {

                            for (EnumValue enumValue : typeStrListValues) {

                                // Null entries in the list are skipped rather than dereferenced.
                                if (enumValue == null) {
                                    continue;
                                }

                                String name = EnumValue.getNameOf(enumValue);
                                if ((name == null) || (!name.equalsIgnoreCase(result))) {
                                    continue;
                                }

                                //List с переводами
                                List translations = EnumValue.getTranslationsOf(enumValue);

                                // An entry with a matching name but no translations does not end
                                // the search; later entries are still checked.
                                if (ArrayUtils.isNullOrEmpty(translations)) {
                                    continue;
                                }

                                for (Object o : translations) {
                                    Translation element = (Translation) o;
                                    if (element.languageCode.equals(languageCode)) {
                                        if (element.name != null) {
                                            return element.name;
                                        }
                                    }
                                }
                            }
                            // Reached when no entry matches or none has a usable translation for
                            // the language; the trimmed raw string is returned.
                            return result;
                        } else {
                            return result;
                        }
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                }
            }
            return null;
        }

        // значение в секундах со сдвигом времени
        public long getTimeStampValue() {
            // The current value in milliseconds; zero or negative, including a non-numeric value,
            // gives 0.
            long timestamp = getNumberValue();
            if (timestamp > 0) {
                Date date = new Date();
                date.setTime(timestamp);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Adds the device offset in seconds before dividing by 1000. For example,
                // 1,000,000 ms with an offset of 3600 gives (1,000,000 + 3,600,000) / 1000 = 4600
                // seconds.
                calendar.add(Calendar.SECOND, OrderTimeManager.getInstance().getDeviceOffsetSeconds());
                return calendar.getTimeInMillis() / 1000L;
            }

            return 0L;
        }

        /**
         * currentValue holds an entry's raw name here, and the result is that entry's translation
         * in the selected language. When no entry matches, an entry has no translations and the
         * value is a String, the raw string is returned.
         */
        public String getTranslatedCurrentValue() {
            String LangCode;
            // With no enum entries or no selected language this returns null, even when
            // currentValue is a plain String.
            if ((typeStrListValues == null) || typeStrListValues.isEmpty()) {
                return null;
            }

            LangCode = Translatable.getSelectedLanguageCode();
            if (LangCode == null || LangCode.isEmpty()) {
                return null;
            }

            // Set when any entry has no translations; it is used only after the loop finds no
            // translated match.
            boolean untranslated = false;
            for (EnumValue enumValue : typeStrListValues) {
                if ((EnumValue.getTranslationsOf(enumValue) != null) && (!EnumValue.getTranslationsOf(enumValue).isEmpty()))
                /*если находим перевод с помощью кода языка*/
                    for (Translation trnls : (List<Translation>) EnumValue.getTranslationsOf(enumValue)) {
                        if (trnls.languageCode.equalsIgnoreCase(LangCode)) {
                            // Unlike getStringValue, this compares currentValue with the raw name
                            // using case-sensitive equals.
                            if ((currentValue != null) && ((EnumValue.getNameOf(enumValue)).equals((currentValue.toString())))) {
                                //возвращаем  имя, поскольку в currentValue зранится id)
                                return trnls.name;
                            }
                        }
                    }
                else
                    //если это строка, а не enum
                    // переводов нет, возвращаем строку
                    untranslated = true;
            }
            // The untranslated fallback applies only to String values; a Long or other object
            // gives null.
            if (untranslated && currentValue instanceof String) return currentValue.toString();
            return null;
        }

        public List<EnumValue> getTypeEnumValues() {
            return typeStrListValues;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        public double getTypeNumIncrement() {
            // A zero increment becomes 1.0; any other value, including a negative one, is returned
            // unchanged.
            return (typeNumIncrement == 0) ? MINIMUM_INCREMENT : typeNumIncrement;
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        public double getTypeNumMaxValue() {
            // Both limits at 0 count as unset, so there is no upper limit. For example, min 0 and
            // max 0 give Integer.MAX_VALUE, min 0 and max 10 give 10, and min -5 and max 0 give 0.
            if (typeNumMaxValue == 0 && typeNumMinValue == 0) {
                return Integer.MAX_VALUE;
            } else {
                return typeNumMaxValue;
            }
        }

        public double getTypeNumMinValue() {
            // Mirrors getTypeNumMaxValue: both limits at 0 give Integer.MIN_VALUE, otherwise the
            // stored minimum is returned.
            if (typeNumMaxValue == 0 && typeNumMinValue == 0) {
                return Integer.MIN_VALUE;
            } else {
                return typeNumMinValue;
            }
        }

        public List<String> getTypeStrListValues() {
            List<String> valuesList = null;

            // Collects the localized labels from getName() for ENUM entries, skipping null entries
            // and null names; it returns null instead of an empty list.
            if ((valueType == ValueType.ENUM) && (typeStrListValues != null) && (!typeStrListValues.isEmpty())) {
                valuesList = new ArrayList<>();

                for (EnumValue value : typeStrListValues) {
                    if (value != null && value.getName() != null) {
                        valuesList.add(value.getName());
                    }
                }
                if (valuesList.isEmpty()) {
                    valuesList = null;
                }
            }
            return valuesList;
        }

        public int getTypeStrMaxLen() {
            // A zero maximum length means unlimited.
            return (typeStrMaxLen != 0) ? typeStrMaxLen : Integer.MAX_VALUE;
        }

        public int getValueByName() {
            if (valueType == ValueType.ENUM && typeStrListValues != null && !typeStrListValues.isEmpty()) {
                // Both sides are localized: getStringValue turns the current raw name into its
                // label, and each entry's getName() gives its label. So a current "small" under
                // "de" becomes "klein", matches the entry labelled "klein" ignoring case, and
                // returns that entry's value. It gives 0 when nothing matches.
                String defaultValue = getStringValue();
                //assign id value
                for (EnumValue EnumValue : typeStrListValues) {
                    if (EnumValue != null) {
                        if (EnumValue.getName().equalsIgnoreCase(defaultValue)) {
                            return EnumValue.value;
                        }
                    }
                }
            }
            return 0;
        }

        public ValueType getValueType() {
            return this.valueType;
        }

        // типы, для которых есть значение по умолчанию
        public boolean hasDefaultValue() {
            // STR, DATE and DATE_TIME are the types left out.
            return valueType == ValueType.NUM || valueType == ValueType.BOOL || valueType == ValueType.NUM_LIST || valueType == ValueType.ENUM;
        }

        public boolean isDateTimeValue() {
            return valueType == ValueType.DATE_TIME;
        }

        public boolean isDateValue() {
            return valueType == ValueType.DATE;
        }

        public boolean isDecimalValue() {
            // For example, fracLen 2 gives true, and fracLen 0 with a current Double 2.0 also
            // gives true. A current Long 5 gives false, because getDecimalValue reads a Long as 0,
            // and so does a Double 0.0 with fracLen 0.
            return (typeNumFracLen > 0) || (getDecimalValue() != 0);
        }

        public boolean isEnumValue() {
            return valueType == ValueType.ENUM;
        }

        public boolean isLogicalValue() {
            return valueType == ValueType.BOOL;
        }

        public boolean isNeedToShowAttr() {
            if (valueType == null) {
                return false;
            }
            boolean result = false;
            // Both values must be present; a BOOL whose current value is true but whose default is
            // null is not shown.
            if (currentValue != null && defaultValue != null) {
                switch (valueType) {
                    case BOOL:
                        result = getBooleanValue();
                        break;
                    case NUM:
                    case ENUM:
                    case NUM_LIST:
                        result = true;
                        break;
                    case DATE:
                    case DATE_TIME:
                        result = getNumberValue() > 0;
                        break;
                    case STR:
                        // A STR value is shown when its translated string is non-empty; this
                        // returns at once instead of setting result.
                        return !TextUtils.isEmpty(getStringValue());
                }
            }
            return result;
        }

        public boolean isNumberListValue() {
            return valueType == ValueType.NUM_LIST;
        }

        public boolean isNumberValue() {
            return valueType == ValueType.NUM;
        }

        public boolean isStringValue() {
            return valueType == ValueType.STR;
        }

        public boolean isUseSecondsForDateTime() {
            return useSecondsForDateTime;
        }

        public boolean isValueChanged() {
            if (valueType == null) {
                return false;
            }

            boolean result = false;
            if (currentValue != null && defaultValue != null) {

                switch (valueType) {
                    case BOOL:
                        // Unboxes both objects as Boolean and compares them.
                        result = (boolean) currentValue != (boolean) defaultValue;
                        break;
                    case NUM:
                    case NUM_LIST:
                    case DATE:
                    case DATE_TIME:
                        // Long and Double are compared as doubles, so a current Long 3 against a
                        // default Double 3.0 counts as unchanged.
                        if (currentValue instanceof Double && defaultValue instanceof Double) {
                            return (double) currentValue != (double) defaultValue;
                        } else if (currentValue instanceof Long && defaultValue instanceof Long) {
                            return (long) currentValue != (long) defaultValue;
                        } else if (currentValue instanceof Long && defaultValue instanceof Double) {
                            return ((Long) currentValue).doubleValue() != (double) defaultValue;
                        } else if (currentValue instanceof Double && defaultValue instanceof Long) {
                            return (double) currentValue != (long) defaultValue;
                        }
                        // несовпадающие типы сравниваются как строки
                    case ENUM:
                    case STR:
                        // First maps a localized enum label back to its raw name. For example, a
                        // current "klein" becomes "small", which against the default "Small" is
                        // unchanged because case is ignored. If no mapping exists, the raw current
                        // string is compared. Pairs that are not both Strings leave result false.
                        Object tmpValue = getInnerCurrentValue();
                        if (tmpValue != null) {
                            if ((tmpValue instanceof String) && (defaultValue instanceof String)) {
                                result = !((String) tmpValue).equalsIgnoreCase((String) defaultValue);
                            }

                        } else { //из имени не удалось получить id. Сравниваем значение не локализованное
                            if ((currentValue instanceof String) && (defaultValue instanceof String)) {
                                result = !((String) currentValue).equalsIgnoreCase((String) defaultValue);
                            }
                        }
                        break;
                }
            }
            return result;
        }

        // если есть отрицательные числа в параметрах
        public boolean negativeValuesAllowed() {
            // Reads the limits through the getters, so two zero limits turn into Integer.MIN_VALUE
            // and give true. Decimal and integer paths differ: min -0.5 and max 10 give true with
            // fracLen 1. With fracLen 0 and a non-decimal current value, the long cast cuts -0.5
            // to 0 and the result is false.
            if (valueType == ValueType.NUM || valueType == ValueType.NUM_LIST) {
                if (isDecimalValue()) {
                    double minValue = getTypeNumMinValue();
                    double maxValue = getTypeNumMaxValue();
                    return minValue < 0 || maxValue < 0;
                } else {
                    long minValue = (long) getTypeNumMinValue();
                    long maxValue = (long) getTypeNumMaxValue();
                    return minValue < 0 || maxValue < 0;
                }
            }
            return false;
        }

        public void setCurrentValue(Object currentValue) {
            this.currentValue = currentValue;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setTypeNumFracLen(int typeNumFracLen) {
            this.typeNumFracLen = typeNumFracLen;
        }

        public void setTypeNumIncrement(double typeNumIncrement) {
            this.typeNumIncrement = typeNumIncrement;
        }

        public void setTypeNumMinValue(double typeNumMinValue) {
            this.typeNumMinValue = typeNumMinValue;
        }

        public void setUseSecondsForDateTime(boolean useSecondsForDateTime) {
            this.useSecondsForDateTime = useSecondsForDateTime;
        }

        public void setValueType(ValueType valueType) {
            this.valueType = valueType;
        }

        @NonNull
        @Override
        public String toString() {
            // Produces, for example, "NUM 2.5"; a null type leaves a leading space, as in " 2.5".
            return (getValueType() != null ? getValueType() : "") + " " + (getCurrentValue() != null ? getCurrentValue() : "").toString();
        }
    }

    /**
     * Типы для отображения параметров требования
     */
    @Keep
    public enum ValueType {
        /**
         * Each constant is bound to the lowercase JSON string in its annotation; every typed
         * getter in Value branches on these constants.
         */
        @SerializedName("bool")
        BOOL,
        @SerializedName("num")
        NUM,
        @SerializedName("num_list")
        NUM_LIST,
        @SerializedName("str")
        STR,
        @SerializedName("enum")
        ENUM,
        @SerializedName("date")
        DATE,
        @SerializedName("date_time")
        DATE_TIME,
    }

    /**
     * One enum option: a raw name used as the stored current value, a public int value returned by
     * getValueByName, and per-language translations.
     */
    @Keep
    public static class EnumValue {

        @SerializedName("name")
        private String name;

        @SerializedName("value")
        public int value;

        //вектор переводов от сервера, со списком пар код языка/перевод
        @SerializedName("translations")
        private List<Translation> translations;

        public EnumValue() {
        }

        /**
         * A null source leaves the defaults (null name, 0, null translations); the translations
         * list is shared, not copied.
         */
        public EnumValue(EnumValue EnumValue) {
            if (EnumValue == null) return;
            this.name = EnumValue.name;
            this.value = EnumValue.value;
            this.translations = EnumValue.translations;
        }

        /**
         * Raw name, never translated; the value argument must be non-null.
         */
        public static String getNameOf(EnumValue value) {
            return value.name;
        }

        /**
         * Returns the translations as a raw List, so callers cast each element to Translation.
         */
        public static List getTranslationsOf(EnumValue value) {
            return value.translations;
        }

        //возвращаем локализованное (по имени) либо обычное значение
        public String getName() {
            String languageCode;
            // Returns the first translation whose language code exactly equals the selected one
            // and whose name is non-empty, skipping entries with a null code. Otherwise it falls
            // back to the raw name; for example, with only an "en" translation and language "de",
            // the raw name is returned.
            if (translations == null) {
                return name;
            }

            languageCode = Translatable.getSelectedLanguageCode();
            if (languageCode == null || languageCode.isEmpty()) {
                return name;
            }

            //пытаемся по коду языка выбрать из переводов
            for (Translation element : translations) {
                if (element.languageCode == null) {
                    continue;
                }
                if (element.languageCode.equals(languageCode)) {
                    if (element.name == null || element.name.isEmpty()) {
                        continue;
                    }
                    return element.name;
                }
            }
            return name;
        }

        @Override
        public String toString() {
            // Shows the raw name, not the localized label that getName returns.
            return "EnumValue{" + "name='" + name + '\'' + ", value=" + value + '}';
        }
    }
}
