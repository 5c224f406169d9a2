/*
 * Draws the app's Compose screens: a home menu, setup and settings forms, an about page, the chat
 * list, a single chat shown as bubbles, license activation and a dialog that guides file picking.
 * Every screen holds no state of its own. It renders the values the caller passes in and reports
 * taps and edits through callback lambdas, so the caller owns navigation, storage and the values
 * themselves. A chat flows from ChatScreen through itemsWithDaySeparators, which inserts a header
 * each time the calendar day changes, into MessageBubble. MessageBubble picks a side and a colour
 * from fromMe and hands media to MediaContent with the Uri from resolveMedia. All time text comes
 * from the shared formatters, through hm and dayLabel.
 */
package co.il.fensazo.waviewer.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.il.fensazo.waviewer.APP_VERSION
import co.il.fensazo.waviewer.ChatSummary
import co.il.fensazo.waviewer.WaMessage
import co.il.fensazo.waviewer.media.MediaContent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// WhatsApp-style palette (green bubbles for me, white for others)
private val BubbleMe = Color(0xFFDCF8C6)
private val BubbleOther = Color(0xFFFFFFFF)
private val ChatBg = Color(0xFFECE5DD)

/** Render a timestamp as HH:mm. */
private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
/**
 * Formats with the Hebrew locale to give weekday, day number, month name and year. dayLabel uses
 * it only for days before yesterday. Like timeFmt, it formats in the device's default time zone.
 */
private val dayFmt = SimpleDateFormat("EEEE, d בMMMM yyyy", Locale("he"))

/**
 * Returns an empty string for zero or negative timestamps, so rows without a time show nothing
 * rather than the epoch. Any positive value is formatted as 24-hour HH:mm.
 */
internal fun hm(ms: Long) =
    if (ms > 0L) timeFmt.format(Date(ms)) else ""

// ---------------- Home: three buttons ----------------

@Composable
fun HomeScreen(onChats: () -> Unit, onSettings: () -> Unit, onAbout: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(40.dp))
        Text("צפייה בגיבוי ווצאפ", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        // The three buttons share the same full width and 56dp height, so the menu reads as one
        // stack. Each one only forwards its own callback.
        Button(onClick = onChats, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("שיחות") }
        OutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("הגדרות") }
        OutlinedButton(onClick = onAbout, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("אודות") }
    }
}

// ---------------- In-app wizard ----------------

@Composable
fun WizardScreen(
    key: String,
    msgstoreName: String?,
    waName: String?,
    mediaPicked: Boolean,
    onKeyChange: (String) -> Unit,
    onPickMsgstore: () -> Unit,
    onPickWa: () -> Unit,
    onPickMedia: () -> Unit,
    onDone: () -> Unit
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("הגדרה ראשונית", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "הכול קורה על המכשיר. המפתח נשמר מוצפן ולא עוזב את הטלפון.",
            color = Color.Gray, style = MaterialTheme.typography.bodyMedium
        )

        // The key is hoisted: every keystroke goes to onKeyChange, and the field shows whatever
        // value the caller passes back. The Ascii keyboard only limits the input method; it does
        // not filter characters.
        OutlinedTextField(
            value = key, onValueChange = onKeyChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("מפתח הצפנה (64 תווים הקסדצימליים)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            singleLine = true
        )

        FilePickRow("קובץ ההודעות (msgstore.db.crypt15)", msgstoreName, onPickMsgstore)
        FilePickRow("אנשי קשר — לא חובה (wa.db.crypt15)", waName, onPickWa)
        // Only a Boolean reaches this screen for the media folder, so a fixed "picked" label
        // stands in for a name. A false value leaves the row on its placeholder.
        FilePickRow("תיקיית המדיה — להצגת תמונות/קול", if (mediaPicked) "נבחרה ✓" else null, onPickMedia)

        Spacer(Modifier.height(8.dp))
        // The check here is length only, measured after trimming whitespace: a 64-character key
        // pasted with a trailing newline still enables the button, while 63 characters do not. The
        // hex content is not checked, and a message file must also be chosen.
        Button(
            onClick = onDone, modifier = Modifier.fillMaxWidth(),
            enabled = key.trim().length == 64 && msgstoreName != null
        ) { Text("הגדרה וכניסה") }
    }
}

// ---------------- Settings ----------------

