/*
 * Holds all screen state in one StateFlow of UiState and moves it between licence activation, the
 * setup wizard, home, the chat list and a single chat. File picks are written both to SavedState
 * and to the flow, so they survive restarts and seed the initial state. The backup key typed in
 * the wizard is only stored in SecureKeyStore when finishWizard runs. Loading runs on
 * Dispatchers.IO inside viewModelScope. The BackupSession opened by openChats is kept in a field
 * that openChat and backToList reuse, so openChats has to succeed before either of them can do
 * anything.
 */
package co.il.fensazo.waviewer

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import co.il.fensazo.waviewer.licensing.LicenseManager
import co.il.fensazo.waviewer.media.MediaResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = BackupRepository(app)
    private val keyStore = SecureKeyStore(app)
    private val license = LicenseManager(app)
    private val saved = SavedState(app)
    /**
     * Set by openChats after it closes any earlier session; onCleared closes it too.
     */
    private var session: BackupSession? = null

    /**
     * The initial state is rebuilt from saved picks. mediaPicked is true exactly when a media tree
     * URI was saved, and a missing backup key becomes an empty string.
     */
    private val _state = MutableStateFlow(
        UiState(
            screen = landing(),
            key = keyStore.backupKey ?: "",
            msgstoreUri = saved.msgstoreUri?.let(Uri::parse),
            waUri = saved.waUri?.let(Uri::parse),
            mediaTreeUri = saved.mediaTreeUri?.let(Uri::parse),
            msgstoreName = saved.msgstoreName,
            waName = saved.waName,
            mediaPicked = saved.mediaTreeUri != null,
            forgetOnExit = saved.forgetOnExit,
        )
    )

    val state: StateFlow<UiState> = _state.asStateFlow()

    fun getPurchaseUrl(): String = license.purchaseUrl

    /** Media resolver of the open session; null until a session is open. */
    fun media(): MediaResolver? = session?.media

    /**
     * An inactive licence always wins. With a licence but no saved msgstore pick the wizard is
     * shown, otherwise home. activate calls this again, so a new activation lands on the wizard if
     * nothing was picked yet.
     */
    private fun landing(): Screen = when {
        !license.isActivated() -> Screen.Activation()
        saved.msgstoreUri == null -> Screen.Wizard
        else -> Screen.Home
    }

    // ----- licence -----

    fun setLicenseKey(k: String) { _state.value = _state.value.copy(licenseKey = k) }

    fun activate() {
        val key = _state.value.licenseKey.trim()
        // A blank or whitespace-only key is ignored and leaves the state unchanged.
        if (key.isEmpty()) return
        _state.value = _state.value.copy(screen = Screen.Activating)
        viewModelScope.launch {
            // On failure the activation screen is shown again, carrying the reason so it can be
            // displayed.
            when (val r = withContext(Dispatchers.IO) { license.activate(key) }) {
                is LicenseManager.Result.Success -> _state.value = _state.value.copy(screen = landing())
                is LicenseManager.Result.Failure ->
                    _state.value = _state.value.copy(screen = Screen.Activation(r.reason))
            }
        }
    }

    // ----- wizard -----

    fun setKey(k: String) { _state.value = _state.value.copy(key = k) }

    fun pickMsgstore(uri: Uri, name: String?) {
        saved.msgstoreUri = uri.toString(); saved.msgstoreName = name
        _state.value = _state.value.copy(msgstoreUri = uri, msgstoreName = name)
    }

    fun pickWa(uri: Uri, name: String?) {
        saved.waUri = uri.toString(); saved.waName = name
        _state.value = _state.value.copy(waUri = uri, waName = name)
    }

    fun pickMedia(uri: Uri) {
        saved.mediaTreeUri = uri.toString()
        _state.value = _state.value.copy(mediaTreeUri = uri, mediaPicked = true)
    }

    fun setForgetOnExit(v: Boolean) {
        saved.forgetOnExit = v
        _state.value = _state.value.copy(forgetOnExit = v)
    }

    /**
     * The file picks were already saved as they were made; this step adds the key and goes home.
     */
    fun finishWizard() {
        keyStore.backupKey = _state.value.key   // the backup key is kept in the secure key store
        _state.value = _state.value.copy(screen = Screen.Home)
    }

    // ----- navigation -----

    fun goHome() { _state.value = _state.value.copy(screen = Screen.Home) }
    fun goSettings() { _state.value = _state.value.copy(screen = Screen.Settings) }
    fun goAbout() { _state.value = _state.value.copy(screen = Screen.About) }
    fun goWizard() { _state.value = _state.value.copy(screen = Screen.Wizard) }

    fun openChats() {
        val s = _state.value
        // Without a msgstore pick there is nothing to open, so the user is sent to the wizard.
        if (s.msgstoreUri == null) { _state.value = s.copy(screen = Screen.Wizard); return }
        _state.value = s.copy(screen = Screen.Loading)
        viewModelScope.launch {
            try {
                val chats = withContext(Dispatchers.IO) {
                    session?.close()
                    val sess = repo.open(s.msgstoreUri, s.waUri, s.key, s.mediaTreeUri)
                    session = sess
                    // This throws for a non-modern schema, and the catch below turns it into an
                    // Error screen.
                    if (!sess.reader.isModern) error("Unsupported (non-modern) msgstore schema")
                    sess.reader.listChats()
                }
                _state.value = _state.value.copy(screen = Screen.ChatList(chats))
            } catch (e: Exception) {
                // Any exception becomes an Error screen. A null message falls back to fixed text.
                _state.value = _state.value.copy(screen = Screen.Error(e.message ?: "Load failed"))
            }
        }
    }

    fun openChat(chat: ChatSummary) {
        // Without an open session this returns silently and the screen stays as it is.
        val sess = session ?: return
        _state.value = _state.value.copy(screen = Screen.Loading)
        viewModelScope.launch {
            try {
                val msgs = withContext(Dispatchers.IO) { sess.reader.getMessages(chat.chatId) }
                _state.value = _state.value.copy(screen = Screen.Chat(chat, msgs))
            } catch (e: Exception) {
                _state.value = _state.value.copy(screen = Screen.Error(e.message ?: "Failed to open chat"))
            }
        }
    }

    fun backToList() {
        // Reads the chat list again from the open session instead of keeping the earlier one; with
        // no session it falls back to Home.
        val sess = session ?: run { _state.value = _state.value.copy(screen = Screen.Home); return }
        viewModelScope.launch {
            val chats = withContext(Dispatchers.IO) { sess.reader.listChats() }
            _state.value = _state.value.copy(screen = Screen.ChatList(chats))
        }
    }

    /** Called when the app is closed — wipe saved picks/key and decrypted files if requested. */
    fun onAppClosing() {
        // Wiping happens only when forgetOnExit is set. Otherwise the picks, the key and the
        // decrypted files stay for the next launch.
        if (saved.forgetOnExit) {
            saved.clearFiles()
            keyStore.backupKey = null
            repo.wipeDecrypted()
        }
    }

    override fun onCleared() {
        // Releases the open session when the view model is destroyed.
        session?.close()
        super.onCleared()
    }
}
