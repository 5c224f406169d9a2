package co.il.fensazo.waviewer

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.il.fensazo.waviewer.media.MediaContent
import co.il.fensazo.waviewer.testing.AppHost
import co.il.fensazo.waviewer.testing.AppHost.Companion.DATABASES
import co.il.fensazo.waviewer.testing.AppHost.Companion.MEDIA
import co.il.fensazo.waviewer.testing.Backups
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Chat list, errors, chat and media on backups made by [Backups], served by the storage stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class ChatsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @After fun tearDown() = host.scenario.close()

    /** Picks the files as the wizard does, then opens the chat list from Home. */
    private fun openChats(msgstore: ByteArray = Backups.encrypt(Backups.msgstore), key: String = Backups.KEY, expect: String = "שיחות (") {
        val msg = AppHost.store("$DATABASES/msgstore.db.crypt15", msgstore)
        val wa = AppHost.store("$DATABASES/wa.db.crypt15", Backups.encrypt(Backups.contacts))
        AppHost.store("$MEDIA/WhatsApp Images/IMG-1.jpg", byteArrayOf(1, 2, 3))
        AppHost.store("$MEDIA/WhatsApp Voice Notes/PTT-1.opus", byteArrayOf(4))
        AppHost.store("$MEDIA/WhatsApp Documents/report.pdf", byteArrayOf(5))
        host = AppHost()
        host.vm {
            it.setKey(key); it.pickMsgstore(msg, "msgstore.db.crypt15"); it.pickWa(wa, "wa.db.crypt15")
            it.pickMedia(AppHost.treeUri(MEDIA)); it.finishWizard()
        }
        compose.onNodeWithText("שיחות").performClick()
        waitFor(expect)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun SemanticsNodeInteraction.top() = fetchSemanticsNode().boundsInRoot.top
    private fun SemanticsNodeInteraction.left() = fetchSemanticsNode().boundsInRoot.left

    private fun startedIntent(): Intent = host.activity { shadowOf(it).nextStartedActivity }

    @Test fun chatListNamesAndOrdersChatsNewestFirst() {
        openChats()
        compose.onNodeWithText("שיחות (4)").assertExists()
        val rows = listOf("Family", "Dana", "Avi Cohen", "972504444444").map { compose.onNodeWithText(it) }
        assertEquals(rows.map { it.top() }.sorted(), rows.map { it.top() })
        compose.onNodeWithText("היי").assertExists()
        compose.onNodeWithText("[תמונה]").assertExists()
        compose.onNodeWithText("סטטוס").assertDoesNotExist()
        compose.onNodeWithText("972503333333").assertDoesNotExist()
    }

    @Test fun wrongKeyBadFileAndOldSchemaEndOnErrorScreen() {
        openChats(key = "ff".repeat(32), expect = "שגיאה")
        compose.onNodeWithText("Wrong 64-digit key for this backup (or file corrupted).").assertExists()
        compose.onNodeWithText("חזור").performClick()
        compose.onNodeWithText("אודות").assertExists()
        host.scenario.close()

        openChats(msgstore = "not a backup at all".toByteArray(), expect = "שגיאה")
        host.scenario.close()

        val old = Backups.encrypt(Backups.database { execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY)") })
        openChats(msgstore = old, expect = "שגיאה")
        compose.onNodeWithText("Unsupported (non-modern) msgstore schema").assertExists()
    }

    @Test fun chatShowsDaysBubblesSendersAndOpensMessenger() {
        openChats()
        compose.onNodeWithText("Family").performClick()
        waitFor("בוקר טוב")
        assertTrue(compose.onNodeWithText("אתמול").top() < compose.onNodeWithText("בוקר טוב").top())
        assertTrue(compose.onNodeWithText("בוקר טוב").top() < compose.onNodeWithText("היום").top())
        compose.onNodeWithText("Dana").assertExists()        // senders' names in a group
        compose.onNodeWithText("Avi Cohen").assertExists()
        compose.onNodeWithText("פתח בוואטסאפ").assertDoesNotExist()
        compose.onAllNodes(hasClickAction()).onFirst().performClick()   // the back arrow
        waitFor("שיחות (4)")

        compose.onNodeWithText("Dana").performClick()
        waitFor("שלום")
        assertTrue(compose.onNodeWithText("מה נשמע").left() > compose.onNodeWithText("שלום").left())   // own bubble at the end
        compose.onNodeWithText("פתח בוואטסאפ").performClick()
        compose.waitForIdle()
        val intent = startedIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://wa.me/972501111111"), intent.data)
        host.activity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("שיחות (4)")
    }

    @Test fun mediaResolvesFromThePickedFolder() {
        openChats()
        compose.onNodeWithText("Dana").performClick()
        waitFor("שלום")
        compose.onNodeWithContentDescription("תמונה").assertExists()
        assertNotNull(host.vm { it.media()?.resolve("Media/WhatsApp Images/IMG-1.jpg") })
        compose.onNodeWithText("הודעה קולית").assertExists()
        compose.onNodeWithText("[תמונה] (לא נמצא בתיקיית המדיה)").assertExists()
        compose.onNodeWithText("report.pdf").performClick()
        compose.waitForIdle()
        val intent = startedIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(host.vm { it.media()!!.resolve("Media/WhatsApp Documents/report.pdf") }, intent.data)
    }

    @Test fun voiceNotePlaysAgainAfterItsUriChanges() {
        val uris = listOf("PTT-1.opus", "PTT-2.opus").map { AppHost.store("$MEDIA/WhatsApp Voice Notes/$it", byteArrayOf(4)) }
        host = AppHost()
        val uri = mutableStateOf(uris[0])
        host.activity { a ->
            uris.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
            // As on a device, a player used in a wrong state (after release(), say) fails.
            ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
            val note = WaMessage(1, false, 0, null, 2, null, null, "Media/WhatsApp Voice Notes/PTT-1.opus", "audio/ogg")
            a.setContent { MediaContent(note, uri.value) }
        }
        compose.onNodeWithText("▶").performClick()
        compose.onNodeWithText("⏸").assertExists()
        host.activity { uri.value = uris[1] }
        compose.onNodeWithText("▶").performClick()   // the same row, now for the other file
        compose.onNodeWithText("⏸").assertExists()
    }
}
