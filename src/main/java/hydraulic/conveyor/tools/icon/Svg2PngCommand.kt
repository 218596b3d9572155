/*
 * Turns command line arguments into one render of an SVG file. Picocli fills the fields, including
 * the gradient option mixed in from BaseFlags, and then calls call(). call() sets up an Svg2Png
 * with a prefix taken from the file name and with the gradient, then renders the file's text to
 * one PNG per requested size.
 */
package hydraulic.conveyor.tools.icon

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Callable

import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Options shared by the commands that render icons.
 */
class BaseFlags {
    @Option(names = ["--gradient"], paramLabel = "COLOURS", description = ["Background colours separated by commas, from top to bottom. One colour fills flat."])
    var gradient: String? = null
}

@Command(
    name = "svg2png",
    description = ["Converts SVGs to rendered PNG icons of the requested sizes."]
)
class Svg2PngCommand : Callable<Int> {
    @Parameters(index = "0", paramLabel = "<SVG>", description = ["The SVG file to render."])
    lateinit var svgFile: Path

    @Option(names = ["-o", "--output-dir"], paramLabel = "DIR", defaultValue = ".", description = ["Where to place the rendered icon files (defaults to current directory)."])
    lateinit var outputDir: Path

    /**
     * Picocli splits the value at commas into integers, so --sizes 32,128 writes logo-32x32.png
     * and logo-128x128.png; without the option, every size in defaultImageSizes is made.
     */
    @Option(names = ["--sizes"], split = ",", description = ["A list of target image sizes in form of <number 1>,<number 2>,...,<number n> where each number is a square dimension (width = height)"])
    var targetSizeFlag: List<Int> = defaultImageSizes

    @Mixin
    lateinit var flags: BaseFlags

    override fun call(): Int {
        // icons/logo.svg gives the prefix logo.
        Svg2Png().apply {
            prefix = svgFile.nameWithoutExtension
            // Rounded and fill keep their defaults here, so this command never rounds the
            // background or overrides the SVG's own fill.
            gradient = flags.gradient
        }.renderString(svgFile.readText(), outputDir, targetSizeFlag)
        return 0
    }
}
