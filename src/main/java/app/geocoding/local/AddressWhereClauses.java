/*
 * Builds the WHERE text for three local address SQL queries from a parsed address: houses joined
 * to streets, points of interest, and streets. Each builder splits the street text into
 * upper-cased words and requires every word to occur somewhere in a name column. It then appends
 * an optional condition on the house text. The caller splices the result directly into an SQL
 * string, so every piece of address text passes through escapeQuotes before it is wrapped in
 * double quotes.
 */
package app.geocoding.local;

import android.text.TextUtils;

import com.zenrenix.obsavan.provider.geocoding_provider.models.HeuristicAddress;

public abstract class AddressWhereClauses {
    /**
     * Returns null for a null address. For street "oak hill" and house "12" the result is WHERE
     * s.upper_name LIKE "%OAK%" AND s.upper_name LIKE "%HILL%" AND h.name LIKE "12%". Street words
     * therefore match anywhere in the name and in any order, while the house number matches only
     * as a prefix.
     */
    public static String buildHouseWhereClause(HeuristicAddress heuristicAddress) {
        StringBuilder streetWhereClause = new StringBuilder();
        StringBuilder houseWhereClause = new StringBuilder();
        if (heuristicAddress == null) {
            return null;
        }

        // With no street text, the pattern "%" matches every non-null street name, so the house
        // condition alone narrows the rows.
        if (TextUtils.isEmpty(heuristicAddress.getStreet())) {
            streetWhereClause.append("s.upper_name");
            streetWhereClause.append(" LIKE \"%\"");
        } else {
            // split(" ") keeps empty words produced by repeated or leading spaces, and each of
            // those gives LIKE "%%", which matches any non-null name. Trailing spaces are dropped
            // by split.
            String[] streetParts = heuristicAddress.getStreet().toUpperCase().split(" ");
            for (int i = 0; i < streetParts.length; i++) {
                // Later words are ANDed onto the clause built so far, so a row must contain every
                // word.
                if (i != 0) {
                    String prevStreetWhereClause = streetWhereClause.toString();
                    streetWhereClause = new StringBuilder(prevStreetWhereClause);
                    streetWhereClause.append(" AND ");
                    streetWhereClause.append("s.upper_name");
                    streetWhereClause.append(" LIKE \"%");
                    streetWhereClause.append(escapeQuotes(streetParts[i]));
                    streetWhereClause.append("%\"");
                } else {
                    streetWhereClause = new StringBuilder();
                    streetWhereClause.append("s.upper_name");
                    streetWhereClause.append(" LIKE \"%");
                    streetWhereClause.append(escapeQuotes(streetParts[i]));
                    streetWhereClause.append("%\"");
                }
            }
        }
        // The house condition starts with " AND " because it always follows a street clause that
        // is never empty.
        if (!TextUtils.isEmpty(heuristicAddress.getHouse())) {
            houseWhereClause.append(" AND ");
            houseWhereClause.append("h.name");
            houseWhereClause.append(" LIKE \"");
            houseWhereClause.append(escapeQuotes(heuristicAddress.getHouse()));
            houseWhereClause.append("%\"");
        }
        // With no house text the second placeholder is empty, leaving only the street condition.
        return String.format("WHERE %1$s%2$s", streetWhereClause, houseWhereClause);
    }

