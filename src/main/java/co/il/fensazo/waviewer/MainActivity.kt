/*
 * Hosts a single-activity Compose UI. The ViewModel's state.screen alone decides what is drawn:
 * App observes that state and sends every user action back to a MainViewModel method. File picks
 * go through Storage Access Framework launchers: read permission on the chosen URI is persisted,
 * its display name is looked up, and both are handed to the ViewModel. Picking the msgstore or wa
 * file takes two steps: first a guidance dialog held in local composable state, then the picker.
 * Back presses are routed per screen through BackHandler, and the ViewModel hears about closing
 * only when the activity finishes.
 */
package co.il.fensazo.waviewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import co.il.fensazo.waviewer.ui.AboutScreen
import co.il.fensazo.waviewer.ui.ActivationScreen
import co.il.fensazo.waviewer.ui.ChatListScreen
import co.il.fensazo.waviewer.ui.ChatScreen
import co.il.fensazo.waviewer.ui.FileGuidanceDialog
import co.il.fensazo.waviewer.ui.HomeScreen
import co.il.fensazo.waviewer.ui.SettingsScreen
import co.il.fensazo.waviewer.ui.WizardScreen

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the ViewModel to the activity, so it outlives configuration changes, and
     * its state is what App redraws after the activity is recreated.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme { App(vm) }
        }
    }

    override fun onStop() {
        super.onStop()
        // Only when the activity is really finishing. A configuration change
        // (rotation) also recreates the activity but isFinishing stays
        // false, since the ViewModel is what survives that.
        if (isFinishing) vm.onAppClosing()
    }
}

const val APP_VERSION = "android-v4"

/**
 * Starting locations for the pickers: document IDs on the external storage documents provider for
 * the Databases and Media folders on primary storage.
 */
private val DATABASES_URI: Uri =
    Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FDatabases")
private val MEDIA_URI: Uri =
    Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia")

@Composable
fun App(vm: MainViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // changes made meanwhile are drawn once the activity is visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val anyType = arrayOf("*/*")

    // The permission is persisted before the ViewModel gets the URI, so read access lasts beyond
    // the current grant. nameOf may return null, and the ViewModel receives that null as is.
    val pickMsgstore = rememberLauncherForActivityResult(
        OpenDocumentAt(DATABASES_URI)
    ) { uri: Uri? ->
        if (uri != null) { persistFile(ctx, uri); vm.pickMsgstore(uri, nameOf(ctx, uri)) }
    }
    val pickWa = rememberLauncherForActivityResult(OpenDocumentAt(DATABASES_URI)) { uri: Uri? ->
        if (uri != null) { persistFile(ctx, uri); vm.pickWa(uri, nameOf(ctx, uri)) }
    }
    // The media pick is a whole directory tree, so it uses OpenDocumentTree started at MEDIA_URI
    // and persists a tree grant.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) { persistTree(ctx, uri); vm.pickMedia(uri) }
    }

    // When set, the guidance dialog is drawn before the screen. onConfirm clears it before
    // launching, so the dialog is gone when the picker returns.
    var guide by remember { mutableStateOf<String?>(null) } // "msg" | "wa" | null

    // Any other value of guide, including null, draws no dialog.
    when (guide) {
        "msg" -> FileGuidanceDialog(
            title = "בחירת קובץ ההודעות",
            fileName = "msgstore.db.crypt15",
            onConfirm = { guide = null; pickMsgstore.launch(anyType) },
            onDismiss = { guide = null },
        )
        "wa" -> FileGuidanceDialog(
            title = "בחירת קובץ אנשי הקשר",
            fileName = "wa.db.crypt15",
            onConfirm = { guide = null; pickWa.launch(anyType) },
            onDismiss = { guide = null },
        )
    }

    // Screens that carry data are matched with is and read through s; object screens are matched
    // by equality.
    when (val s = state.screen) {
        is Screen.Activation -> ActivationScreen(
            licenseKey = state.licenseKey,
            error = s.error,
            onKeyChange = vm::setLicenseKey,
            onActivate = vm::activate,
            onBuy = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(vm.getPurchaseUrl()))) },
        )
        // Activating and Loading both show an empty centered area with no progress indicator.
        Screen.Activating -> Centered { /* indeterminate */ }
        Screen.Wizard -> WizardScreen(
            key = state.key,
            msgstoreName = state.msgstoreName,
            waName = state.waName,
            mediaPicked = state.mediaPicked,
            onKeyChange = vm::setKey,
            onPickMsgstore = { guide = "msg" },
            onPickWa = { guide = "wa" },
            onPickMedia = { pickMedia.launch(MEDIA_URI) },
            onDone = vm::finishWizard,
        )
        Screen.Home -> {
            // Back is consumed on the home screen and does nothing.
            BackHandler { }
            HomeScreen(
                onChats = vm::openChats,
                onSettings = vm::goSettings,
                onAbout = vm::goAbout,
            )
        }
        Screen.Settings -> {
            // On secondary screens, BackHandler goes back to Home instead of letting the system
            // finish the activity; in a chat it goes back to the chat list.
            BackHandler { vm.goHome() }
            SettingsScreen(
                key = state.key,
                msgstoreName = state.msgstoreName,
                mediaPicked = state.mediaPicked,
                forgetOnExit = state.forgetOnExit,
                onLoadNew = vm::goWizard,
                onKeyChange = vm::setKey,
                onPickMedia = { pickMedia.launch(MEDIA_URI) },
                onForgetChange = vm::setForgetOnExit,
                onBack = vm::goHome,
            )
        }
        Screen.About -> {
            BackHandler { vm.goHome() }
            AboutScreen(onBack = vm::goHome)
        }
        Screen.Loading -> Centered { /* decrypting */ }
        is Screen.ChatList -> {
            BackHandler { vm.goHome() }
            ChatListScreen(s.chats, onOpen = vm::openChat, onBack = vm::goHome)
        }
        is Screen.Chat -> {
            BackHandler { vm.backToList() }
            // vm.media() is asked again each time a message's media is resolved; if it returns
            // null, resolveMedia yields null for that message.
            ChatScreen(
                chat = s.chat,
                messages = s.messages,
                resolveMedia = { m -> vm.media()?.resolve(m.mediaPath) },
                onBack = vm::backToList,
            )
        }
        is Screen.Error -> Centered {
            Text("שגיאה", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(s.message)
            Spacer(Modifier.height(16.dp))
            Button(onClick = vm::goHome) { Text("חזור") }
        }
    }
}

/**
 * Reads the provider's display name. It returns null when query returns no cursor, when the column
 * is absent (getColumnIndex gives -1) or when there are no rows; use closes the cursor.
 */
private fun nameOf(ctx: Context, uri: Uri): String? =
    ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (i >= 0 && c.moveToFirst()) c.getString(i) else null
    }

/**
 * runCatching swallows the exception thrown when the provider offers no persistable grant, so the
 * pick still goes ahead with only the temporary grant.
 */
private fun persistFile(ctx: Context, uri: Uri) =
    runCatching {
        ctx.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    }

/**
 * Same as persistFile, but for the tree URI from OpenDocumentTree; a failure is swallowed the same
 * way.
 */
private fun persistTree(ctx: Context, uri: Uri) =
    runCatching {
        ctx.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    }

/**
 * Fills the screen with 24dp padding and centers a column whose children stack from the top, each
 * centered horizontally; the loading and error states use it.
 */
@Composable
private fun Centered(content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            content()
        }
    }
}
