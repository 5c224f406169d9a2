package co.il.fensazo.waviewer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {

    /**
     * viewModels() keeps the ViewModel across configuration changes and clears it when this
     * activity finishes for good.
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
