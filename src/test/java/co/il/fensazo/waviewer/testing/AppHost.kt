package co.il.fensazo.waviewer.testing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import co.il.fensazo.waviewer.MainActivity
import co.il.fensazo.waviewer.MainViewModel
import co.il.fensazo.waviewer.stubs.StorageDocumentsProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the host does, and answers its pickers with the storage stand-in's URIs. */
class AppHost {
    var scenario: ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Finishes the activity for good, then starts a new one. */
    fun restart() {
        scenario.onActivity { it.finish() }
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Runs [block] on the main thread with the activity's own view model. */
    fun <T> vm(block: (MainViewModel) -> T): T = activity { block(ViewModelProvider(it)[MainViewModel::class.java]) }

    fun <T> activity(block: (MainActivity) -> T): T {
        var out: T? = null
        scenario.onActivity { out = block(it) }
        @Suppress("UNCHECKED_CAST") return out as T
    }

    /** The picker the app started last; answered with [uri], or cancelled when it is null. */
    fun answerPicker(uri: Uri?): Intent = activity { a ->
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            uri?.let { Intent().setData(it) })
        started.intent
    }

    companion object {
        const val DATABASES = "Android/media/com.whatsapp/WhatsApp/Databases"
        const val MEDIA = "Android/media/com.whatsapp/WhatsApp/Media"

        fun store(path: String, bytes: ByteArray): Uri {
            File(StorageDocumentsProvider.root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            return docUri(path)
        }

        fun docUri(path: String): Uri = DocumentsContract.buildDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:$path")

        fun treeUri(path: String): Uri {
            File(StorageDocumentsProvider.root, path).mkdirs()
            return DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:$path")
        }
    }
}
