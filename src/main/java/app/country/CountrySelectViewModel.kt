/*
 * Holds a country name and phone prefix, either of which may be null.
 */
package app.country

data class CountrySelectViewModel(
        val countryName: String?,
        val phonePrefix: String?
)
