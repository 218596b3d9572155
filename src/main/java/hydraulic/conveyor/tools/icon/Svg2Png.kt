package hydraulic.conveyor.tools.icon

import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

import org.apache.batik.anim.dom.SAXSVGDocumentFactory
import org.apache.batik.anim.dom.SVGDOMImplementation.SVG_NAMESPACE_URI
import org.apache.batik.bridge.UserAgent
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder
import org.apache.batik.util.XMLResourceDescriptor
import org.tinylog.kotlin.Logger

/**
 * Renders an SVG to one PNG per size, named `$prefix-${size}x${size}.png`.
 */
class Svg2Png {
    lateinit var prefix: String

    /** One or more colours separated by commas, painted behind the SVG from top to bottom. Null paints nothing. */
    var gradient: String? = null

    /** Gives the background rounded corners. */
    var rounded: Boolean = false

    /** The fill that the SVG's content inherits. */
    var fill: String? = null

    fun renderString(svg: String, outputDir: Path, sizes: List<Int>) {
        val doc = SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName())
            .createDocument(outputDir.toUri().toString(), StringReader(svg))
        val root = doc.documentElement
        fill?.let { root.setAttribute("fill", it) }
        gradient?.let { gradient ->
            val colors = gradient.split(',').map { it.trim() }
            val background = doc.createElementNS(SVG_NAMESPACE_URI, "rect")
            val box = root.getAttribute("viewBox").split(',', ' ').filter { it.isNotBlank() }
                .ifEmpty { listOf("0", "0", "100%", "100%") }
            listOf("x", "y", "width", "height").zip(box).forEach { (name, value) -> background.setAttribute(name, value) }
            if (rounded) background.setAttribute("rx", "20%")
            if (colors.size == 1) {
                background.setAttribute("fill", colors[0])
            } else {
                val linear = doc.createElementNS(SVG_NAMESPACE_URI, "linearGradient")
                linear.setAttribute("id", "icon-gen-background")
                listOf("x1" to "0", "y1" to "0", "x2" to "0", "y2" to "1").forEach { (name, value) -> linear.setAttribute(name, value) }
                colors.forEachIndexed { i, color ->
                    linear.appendChild(doc.createElementNS(SVG_NAMESPACE_URI, "stop").apply {
                        setAttribute("offset", "${i.toDouble() / (colors.size - 1)}")
                        setAttribute("stop-color", color)
                    })
                }
                root.appendChild(linear)
                background.setAttribute("fill", "url(#icon-gen-background)")
            }
            // The first child is drawn first, behind the content.
            root.insertBefore(background, root.firstChild)
        }
        Files.createDirectories(outputDir)
        for (size in sizes) {
            val transcoder = QuietPNGTranscoder()
            transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, size.toFloat())
            transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, size.toFloat())
            Files.newOutputStream(outputDir.resolve("$prefix-${size}x${size}.png")).use {
                transcoder.transcode(TranscoderInput(doc), TranscoderOutput(it))
            }
        }
    }

    /**
     * Sends the renderer's complaints, such as a web font that can't be fetched, to debug logging
     * instead of printing their stack traces. Rendering goes on with the fallback.
     */
    private class QuietPNGTranscoder : PNGTranscoder() {
        override fun createUserAgent(): UserAgent = object : SVGAbstractTranscoderUserAgent() {
            override fun displayError(e: Exception) = Logger.debug(e) { "SVG rendering error" }
        }
    }
}
