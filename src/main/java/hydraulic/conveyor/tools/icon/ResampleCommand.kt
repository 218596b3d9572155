/*
 * Implements the resample subcommand, which turns existing images into square PNGs of the
 * requested sizes. call loads the acceptable images that pass the validators, settles the output
 * prefix and maps each size N to a file named prefix-NxN.png. Targets that already exist are
 * reported and skipped unless overwrite is set. The rest run in parallel: each picks a source via
 * findBest and resamples it only when the widths differ.
 */
package hydraulic.conveyor.tools.icon

import com.mortennobel.imagescaling.ResampleFilters
import com.mortennobel.imagescaling.ResampleOp

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.concurrency.safeParallelForEachWithProgress
import hydraulic.utils.error.UserError

import java.awt.Dimension
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.Callable

import javax.imageio.ImageIO

import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.pathString

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import picocli.CommandLine.ParentCommand

@Command(
    name = "resample",
    description = ["Resamples one or more source images into the specified output sizes."]
)
class ResampleCommand : Callable<Int> {

    @Option(names = ["--sizes"], split = ",", description = ["A list of target image sizes in form of <number 1>,<number 2>,...,<number n> where each number is a square dimension (width = height)"])
    var targetSizeFlag: List<Int> = defaultImageSizes

    @Option(names = ["--output-prefix"], description = ["The prefix used for output file names."])
    var prefix: String? = null

    @Option(names = ["--overwrite"], description = ["Whether to overwrite existing files."])
    var overwrite: Boolean = false

    @Parameters(index = "0", paramLabel = "<DIR>", description = ["A local directory containing images to be resampled or, the path to a single image file to be resampled to the sizes as defined by --sizes."])
    lateinit var imageSource: Path

    /**
     * Both validators must pass: the default ImageSizeValidator accepts only square images, and
     * the second requires a color model with an alpha channel.
     */
    private val imageValidators: List<Validator<BufferedImage>> = listOf(
        ImageSizeValidator(),
        Validator { data -> data.colorModel.hasAlpha() }
    )

    @ParentCommand
    lateinit var parent: IconGen

    override fun call(): Int {
        val images = loadImages(imageSource)
        // A given prefix is kept, because apply returns it, and its parent directories are
        // created; a bare name has no parent. Without a prefix, it is the source file path or the
        // first directory entry's path without its extension, so icons/app.png gives
        // icons/app-64x64.png.
        prefix = prefix?.apply {
            Path.of(this).parent?.run {
                Files.createDirectories(this)
            }
        } ?: run {
            val path = if (imageSource.isDirectory()) {
                imageSource.listDirectoryEntries().first()
            } else {
                imageSource
            }
            path.pathString.substringBeforeLast('.')
        }

        // prepare targets
        val targets = targetSizeFlag.map {
            Dimension(it, it) to File("$prefix-${it}x${it}.png")
        }
        // With overwrite every target is processed; otherwise only targets whose file is missing
        // are processed.
        val (toProcess, existing) = targets.partition { overwrite || !it.second.exists() }

        if (existing.isNotEmpty()) {
            val existingMd = "The following files already exist and will remain unchanged:\n\n%s                "
                .format(existing.joinToLines { "  * `${it.second}`" })

            PrintUtils.printInfo(MimeTypedString.markdown(existingMd))
        }

        // resample
        toProcess.safeParallelForEachWithProgress(parent.progressTracker, "Resampling images") { (targetSize, file) ->
            val outImg = images.findBest(targetSize).let {
                // Comparing widths is enough because validated sources are square. An exact match
                // is written unchanged; anything else is scaled with a Lanczos3 filter into a new
                // image.
                if (it.width != targetSize.width) {
                    ResampleOp(targetSize.width, targetSize.height).apply {
                        setFilter(ResampleFilters.getLanczos3Filter())
                    }.filter(it, null)
                } else it
            }
            ImageIO.write(outImg, "png", file)
        }

        return 0
    }

    private fun findImagePaths(path: Path): List<Path> {
        val paths = mutableListOf<Path>()
        if (path.isDirectory()) {
            for (p in path.listDirectoryEntries()) {
                if (p.toFile().isAcceptable())
                    paths.add(p)
            }
        } else if (path.toFile().isAcceptable()) {
            paths.add(path)
        }
        return paths
    }

    private val knownTypes = arrayOf(".bmp", ".wbmp", ".gif", ".png", ".jpg", ".jpeg", ".tif", ".tiff")
    /**
     * The name is lowercased, so APP.PNG matches; the file must also be regular, readable and not
     * hidden.
     */
    private fun File.isAcceptable(): Boolean = this.isFile && !this.isHidden && this.canRead() && this.name.lowercase(Locale.getDefault()).let {
        knownTypes.any { t ->
            it.endsWith(t)
        }
    }

    @Throws(IOException::class)
    private fun loadImages(path: Path): List<BufferedImage> = mutableListOf<BufferedImage>().apply {
        for (p in findImagePaths(path)) {
            // ImageIO.read returns null when no registered reader can decode the file, so such
            // files are skipped instead of failing the load.
            val image = ImageIO.read(p.toFile())
            if (image != null && isValidImage(image)) {
                add(image)
            }
        }
    }

    /**
     * Picks the narrowest image at least as wide as the target, or the widest if all are narrower,
     * and stops early on an exact match. For target 64 and widths 512, 32, 128, it takes 512,
     * skips 32 as too narrow and replaces 512 with 128, which is then scaled down. An empty list
     * throws a UserError.
     */
    private fun List<BufferedImage>.findBest(targetSize: Dimension): BufferedImage {
        var bestWidth = Int.MIN_VALUE
        var result: BufferedImage? = null
        for (img in this) {
            when {
                bestWidth > targetSize.width -> {
                    if (targetSize.width <= img.width && img.width < bestWidth) {
                        result = img
                        bestWidth = img.width
                    }
                }
                bestWidth < img.width -> {
                    result = img
                    bestWidth = img.width
                }
            }
            if (bestWidth == targetSize.width) {
                break
            }
        }
        return result ?: throw UserError("Couldn't find a square image usable for resampling.")
    }

    private fun isValidImage(image: BufferedImage): Boolean {
        for (validator in imageValidators) {
            if (!validator.isValid(image)) {
                return false
            }
        }
        return true
    }
}
