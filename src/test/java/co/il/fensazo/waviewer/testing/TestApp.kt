package co.il.fensazo.waviewer.testing

import android.app.Application
import co.il.fensazo.waviewer.stubs.FakeAndroidKeyStore
import co.il.fensazo.waviewer.stubs.StorageDocumentsProvider
import java.io.File

/** The host's application: puts the device's stand-ins in place before the app's code runs. */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FakeAndroidKeyStore.install()
        StorageDocumentsProvider.install(File(dataDir, "storage"))
    }
}
