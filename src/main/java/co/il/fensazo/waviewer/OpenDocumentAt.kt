package co.il.fensazo.waviewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

import androidx.activity.result.contract.ActivityResultContracts

/**
 * OpenDocument that suggests a starting location for the file picker and asks for a
 * persistable read grant on the picked file.
 */
class OpenDocumentAt(private val initialUri: Uri?) : ActivityResultContracts.OpenDocument() {
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).apply {
            // The persistable flag allows the returned URI to be kept with
            // takePersistableUriPermission, so a saved pick stays readable after restart.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
            // The initial location is only a hint to the picker. When it is null, the extra is
            // omitted and the picker opens at its default location.
            if (initialUri != null) {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)
            }
        }
}