@Composable
fun SettingsScreen(
    key: String,
    msgstoreName: String?,
    mediaPicked: Boolean,
    forgetOnExit: Boolean,
    onLoadNew: () -> Unit,
    onKeyChange: (String) -> Unit,
    onPickMedia: () -> Unit,
    onForgetChange: (Boolean) -> Unit,
    onBack: () -> Unit
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text("הגדרות", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        // Falls back to a fixed label when no message file name is known.
        Text("קובץ נוכחי: ${msgstoreName ?: "לא נבחר"}", color = Color.Gray)

        // Only forwards onLoadNew; choosing and decoding the new file is up to the caller.
        Button(onClick = onLoadNew, modifier = Modifier.fillMaxWidth()) { Text("טעינת קובץ חדש") }

        OutlinedTextField(
            value = key, onValueChange = onKeyChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("מפתח הצפנה (64 תווים הקסדצימליים)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            singleLine = true
        )

        FilePickRow("תיקיית המדיה", if (mediaPicked) "נבחרה ✓" else null, onPickMedia)

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox shows forgetOnExit as passed in. A tap only reports the new value
            // through onForgetChange, so the box does not move until the caller updates the state.
            Checkbox(checked = forgetOnExit, onCheckedChange = onForgetChange)
            Text("שכח הכל ביציאה מהאפליקציה")
        }
    }
}

// ---------------- About ----------------

@Composable
fun AboutScreen(onBack: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text("אודות", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        Text("צפייה בגיבוי ווצאפ", fontWeight = FontWeight.Bold)
        Text(
            "אפליקציה לצפייה בגיבוי ווצאפ שלך, על המכשיר בלבד. הפענוח מתבצע מקומית והמידע לעולם לא נשלח לשום מקום. גרסה: $APP_VERSION.",
            color = Color.DarkGray, style = MaterialTheme.typography.bodyMedium
        )
        Text("סטודיו לדוגמה", color = Color.Gray)
    }
}

// ---------------- shared row ----------------

@Composable
private fun FilePickRow(label: String, picked: String?, onPick: () -> Unit) {
    // Shared by the wizard and settings: a label above a full-width button that shows either the
    // picked name or a placeholder.
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        OutlinedButton(onClick = onPick, modifier = Modifier.fillMaxWidth()) {
            // A null value shows the placeholder. Long names are cut to one line with an ellipsis,
            // so the button height stays fixed.
            Text(if (picked == null) "בחר…" else picked, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ---------------- Chat list ----------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(chats: List<ChatSummary>, onOpen: (ChatSummary) -> Unit, onBack: () -> Unit) {
    // The title shows the number of chats, counted from the list as given.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("שיחות (${chats.size})") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
        )
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // chatId is the item key, so chat ids must be unique. LazyColumn rejects duplicate
            // keys, and the key lets Compose track rows when the list changes.
            items(chats, key = { it.chatId }) { c ->
                ListItem(
                    headlineContent = { Text(c.displayName, fontWeight = FontWeight.SemiBold) },
                    supportingContent = {
                        Text(
                            c.lastPreview,
                            color = Color.Gray,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    },
                    trailingContent = { Text(hm(c.lastTimestamp), color = Color.Gray, fontSize = 12.sp) },
                    modifier = Modifier.clickable { onOpen(c) }
                )
                HorizontalDivider()
            }
        }
    }
}

// ---------------- Chat (bubbles) ----------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    chat: ChatSummary,
    messages: List<WaMessage>,
    resolveMedia: (WaMessage) -> Uri?,
    onBack: () -> Unit
) {
    // Read during composition because CompositionLocals are not available inside the onClick
    // lambda. The captured context is then used there to start the activity.
    val ctx = LocalContext.current
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(chat.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            actions = {
                if (!chat.isGroup) {
                    TextButton(onClick = {
                        val num = chat.jid.substringBefore("@")
                        val uri = Uri.parse("https://wa.me/$num")
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }) { Text("פתח בוואטסאפ") }
                }
            }
        )
    }) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize().background(ChatBg).padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A leading and a trailing 4dp item add to the 4dp item spacing, so the first and last
            // bubbles do not touch the bars.
            item { Spacer(Modifier.height(4.dp)) }
            itemsWithDaySeparators(messages) { m ->
                MessageBubble(chat.isGroup, m, resolveMedia)
            }
            item { Spacer(Modifier.height(4.dp)) }
        }
    }
}

/** Emit a list where a day-separator header precedes the first message of each
 *  calendar day. */
private fun LazyListScope.itemsWithDaySeparators(
    messages: List<WaMessage>,
    row: @Composable (WaMessage) -> Unit
) {
    // Starts at a value no real day key takes, so the first message always opens a separator.
    var lastDayKey = Long.MIN_VALUE
    // Assumes the messages arrive sorted by time. A day that shows up again after another day gets
    // a second separator.
    for (m in messages) {
        val key = dayKey(m.timestamp)
        if (key != lastDayKey) {
            lastDayKey = key
            // The "sep-" prefix keeps separator keys apart from the message keys added just below.
            // The message id makes each separator key unique per day.
            item(key = "sep-${m.id}") { DaySeparator(dayLabel(m.timestamp)) }
        }
        // Message ids serve directly as lazy-list keys, so they must be unique across the chat.
        item(key = m.id) { row(m) }
    }
}

