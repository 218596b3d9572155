package hydraulic.conveyor.tools.icon

import hydraulic.app.Application.Generate
import hydraulic.app.ProgressTracker
import hydraulic.utils.error.UserError

import kotlin.system.exitProcess

import picocli.CommandLine

/**
 * The square icon sizes that are made when no sizes are given.
 */
val defaultImageSizes: List<Int> = listOf(16, 32, 48, 64, 128, 256, 512, 1024)

/**
 * The icon generator that runs, with a progress tracker on the terminal.
 */
object IconGenApp : IconGen() {
    override val progressTracker = ProgressTracker()
}

/**
 * Builds the command line: its name and description come from [Generate]. A [UserError] is shown
 * as its message alone and gives exit code 1.
 */
fun commandLine(): CommandLine {
    val generate = IconGen::class.java.getAnnotation(Generate::class.java)
    return CommandLine(IconGenApp).apply {
        commandName = generate.cliName
        commandSpec.usageMessage().description(*generate.description)
        isCaseInsensitiveEnumValuesAllowed = true
        setExecutionExceptionHandler { e, cmd, _ ->
            if (e !is UserError) throw e
            cmd.err.println(e.message)
            1
        }
    }
}

fun main(args: Array<String>) {
    exitProcess(commandLine().execute(*args))
}
