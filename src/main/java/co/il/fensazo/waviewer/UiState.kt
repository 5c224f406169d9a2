package co.il.fensazo.waviewer

import android.net.Uri

/** Immutable screen state that drives the Compose UI. */
data class UiState(
    val screen: Screen,
    val key: String = "",                  // 64-hex backup key
    val licenseKey: String = "",
    val msgstoreUri: Uri? = null,
    val waUri: Uri? = null,
    val mediaTreeUri: Uri? = null,
    val msgstoreName: String? = null,
    val waName: String? = null,
    val mediaPicked: Boolean = false,
    val forgetOnExit: Boolean = false,     // opt-in
)
