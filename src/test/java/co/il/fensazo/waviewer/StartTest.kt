package co.il.fensazo.waviewer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: the host launches MainActivity, which lands on Activation while no licence is active. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startLandsOnActivation() {
        compose.onNodeWithText("הפעלת האפליקציה").assertIsDisplayed()
        compose.onNodeWithText("מפתח רישיון").assertIsDisplayed()
        compose.onNodeWithText("הפעל").assertIsNotEnabled()
    }
}
