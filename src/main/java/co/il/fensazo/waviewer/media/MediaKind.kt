package co.il.fensazo.waviewer.media

/** What MediaContent draws for a message's media. */
enum class MediaKind { IMAGE, VIDEO, AUDIO, DOCUMENT }
