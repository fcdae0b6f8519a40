/*
 * Wraps one list row as a fixed ItemType plus a Variant and a Requirement that can be swapped
 * later. The type is final, so a row never changes kind, while the updaters replace its content in
 * place. fromOrdinal turns an adapter view type back into an ItemType.
 */
package polls;

import com.zenrenix.obsavan.provider.polls_provider.models.Variant;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;

/**
 * One row of a poll or of a question list: a variant to choose, an attribute (requirement) to fill
 * in, or the delimiter between the two groups.
 */
public class PollItem {

    /** The row kinds; an adapter's view type is the ordinal. */
    public enum ItemType {
        /**
         * Reordering these constants changes their ordinals and so which view type each row kind
         * gets.
         */
        NONE, VARIANT, ATTRIBUTE_BOLL, ATTRIBUTE_STR, ATTRIBUTE_NUM, ATTRIBUTE_NUM_LIST, ATTRIBUTE_ENUM,
        ATTRIBUTE_DATE, ATTRIBUTE_DATE_TIME, DELIMITER;

        public static ItemType fromOrdinal(int ordinal) {
            ItemType[] values = values();
            // Any number outside 0 to 9 falls back to NONE instead of throwing: fromOrdinal(9) is
            // DELIMITER, while fromOrdinal(10) or fromOrdinal(-1) is NONE.
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
        }
    }

    private Variant variant;
    private Requirement requirement;
    private final ItemType type;

    public PollItem(Variant variant, Requirement requirement, ItemType type) {
        this.variant = variant;
        this.requirement = requirement;
        this.type = type;
    }

    public ItemType getType() {
        return type;
    }

    public boolean isVariant() {
        return type == ItemType.VARIANT;
    }

    public boolean isDelimiter() {
        return type == ItemType.DELIMITER;
    }

    public boolean isAttribute() {
        // Every ATTRIBUTE_ type counts; a NONE row counts only when it carries a requirement, so
        // NONE with a null requirement is not an attribute.
        return !isVariant() && !isDelimiter() && (type != ItemType.NONE || requirement != null);
    }

    public Variant getVariant() {
        return variant;
    }

    public Variant variant() {
        return variant;
    }

    public Requirement getRequirement() {
        return requirement;
    }

    public Requirement requirement() {
        return requirement;
    }

    public Requirement getAttribute() {
        return requirement;
    }

    public void updateVariant(Variant variant) {
        this.variant = variant;
    }

    public void updateRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    public void selectRequirement(Requirement requirement) {
        this.requirement = requirement;
    }
}
