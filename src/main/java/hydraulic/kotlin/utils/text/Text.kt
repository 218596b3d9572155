package hydraulic.kotlin.utils.text

/**
 * Joins the text of each item, one a line.
 */
fun <T> Iterable<T>.joinToLines(transform: (T) -> CharSequence): String = joinToString("\n", transform = transform)
