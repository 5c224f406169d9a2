package co.il.fensazo.waviewer.testing

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import co.il.fensazo.waviewer.stubs.FakeAndroidKeyStore
import co.il.fensazo.waviewer.stubs.StorageDocumentsProvider
import java.io.File

/** The host's application: puts the device's stand-ins in place before the app's code runs. */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FakeAndroidKeyStore.install()
        StorageDocumentsProvider.install(File(dataDir, "storage"))
        // A device has one Application per process; Robolectric makes one per test in the same
        // class loader, so lifecycle's shared factory would hand view models the first test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