    /**
     * Same shape as the house builder, but every condition tests p.upper_name, so each street word
     * and the house text must all appear inside the point's name. Street words are upper-cased
     * here, but the house text is not.
     */
    public static String buildPoiWhereClause(HeuristicAddress heuristicAddress) {
        StringBuilder streetWhereClause = new StringBuilder();
        StringBuilder houseWhereClause = new StringBuilder();
        if (heuristicAddress == null) {
            return null;
        }
        if (TextUtils.isEmpty(heuristicAddress.getStreet())) {
            streetWhereClause.append("p.upper_name");
            streetWhereClause.append(" LIKE \"%\"");
        } else {
            String[] streetParts = heuristicAddress.getStreet().toUpperCase().split(" ");
            for (int i = 0; i < streetParts.length; i++) {
                if (i != 0) {
                    String prevStreetWhereClause = streetWhereClause.toString();
                    // Each later word prepends a space to the previous clause, so three words give
                    // two leading spaces; SQL ignores this whitespace.
                    streetWhereClause = new StringBuilder(" ");
                    streetWhereClause.append(prevStreetWhereClause);
                    streetWhereClause.append(" AND ");
                    streetWhereClause.append("p.upper_name");
                    streetWhereClause.append(" LIKE ");
                    streetWhereClause.append("\"%");
                    streetWhereClause.append(escapeQuotes(streetParts[i]));
                    streetWhereClause.append("%\"");
                } else {
                    streetWhereClause = new StringBuilder();
                    streetWhereClause.append("p.upper_name");
                    streetWhereClause.append(" LIKE \"%");
                    streetWhereClause.append(escapeQuotes(streetParts[i]));
                    streetWhereClause.append("%\"");
                }
            }
        }
        // The house text is a contains match ("%text%") on the point name, unlike the prefix match
        // on h.name in the house builder.
        if (!TextUtils.isEmpty(heuristicAddress.getHouse())) {
            houseWhereClause.append(" AND ");
            houseWhereClause.append("p.upper_name");
            houseWhereClause.append(" LIKE \"%");
            houseWhereClause.append(escapeQuotes(heuristicAddress.getHouse()));
            houseWhereClause.append("%\"");
        }
        return String.format("WHERE %1$s%2$s", streetWhereClause, houseWhereClause);
    }

    /**
     * Matches street rows by name only: the street words and, if present, the house text must each
     * occur within s.upper_name.
     */
    public static String buildStreetWhereClause(HeuristicAddress heuristicAddress) {
        StringBuilder streetWhereClause = new StringBuilder();
        StringBuilder houseWhereClause = new StringBuilder();
        if (heuristicAddress == null) {
            return null;
        }
        if (TextUtils.isEmpty(heuristicAddress.getStreet())) {
            streetWhereClause.append("s.upper_name");
            streetWhereClause.append(" LIKE \"%\"");
        } else {
            String[] streetParts = heuristicAddress.getStreet().toUpperCase().split(" ");
            for (int i = 0; i < streetParts.length; i++) {
                if (i != 0) {
                    String prevStreetWhereClause = streetWhereClause.toString();
                    streetWhereClause = new StringBuilder(" ");
                    streetWhereClause.append(prevStreetWhereClause);
                    streetWhereClause.append(" AND ");
                    streetWhereClause.append("s.upper_name");
                    streetWhereClause.append(" LIKE ");
                    streetWhereClause.append("\"%");
                    streetWhereClause.append(escapeQuotes(streetParts[i]));
                    streetWhereClause.append("%\"");
                } else {
                    streetWhereClause = new StringBuilder();
                    streetWhereClause.append("s.upper_name");
                    streetWhereClause.append(" LIKE \"%");
                    streetWhereClause.append(escapeQuotes(streetParts[i]));
                    streetWhereClause.append("%\"");
                }
            }
        }
        if (!TextUtils.isEmpty(heuristicAddress.getHouse())) {
            houseWhereClause.append(" AND ");
            houseWhereClause.append("s.upper_name");
            houseWhereClause.append(" LIKE \"%");
            houseWhereClause.append(escapeQuotes(heuristicAddress.getHouse()));
            houseWhereClause.append("%\"");
        }
        return String.format("WHERE %1$s%2$s", streetWhereClause, houseWhereClause);
    }

    // Doubles quotes so user text stays inside the double-quoted SQL literal
    private static String escapeQuotes(String value) {
        // For a"b this returns a""b. The value must be non-null, which holds because callers pass
        // only split street words or non-empty house text.
        return value.replace("\"", "\"\"");
    }
}
