/*
 * Holds an address parsed into city, street, house and part strings, all starting empty rather
 * than null. Equality and hashing ignore letter case, so two parses that differ only in case count
 * as one address. needToUseAllString reports whether a house was found. getSearchString removes
 * the city's words from a query before searching.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.StringTokenizer;

@Keep
public class HeuristicAddress {

    /**
     * Each part defaults to an empty string, but the setters accept null, so the equality helpers
     * below still handle null explicitly.
     */
    private String city = "";
    private String street = "";
    private String house = "";
    private String part = "";

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getPart() {
        return part;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setPart(String part) {
        this.part = part;
    }

    @NonNull
    @Override
    public String toString() {
        return "HeuristicAddress{" +
                "city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", part='" + part + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null) return false;

        if (obj instanceof HeuristicAddress) {
            HeuristicAddress object = (HeuristicAddress) obj;

            return sameIgnoreCase(city, object.city) &&
                    sameIgnoreCase(street, object.street) &&
                    sameIgnoreCase(house, object.house) &&
                    sameIgnoreCase(part, object.part);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the four case-folded hashes in the same field order that equals compares them.
        // Addresses that equals accepts therefore hash alike.
        return 31 * (31 * (31 * caseHash(city) + caseHash(street)) + caseHash(house)) + caseHash(part);
    }

    /**
     * A null part equals only another null part. A non-null part is compared with
     * equalsIgnoreCase, so "Main" and "MAIN" match.
     */
    private static boolean sameIgnoreCase(String a, String b) {
        return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
    }

    /**
     * Returns 0 for null, which keeps hashCode consistent with sameIgnoreCase treating two nulls
     * as equal.
     */
    private static int caseHash(String s) {
        if (s == null) return 0;
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Folding each char through upper then lower case mirrors the per-character rule of
            // equalsIgnoreCase. For example, "Main" and "MAIN" both hash as "main".
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    /**
     * True when no house part was parsed (null or empty).
     */
    public boolean needToUseAllString() {
        return ((house == null) || house.isEmpty());
    }

    /**
     * Returns the input unchanged when it or city is null, or when the input does not contain the
     * city ignoring case. Otherwise it keeps every space-separated token that is not equal to the
     * city. For example, with city "Springfield", "springfield Main st 5" becomes "Main st 5". A
     * multi-word city passes the contains check but matches no single token, so only the spacing
     * changes.
     */
    public String getSearchString(String lowerCase) {
        String result = lowerCase;

        if ((result != null) && (city != null) && result.toLowerCase().contains(city.toLowerCase())) {
            StringBuilder builder = new StringBuilder();
            // Splits on spaces only, so runs of spaces collapse to one in the rebuilt string while
            // tabs stay inside tokens.
            StringTokenizer tokenizer = new StringTokenizer(result, " ", false);

            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken().trim();

                if (!token.equalsIgnoreCase(city)) {
                    builder.append(token).append(" ");
                }
            }

            result = builder.toString().trim();
        }
        return result;
    }
}