@Composable
private fun DaySeparator(label: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        // A rounded chip, centred across the full width, that holds the day label.
        Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFD9E4EA)) {
            Text(
                label,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                color = Color.DarkGray, fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun MessageBubble(isGroup: Boolean, m: WaMessage, resolveMedia: (WaMessage) -> Uri?) {
    // fromMe alone decides both the side and the colour: own messages sit at the end in green,
    // others at the start in white.
    val align = if (m.fromMe) Alignment.CenterEnd else Alignment.CenterStart
    val bubble = if (m.fromMe) BubbleMe else BubbleOther
    Box(Modifier.fillMaxWidth(), contentAlignment = align) {
        Surface(
            color = bubble, shape = RoundedCornerShape(10.dp),
            shadowElevation = 1.dp,
            modifier = Modifier.widthIn(max = 300.dp)
        ) {
            Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                // Sender names appear only in groups and only on other people's messages. In a
                // one-to-one chat, the title bar already names the other person.
                if (isGroup && !m.fromMe) {
                    // Falls back from the display name to the jid's part before "@", then to an
                    // empty string. A sender with no name and jid "555@host" shows as "555".
                    val who = m.senderName ?: m.senderJid?.substringBefore("@") ?: ""
                    Text(who, color = Color(0xFF1F7A8C), fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                }
                if (m.isMedia) {
                    // resolveMedia runs each time the bubble recomposes. Whatever Uri it returns,
                    // null included, is passed to MediaContent unchanged.
                    MediaContent(m, resolveMedia(m))
                    Spacer(Modifier.height(2.dp))
                }
                // Null and blank text are both skipped, so media-only messages show no empty line.
                if (!m.text.isNullOrBlank()) {
                    Text(m.text, fontSize = 15.sp)
                }
                // Aligned to the end of the column, so the time sits in the bubble's trailing
                // corner under the text or media.
                Text(
                    hm(m.timestamp),
                    color = Color.Gray, fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}

/**
 * Reads the timestamp in the default time zone, so day boundaries follow the device's local
 * midnight.
 */
private fun dayKey(ms: Long): Long {
    val c = Calendar.getInstance()
    // DAY_OF_YEAR never exceeds 366, so year*1000 plus the day can never overlap between years.
    // Day 5 and day 365 of one year give keys ending in 005 and 365, and the next year's keys all
    // start 1000 higher.
    c.timeInMillis = ms
    // a stable key for the calendar day
    return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR)
}

private fun dayLabel(ms: Long): String {
    val today = Calendar.getInstance()
    // Calendar.add rolls across month and year ends, so on the first day of a year this still
    // lands on the last day of the previous year.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    // The branches compare day keys, so any time on the same local day matches. Today is tested
    // first. Labels are worked out when the list content is built, so a list left open past
    // midnight keeps its old "today" until it is built again.
    return when (dayKey(ms)) {
        dayKey(today.timeInMillis) -> "היום"
        dayKey(yesterday.timeInMillis) -> "אתמול"
        else -> dayFmt.format(Date(ms))
    }
}

// ---------------- Activation ----------------

@Composable
fun ActivationScreen(
    licenseKey: String,
    error: String?,
    onKeyChange: (String) -> Unit,
    onActivate: () -> Unit,
    onBuy: () -> Unit
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("הפעלת האפליקציה", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "האפליקציה מתחברת לאינטרנט פעם אחת בלבד, כדי לאמת את מפתח הרישיון שלך. " +
                "הגיבוי שלך נקרא ומפוענח על המכשיר בלבד — ולעולם לא נשלח לשום מקום.",
            color = Color.Gray, style = MaterialTheme.typography.bodyMedium
        )
        OutlinedTextField(
            value = licenseKey, onValueChange = onKeyChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("מפתח רישיון") }, singleLine = true
        )
        // The error line appears only while error is non-null; clearing it is up to the caller.
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        Button(
            onClick = onActivate, modifier = Modifier.fillMaxWidth(),
            enabled = licenseKey.trim().isNotEmpty()
        ) { Text("הפעל") }
        // Only forwards onBuy; where the purchase leads is decided by the caller.
        TextButton(onClick = onBuy, modifier = Modifier.fillMaxWidth()) { Text("קניית מפתח רישיון") }
    }
}

// ---------------- File-pick guidance dialog ----------------

@Composable
fun FileGuidanceDialog(
    title: String,
    fileName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onDismiss, just like the cancel button.
    // Only the confirm button calls onConfirm, which is where the caller should open the picker.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("מיד ייפתח מנהל הקבצים. נווט אל:")
                Text("WhatsApp  ‹  Databases", fontWeight = FontWeight.Bold)
                Text("ובחר את הקובץ:")
                // Shown in bold so the user can match the exact name, such as msgstore.db.crypt15,
                // in the file manager.
                Text(fileName, fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("הבנתי") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("ביטול") } }
    )
}
