package co.il.fensazo.waviewer

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.il.fensazo.waviewer.licensing.JwtVerifier
import co.il.fensazo.waviewer.licensing.LicenseManager
import co.il.fensazo.waviewer.stubs.LicenseServerStub
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LicenseTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() {
        scenario?.close()
        System.clearProperty("waviewer.license.url")
    }

    /** Points the licence URL at [url], then starts the app as the host does. */
    private fun launch(url: String): ActivityScenario<MainActivity> {
        System.setProperty("waviewer.license.url", url)
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    private fun activateAndWaitFor(key: String, text: String) {
        compose.onNodeWithText("מפתח רישיון").performTextInput(key)
        compose.onNodeWithText("הפעל").assertIsEnabled().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("הפעלת האפליקציה").assertExists()
    }

    @Test fun refusedKeyShowsHebrewReasonAndStaysUnlicensed() = LicenseServerStub().use { server ->
        launch(server.url)
        compose.onNodeWithText("מפתח רישיון").performTextInput("   ")
        compose.onNodeWithText("הפעל").assertIsNotEnabled()
        compose.onNodeWithText("מפתח רישיון").performTextReplacement("")
        activateAndWaitFor("ABCD-1234", "מפתח לא תקין")
        assertEquals("ABCD-1234", server.requests.single().getString("key"))
        assertEquals(APP_VERSION, server.requests.single().getString("app_version"))
        assertFalse(LicenseManager(ApplicationProvider.getApplicationContext()).isActivated())
    }

    @Test fun noServerShowsNetworkError() {
        val port = ServerSocket(0).use { it.localPort }
        launch("http://127.0.0.1:$port")
        activateAndWaitFor("ABCD-1234", "שגיאת רשת")
    }

    @Test fun buyOpensPurchaseUrl() {
        launch("http://127.0.0.1:9")
        compose.onNodeWithText("קניית מפתח רישיון").performClick()
        compose.waitForIdle()
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(LicenseManager(a).purchaseUrl), started.data)
        }
    }

    // ----- JwtVerifier -----

    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val pem = "-----BEGIN PUBLIC KEY-----\n" +
        java.util.Base64.getMimeEncoder().encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----"

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun sign(header: String, payload: String): String {
        val input = b64(header.toByteArray()) + "." + b64(payload.toByteArray())
        val sig = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(input.toByteArray()) }.sign()
        return input + "." + b64(sig)
    }

    @Test fun jwtSignedTokenPassesAndAltersFail() {
        val token = sign("""{"alg":"RS256"}""", """{"device_id":"d1","product":"waviewer"}""")
        assertEquals("d1", JwtVerifier.verify(token, pem).getString("device_id"))

        val (h, p, s) = token.split(".")
        val otherPayload = b64("""{"device_id":"d2","product":"waviewer"}""".toByteArray())
        val flipped = s.substring(0, 10) + (if (s[10] == 'A') 'B' else 'A') + s.substring(11)
        val bad = listOf(
            "$h.$otherPayload.$s",                                   // changed payload
            "$h.$p.$flipped",                                        // changed signature
            sign("""{"alg":"HS256"}""", """{"device_id":"d1"}"""),   // other alg
            "$h.$p",                                                 // two parts
        )
        for (t in bad) assertThrows(JwtVerifier.InvalidToken::class.java) { JwtVerifier.verify(t, pem) }
    }
}
