/*
 * Holds a family member's mutable, nullable name and phone, plus an id.
 */
package app.family

data class FamilyMember(

    var name: String? = null,
    var phone: String? = null,
    val id: Int = 0
)
