/*
 * A shared instance that offers one check on a JaldaToOrder2.
 */
package app.dialogs;

import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;

public final class JaldaToChecks {

    public static final JaldaToChecks instance = new JaldaToChecks();

    public final boolean hasJaldaTo(JaldaToOrder2 jaldaToOrder) {
        // Returns true only when the order is non-null and has crew info, so a null order yields
        // false.
        return (jaldaToOrder != null ? jaldaToOrder.getCrewInfo() : null) != null;
    }
}
