package hydraulic.utils.hashing

import java.security.MessageDigest

/**
 * Derives a colour from a SHA-256 hash of the text: hue in degrees (0 to 360), saturation and
 * lightness (0 to 1). Saturation and lightness stay in a band where white text remains readable.
 */
fun hashToHSLColor(text: String): Triple<Double, Double, Double> {
    val hash = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).map { it.toInt() and 0xff }
    val hue = (hash[0] shl 8 or hash[1]) % 360
    return Triple(hue.toDouble(), 0.5 + hash[2] / 255.0 * 0.3, 0.35 + hash[3] / 255.0 * 0.15)
}
