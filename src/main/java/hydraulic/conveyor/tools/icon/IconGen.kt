/*
 * Builds the icon-gen command-line application, whose generate command makes an icon set from one
 * or two characters. generate checks the label, creates the output directory and runs
 * generateWithStyle once per requested style, square before rounded when both are requested. Each
 * run configures a fresh Svg2Png with prefix, gradient, corners and fill, and only then calls
 * renderString with an SVG string of the letters.
 */
package hydraulic.conveyor.tools.icon

import com.github.ajalt.colormath.model.HSL

import hydraulic.app.Application
import hydraulic.app.Application.Generate
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.hashToHSLColor

import java.nio.file.Files
import java.nio.file.Path

import org.intellij.lang.annotations.Language
import org.tinylog.kotlin.Logger

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Icon generation tool.
 */
@Generate(cliName = "icon-gen", vendor = "Hydraulic", description = ["Converts SVGs to rendered PNG icons of the requested sizes."])
@Command(subcommands = [Svg2PngCommand::class, ResampleCommand::class])
abstract class IconGen : Application {
    @Command(
        description = [
            "Generates an icon set from scratch given a one or two character label.",
            "Background is a color hash by default unless overridden by --gradient."
        ]
    )
    /**
     * The output directory defaults to the PWD environment variable through picocli interpolation,
     * and style defaults to BOTH; the gradient comes from the flags mixin and may be null.
     */
    fun generate(
        @Parameters(index = "0", paramLabel = "<CHARS>", description = ["The characters to render."]) letters: String,
        @Option(
            names = ["-o", "--output-dir"],
            paramLabel = "DIR",
            defaultValue = "\${env:PWD}",
            description = ["Where to place the generated icon files (defaults to current directory)."]
        ) outputDir: Path,
        @Option(
            names = ["-s", "--style"],
            paramLabel = "STYLE",
            defaultValue = "BOTH",
            description = ["Which style of icons to generate (rounded, square or both)."]
        ) style: IconStyleOption,
        @Mixin flags: BaseFlags
    ) {
        // Any other length, including an empty string, is rejected as a user error before anything
        // touches the disk.
        UserError.verify(letters.length == 2 || letters.length == 1, "The given string must be either one or two characters.")
        Files.createDirectories(outputDir)
        if (style == IconStyleOption.SQUARE || style == IconStyleOption.BOTH) {
            generateWithStyle(false, letters, outputDir, flags.gradient)
        }
        if (style == IconStyleOption.ROUNDED || style == IconStyleOption.BOTH) {
            generateWithStyle(true, letters, outputDir, flags.gradient)
        }
    }

    private fun generateWithStyle(rounded: Boolean, letters: String, outputDir: Path, gradient: String?) {
        Svg2Png().apply {
            prefix = "icon-${if (rounded) "rounded" else "square"}"
            // Without an explicit gradient the background color is derived from a hash of the letters.
            this.gradient = gradient ?: hashToHSLColor(letters).run { HSL(this.first, this.second, this.third) }.toSRGB().toHex()
            this.rounded = rounded
            fill = "white"

            // textLength is a percentage of the canvas width. Two letters span 64% on rounded
            // icons and 80% on square ones, and one letter spans 50%, so two letters on a square
            // icon get textLength="80%".
            val fontScale = when (letters.length) {
                2 -> if (rounded) 64 else 80
                else -> 50
            }
            val baseline = if (rounded) 720 else 768
            val fontSize = if (rounded) 580 else 768

            // Two letters use spacingAndGlyphs so the glyphs themselves stretch to textLength,
            // while one letter only adjusts spacing. Ampersands are escaped before less-than signs
            // so the & inside &lt; is not escaped again.
            @Language("SVG") val svg = """
                <?xml version="1.0" encoding="UTF-8"?>
                <svg version="1.1" xmlns="http://www.w3.org/2000/svg" x="0" y="0" width="768" height="768" viewBox="0, 0, 1024, 1024">
                    <style> @import url('https://fonts.googleapis.com/css2?family=Poppins:wght@700'); </style>
                    <text x="50%" textLength="$fontScale%" lengthAdjust="${if (letters.length == 2) "spacingAndGlyphs" else "spacing"}" text-anchor="middle" y="$baseline" style="font: bold ${fontSize}px 'Poppins', sans-serif">${letters.replace("&", "&amp;").replace("<", "&lt;")}</text>
                </svg>
            """.trimIndent()
            // The message is a lambda, so the SVG dump is built only when debug logging is
            // enabled.
            Logger.debug {
                """
                Prefix: $prefix
                Gradient: ${this.gradient}

                Rendering SVG:                
            """.trimIndent() + System.lineSeparator() + svg
            }

            renderString(svg, outputDir, defaultImageSizes)
        }
    }
}
