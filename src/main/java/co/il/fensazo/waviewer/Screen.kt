/*
 * Models every UI destination; destinations that need data carry it as fields, and the rest are
 * singleton objects.
 */
package co.il.fensazo.waviewer

/** Navigation state. The ChatList / Chat payloads are plain immutable values. */
sealed interface Screen {
    data object Home : Screen
    data object Wizard : Screen
    data object Loading : Screen
    data class ChatList(val chats: List<ChatSummary>) : Screen
    data class Chat(val chat: ChatSummary, val messages: List<WaMessage>) : Screen
    data object Settings : Screen
    data object About : Screen
    data class Error(val message: String) : Screen
    data object Activating : Screen
    /**
     * A null error means activation is shown without a failure message.
     */
    data class Activation(val error: String? = null) : Screen
}
