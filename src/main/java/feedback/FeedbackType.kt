package feedback

/** A contact channel of the company that the feedback screen lists. */
enum class FeedbackType {
    NONE, PHONE, MAIL, WHATSAPP, VIBER, VK, TELEGRAM, OK, INSTAGRAM, FACEBOOK, SITE, MAX
}
