package hydraulic.conveyor.tools.icon

/**
 * Decides whether a piece of data, such as a source image, can be used.
 */
fun interface Validator<T> {
    fun isValid(data: T): Boolean
}
