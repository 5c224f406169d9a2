/*
 * Picks a display for a message's attached media based on the kind that MediaResolver derives from
 * its MIME type and path. Images are drawn inline through Coil. Videos and documents become
 * tappable rows that pass the Uri to another app through an ACTION_VIEW intent. Audio gets a small
 * in-place player whose MediaPlayer lives as long as the composable and its Uri. A null Uri skips
 * all of this and shows gray placeholder text instead.
 */
package co.il.fensazo.waviewer.media

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.il.fensazo.waviewer.WaMessage
import coil.compose.AsyncImage

/**
 * Renders the media attached to a message:
 * - Image  -> inline (Coil).
 * - Video  -> tap to open in an external video player.
 * - Audio  -> inline play/pause ([MediaPlayer]).
 * - Document -> tap to open with any app that can view it.
 *
 * If [mediaUri] is null (file not found) a placeholder is shown.
 */
@Composable
fun MediaContent(message: WaMessage, mediaUri: Uri?) {
    val ctx = LocalContext.current
    val kind = MediaResolver.kindOf(message.mediaMime, message.mediaPath)

    // This check runs before the when, so no branch has to handle a null Uri. The placeholder text
    // still names the kind, for example "[תמונה]" followed by the not-found note.
    if (mediaUri == null) {
        MediaPlaceholder("${labelFor(kind)} (לא נמצא בתיקיית המדיה)")
        return
    }

    when (kind) {
        MediaKind.IMAGE -> {
            AsyncImage(
                model = mediaUri,
                contentDescription = "תמונה",
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .heightIn(max = 320.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit,
            )
        }
        MediaKind.VIDEO -> {
            Row(
                modifier = Modifier
                    .clickable { openExternally(ctx, mediaUri, "video/*") }
                    .background(Color(0x11000000), RoundedCornerShape(8.dp))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("▶", fontSize = 22.sp)
                Spacer(Modifier.width(8.dp))
                Text("וידאו — הקש לניגון")
            }
        }
        MediaKind.AUDIO -> AudioPlayer(mediaUri)
        // The intent uses the wildcard type rather than the message's own MIME type. The shown
        // name is the last path segment, so "a/b/report.pdf" shows "report.pdf", and a fixed word
        // is shown when mediaPath is null.
        MediaKind.DOCUMENT -> {
            Row(
                modifier = Modifier
                    .clickable { openExternally(ctx, mediaUri, "*/*") }
                    .background(Color(0x11000000), RoundedCornerShape(8.dp))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("📄", fontSize = 20.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = message.mediaPath?.substringAfterLast('/') ?: "מסמך",
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun MediaPlaceholder(label: String) {
    Text(text = label, color = Color.Gray, fontSize = 14.sp)
}

@Composable
private fun AudioPlayer(uri: Uri) {
    val ctx = LocalContext.current
    // Both the play flag and the player are keyed on the Uri, so a different Uri starts with a
    // fresh player in the stopped state.
    var playing by remember(uri) { mutableStateOf(false) }
    val player = remember(uri) { MediaPlayer() }
    // This releases the player when the composable leaves the composition or the Uri changes. Any
    // exception from reset or release on a player in a bad state is swallowed.
    DisposableEffect(uri) {
        onDispose { runCatching { player.reset(); player.release() } }
    }
    Row(
        modifier = Modifier
            .background(Color(0x11000000), RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = {
            runCatching {
                if (playing) {
                    player.pause(); playing = false
                } else {
                    // The source is loaded only on a fresh start, when the player is not playing
                    // and is at position 0. After a pause at, say, 5000 ms, this load is skipped
                    // and start resumes from there.
                    if (!player.isPlaying && player.currentPosition == 0) {
                        player.reset()
                        player.setDataSource(ctx, uri)
                        player.prepare()
                    }
                    // When playback completes, the icon switches back to play.
                    player.setOnCompletionListener { playing = false }
                    player.start(); playing = true
                }
            }
        }) {
            Text(if (playing) "⏸" else "▶", fontSize = 20.sp)
        }
        Text("הודעה קולית", fontSize = 14.sp)
    }
}

private fun openExternally(ctx: Context, uri: Uri, mime: String) {
    // If no app can handle the intent, startActivity throws ActivityNotFoundException. That is
    // swallowed here, so the tap silently does nothing.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // This gives the receiving app temporary read access to a content Uri it could not
            // otherwise open.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
    }
}

/**
 * These bracketed labels are used only to build the placeholder text for media that is missing.
 */
private fun labelFor(kind: MediaKind) = when (kind) {
    MediaKind.IMAGE -> "[תמונה]"
    MediaKind.VIDEO -> "[וידאו]"
    MediaKind.AUDIO -> "[הודעה קולית]"
    MediaKind.DOCUMENT -> "[מסמך]"
}
