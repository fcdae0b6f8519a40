package dispatcher.chat

/** What the dispatcher chat screen shows: the message list or the map for picking a place. */
enum class ChatDisplayMode {
    CHAT, MAP
}
