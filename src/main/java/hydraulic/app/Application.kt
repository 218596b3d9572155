package hydraulic.app

/**
 * A command line application. The class that carries [Generate] is the root command, and the
 * concrete object that extends it supplies the [progressTracker].
 */
interface Application {
    /**
     * Names the application. cliName becomes the command's name and description its usage
     * description.
     */
    @Target(AnnotationTarget.CLASS)
    annotation class Generate(val cliName: String, val vendor: String, val description: Array<String>)

    val progressTracker: ProgressTracker
}

/**
 * Shows the title of a running task and how many of its items are done on the terminal.
 */
class ProgressTracker {
    @Synchronized
    fun report(title: String, done: Int, total: Int) {
        print("\r$title: $done/$total")
        if (done == total) println()
    }
}
