/*
 * Holds an activation reply: success flag, plus a token or an error code.
 */
package co.il.fensazo.waviewer.licensing

data class ActivateResponse(
    val ok: Boolean,
    val token: String? = null,
    val error: String? = null,
)
