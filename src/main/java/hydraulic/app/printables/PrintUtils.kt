package hydraulic.app.printables

import dev.hydraulic.types.mimetyped.MimeTypedString

object PrintUtils {
    /**
     * Prints the text to the terminal. Markdown is shown as it is written.
     */
    fun printInfo(text: MimeTypedString) = println(text.text)
}
