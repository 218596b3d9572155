package hydraulic.utils.error

/**
 * An error caused by the user's input. Only its message is shown to the user.
 */
class UserError(message: String) : Exception(message) {
    companion object {
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
