package co.il.fensazo.waviewer

import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.il.fensazo.waviewer.testing.AppHost
import co.il.fensazo.waviewer.testing.AppHost.Companion.DATABASES
import co.il.fensazo.waviewer.testing.AppHost.Companion.MEDIA
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Wizard, restart, home, settings, about and forget-on-exit; each begins behind the licence check. */
@RunWith(AndroidJUnit4::class)
class AppFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHost
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val key = "0123456789abcdef".repeat(4)
    private val msgstore by lazy { AppHost.store("$DATABASES/msgstore.db.crypt15", byteArrayOf(1)) }
    private val wa by lazy { AppHost.store("$DATABASES/wa.db.crypt15", byteArrayOf(2)) }
    private val media by lazy { AppHost.treeUri(MEDIA) }

    @After fun tearDown() = host.scenario.close()

    private fun start(screen: (MainViewModel) -> Unit) {
        host = AppHost()
        compose.onNodeWithText("הפעלת האפליקציה").assertExists()
        host.vm(screen)
    }

    private fun pickedSetup() = host.vm {
        it.setKey(key); it.pickMsgstore(msgstore, "msgstore.db.crypt15"); it.finishWizard()
    }

    private fun systemBack() {
        compose.waitForIdle()
        host.activity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** The first row still to pick: its guidance dialog, "הבנתי", then the picker answers [uri]. */
    private fun pickThroughGuide(uri: android.net.Uri?, inDialog: () -> Unit = {}): Intent {
        compose.onAllNodesWithText("בחר…")[0].performClick()
        inDialog()
        compose.onNodeWithText("הבנתי").performClick()
        compose.waitForIdle()
        return host.answerPicker(uri)
    }

    @Test fun wizardPicksFilesAndFinishesHome() {
        start { it.goWizard() }
        compose.onNodeWithText("מפתח הצפנה (64 תווים הקסדצימליים)").performTextInput(key)
        compose.onNodeWithText("הגדרה וכניסה").assertIsNotEnabled()

        val intent = pickThroughGuide(msgstore) { compose.onNodeWithText("msgstore.db.crypt15").assertExists() }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertEquals(AppHost.docUri(DATABASES), intent.getParcelableExtra<android.net.Uri>(DocumentsContract.EXTRA_INITIAL_URI))
        val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        assertEquals(grants, intent.flags and grants)
        compose.onNodeWithText("msgstore.db.crypt15").assertExists()

        // contacts: a dismissed dialog and a cancelled picker change nothing
        compose.onAllNodesWithText("בחר…")[0].performClick()
        compose.onNodeWithText("ביטול").performClick()
        pickThroughGuide(null)
        compose.onNodeWithText("wa.db.crypt15").assertDoesNotExist()
        pickThroughGuide(wa)
        compose.onNodeWithText("wa.db.crypt15").assertExists()

        compose.onNodeWithText("בחר…").performClick()
        compose.waitForIdle()
        val tree = host.answerPicker(media)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.action)
        assertEquals(AppHost.docUri(MEDIA), tree.getParcelableExtra<android.net.Uri>(DocumentsContract.EXTRA_INITIAL_URI))
        compose.onNodeWithText("נבחרה ✓").assertExists()

        compose.onNodeWithText("הגדרה וכניסה").assertIsEnabled().performScrollTo().performClick()
        compose.onNodeWithText("שיחות").assertExists()
        assertEquals(key, SecureKeyStore(ctx).backupKey)
        val saved = SavedState(ctx)
        assertEquals(listOf(msgstore, wa, media).map { it.toString() }, listOf(saved.msgstoreUri, saved.waUri, saved.mediaTreeUri))
    }

    @Test fun restartKeepsKeyAndPicks() {
        start { it.goWizard() }
        pickedSetup()
        host.restart()
        compose.onNodeWithText("הפעלת האפליקציה").assertExists()
        assertEquals(key, host.vm { it.state.value.key })
        assertEquals(msgstore, host.vm { it.state.value.msgstoreUri })
        host.vm { it.goSettings() }
        compose.onNodeWithText("קובץ נוכחי: msgstore.db.crypt15").assertExists()
    }

    @Test fun homeLeadsToScreensAndBackStays() {
        start { it.goHome() }
        compose.onNodeWithText("הגדרות").performClick()
        compose.onNodeWithText("קובץ נוכחי: לא נבחר").assertExists()
        host.vm { it.goHome() }
        compose.onNodeWithText("אודות").performClick()
        compose.onNodeWithText("סטודיו לדוגמה").assertExists()
        host.vm { it.goHome() }
        compose.onNodeWithText("שיחות").performClick()   // nothing picked yet: the wizard
        compose.onNodeWithText("הגדרה ראשונית").assertExists()
        host.vm { it.goHome() }
        systemBack()
        compose.onNodeWithText("שיחות").assertExists()
        assertFalse(host.activity { it.isFinishing })
    }

    @Test fun settingsEditsKeyPicksMediaTogglesForgetAndGoesBack() {
        start { it.goWizard() }
        pickedSetup()
        host.vm { it.goSettings() }
        compose.onNodeWithText("קובץ נוכחי: msgstore.db.crypt15").assertExists()
        compose.onNodeWithText(key).performTextReplacement("ab")
        assertEquals("ab", host.vm { it.state.value.key })

        compose.onNodeWithText("בחר…").performClick()
        compose.waitForIdle()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.answerPicker(media).action)
        compose.onNodeWithText("נבחרה ✓").assertExists()

        compose.onNodeWithText("טעינת קובץ חדש").performClick()
        compose.onNodeWithText("הגדרה ראשונית").assertExists()
        host.vm { it.goSettings() }
        compose.onAllNodes(hasClickAction()).onFirst().performClick()   // the back arrow
        compose.onNodeWithText("שיחות").assertExists()
        host.vm { it.goSettings() }
        systemBack()
        compose.onNodeWithText("שיחות").assertExists()

        host.vm { it.goSettings() }
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(SavedState(ctx).forgetOnExit)
    }

    @Test fun aboutShowsVersionAndGoesBack() {
        start { it.goAbout() }
        compose.onNodeWithText("גרסה: $APP_VERSION", substring = true).assertExists()
        systemBack()
        compose.onNodeWithText("שיחות").assertExists()
        host.vm { it.goAbout() }
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.onNodeWithText("שיחות").assertExists()
    }

    @Test fun forgetOnExitWipesOnlyWhenOn() {
        for (forget in listOf(false, true)) {
            start { it.goWizard() }
            pickedSetup()
            host.vm { it.setForgetOnExit(forget) }
            val plain = listOf("msgstore.db", "wa.db").map { File(ctx.filesDir, it).apply { writeBytes(byteArrayOf(0)) } }
            host.restart()
            val s = host.vm { it.state.value }
            assertEquals(!forget, s.msgstoreUri != null && s.msgstoreName != null)
            assertEquals(if (forget) "" else key, s.key)
            plain.forEach { assertEquals(!forget, it.exists()) }
            host.scenario.close()
        }
    }
}
