package privacy

/** What the privacy policy screen shows: the current or an updated agreement, from the app or the company (TM). */
enum class AgreementMode {
    CURRENT, UPDATED, CURRENT_FROM_TM, UPDATED_FROM_TM, UNKNOWN
}
