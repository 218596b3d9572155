/*
 * Drives the real command line from commandLine() and checks exit codes, printed text and the
 * pixels of the PNGs written into a temporary directory. Each test passes absolute paths under
 * that directory, so outputs never land in the working directory. Helper methods write
 * solid-colour source images and read results back for pixel checks.
 */
package hydraulic.conveyor.tools.icon

import com.github.ajalt.colormath.model.HSL

import hydraulic.utils.hashing.hashToHSLColor

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Path

import javax.imageio.ImageIO

import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IconGenTest {
    @TempDir
    lateinit var dir: Path

    /** Runs the real command line and returns the exit code with what it printed. */
    private fun run(vararg args: String): Pair<Int, String> {
        // Output and error share one writer, so a UserError message and the usage text can both be
        // asserted from the returned string.
        val out = StringWriter()
        val code = commandLine().apply {
            setOut(PrintWriter(out))
            setErr(PrintWriter(out))
        }.execute(*args)
        return code to out.toString()
    }

    private fun read(name: String): BufferedImage = ImageIO.read(dir.resolve(name).toFile())

    /**
     * The default type has an alpha channel; passing TYPE_INT_RGB gives the opaque source that
     * resample must refuse.
     */
    private fun write(name: String, size: Int, color: Color, type: Int = BufferedImage.TYPE_INT_ARGB) =
        ImageIO.write(BufferedImage(size, size, type).apply {
            createGraphics().apply { this.color = color; fillRect(0, 0, size, size) }
        }, "png", dir.resolve(name).toFile())

    @Test
    fun `usage names the description and the subcommands`() {
        // With no subcommand the run is expected to fail and print usage naming each subcommand.
        val (code, out) = run()
        assertNotEquals(0, code)
        listOf("icon-gen", "Converts SVGs to rendered PNG icons", "generate", "svg2png", "resample").forEach { assertTrue(it in out, it) }
    }

    @Test
    fun `generate draws white letters on the hash colour in both styles`() {
        // No -s option is given, so both the square and the rounded set are expected.
        assertEquals(0, run("generate", "AB", "-o", "$dir/out").first)
        for (size in defaultImageSizes) {
            assertEquals(size, read("out/icon-square-${size}x$size.png").width)
            assertEquals(size, read("out/icon-rounded-${size}x$size.png").height)
        }
        val square = read("out/icon-square-64x64.png")
        // The expected background is the hash colour converted from HSL to sRGB hex; masking with
        // 0xffffff drops alpha so the pixel formats as the same six digits.
        val hash = hashToHSLColor("AB").run { HSL(first, second, third) }.toSRGB().toHex()
        assertEquals(hash, "#%06x".format(square.getRGB(1, 1) and 0xffffff))
        assertTrue((0 until 64).any { square.getRGB(it, 32) == Color.WHITE.rgb })
        // ushr 24 leaves only alpha; zero at the corner shows the rounded style cuts the corner
        // away.
        assertEquals(0, read("out/icon-rounded-64x64.png").getRGB(0, 0) ushr 24)
    }

    @Test
    fun `generate writes the chosen style alone, draws markup characters and rejects longer labels`() {
        assertEquals(0, run("generate", "Q", "-s", "rounded", "-o", "$dir/r").first)
        assertTrue(dir.resolve("r").listDirectoryEntries().all { "rounded" in it.fileName.toString() })
        // "<&" are markup characters; white pixels on row 32 show they were drawn as letters.
        assertEquals(0, run("generate", "<&", "-s", "square", "-o", "$dir/markup").first)
        assertTrue((0 until 64).any { read("markup/icon-square-64x64.png").getRGB(it, 32) == Color.WHITE.rgb })
        // Three characters give exit code 1 with only the message printed, and no output directory
        // is created.
        val (code, out) = run("generate", "ABC", "-o", "$dir/none")
        assertEquals(1, code)
        assertEquals("The given string must be either one or two characters.", out.trim())
        assertFalse(dir.resolve("none").exists())
    }

    @Test
    fun `svg2png renders the drawing over no background, one colour or a gradient`() {
        val svg = dir.resolve("logo.svg")
        // The viewBox is 10 units wide and the green square spans 4 to 6, so at 128 pixels it
        // covers about 51 to 77 and pixel 64 is green while the corner stays transparent.
        svg.writeText("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect x="4" y="4" width="2" height="2" fill="#00ff00"/></svg>""")
        assertEquals(0, run("svg2png", "$svg", "-o", "$dir/plain", "--sizes", "32,128").first)
        val plain = read("plain/logo-128x128.png")
        assertEquals(128, plain.width)
        assertEquals(0, plain.getRGB(0, 0) ushr 24)
        assertEquals(Color.GREEN.rgb, plain.getRGB(64, 64))
        assertEquals(32, read("plain/logo-32x32.png").width)

        // One colour fills flat: Color(0x2266ff).rgb has alpha 255, so the corner must be fully
        // opaque blue.
        run("svg2png", "$svg", "-o", "$dir/flat", "--sizes", "32", "--gradient", "#2266ff")
        assertEquals(Color(0x2266ff).rgb, read("flat/logo-32x32.png").getRGB(0, 0))
        // Two stops sit at offsets 0 and 1 running top to bottom, so row 0 is mostly red and row
        // 31 mostly blue.
        run("svg2png", "$svg", "-o", "$dir/gradient", "--sizes", "32", "--gradient", "#ff0000,#0000ff")
        val gradient = read("gradient/logo-32x32.png")
        assertTrue(Color(gradient.getRGB(0, 0)).red > 200 && Color(gradient.getRGB(0, 31)).blue > 200)
    }

    @Test
    fun `resample picks the exact or nearest larger source and keeps existing files`() {
        dir.resolve("src").toFile().mkdir()
        write("src/big.png", 512, Color.RED)
        write("src/small.png", 64, Color.BLUE)
        // 64 has an exact blue source, 256 falls to the nearest larger 512 red source, and 32
        // takes the 64 blue source rather than the larger red one.
        assertEquals(0, run("resample", "$dir/src", "--sizes", "32,64,256", "--output-prefix", "$dir/out/app").first)
        assertEquals(Color.RED.rgb, read("out/app-256x256.png").getRGB(128, 128))
        assertEquals(Color.BLUE.rgb, read("out/app-64x64.png").getRGB(32, 32))
        assertEquals(32, read("out/app-32x32.png").width)
        assertEquals(Color.BLUE.rgb, read("out/app-32x32.png").getRGB(16, 16))

        // A file that already exists keeps its contents unless --overwrite is given.
        val kept = dir.resolve("out/app-64x64.png")
        kept.writeText("kept")
        run("resample", "$dir/src", "--sizes", "64", "--output-prefix", "$dir/out/app")
        assertEquals("kept", kept.readText())
        run("resample", "$dir/src", "--sizes", "64", "--output-prefix", "$dir/out/app", "--overwrite")
        assertEquals(64, read("out/app-64x64.png").width)

        // With a single file and no prefix, output lands beside the source, named after its base
        // name.
        run("resample", "$dir/src/small.png", "--sizes", "16")
        assertEquals(16, read("src/small-16x16.png").width)
    }

    @Test
    fun `resample refuses sources without a square image with alpha`() {
        // One source is opaque and the other 64 by 32, so neither qualifies and the run fails with
        // exit code 1.
        write("opaque.png", 64, Color.RED, BufferedImage.TYPE_INT_RGB)
        ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("wide.png").toFile())
        val (code, out) = run("resample", "$dir", "--sizes", "32")
        assertEquals(1, code)
        assertEquals("Couldn't find a square image usable for resampling.", out.trim())
    }
}
