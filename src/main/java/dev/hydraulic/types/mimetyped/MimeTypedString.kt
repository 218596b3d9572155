package dev.hydraulic.types.mimetyped

/**
 * A string together with the MIME type of its content.
 */
data class MimeTypedString(val mimeType: String, val text: String) {
    companion object {
        fun markdown(text: String) = MimeTypedString("text/markdown", text)
    }
}
