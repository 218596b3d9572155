/*
 * Checks a BufferedImage's pixel dimensions against one policy from Policy. The private length,
 * dimension and policy fields start at 0, 0×0 and SQUARE, and this class never assigns them, so a
 * new instance's isValid tests only that width equals height.
 */
package hydraulic.conveyor.tools.icon

import hydraulic.conveyor.tools.icon.ImageSizeValidator.Policy.*

import java.awt.Dimension
import java.awt.image.BufferedImage

class ImageSizeValidator : Validator<BufferedImage> {
    private var length: Int = 0
    private var dimension: Dimension = Dimension(0, 0)
    private var policy: Policy = SQUARE

    /**
     * For the width and height policies a nonzero length takes precedence over dimension. With
     * length 0 the matching dimension component must be positive, or an IllegalArgumentException
     * is thrown. For example, MINIMUM_WIDTH with length 0 and dimension 256×0 accepts a
     * 300-pixel-wide image and rejects a 200-pixel one.
     */
    override fun isValid(data: BufferedImage): Boolean = when (policy) {
        SQUARE -> data.width == data.height
        MINIMUM_WIDTH -> if (length == 0) {
            if (dimension.width > 0) {
                data.width >= dimension.width
            } else {
                throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds width! $dimension")
            }
        } else {
            data.width >= length
        }
        MAXIMUM_WIDTH -> if (length == 0) {
            if (dimension.width > 0) {
                data.width <= dimension.width
            } else {
                throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds width!")
            }
        } else {
            data.width <= length
        }
        MINIMUM_HEIGHT -> if (length == 0) {
            if (dimension.height > 0) {
                data.height >= dimension.height
            } else {
                throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds height!")
            }
        } else {
            data.height >= length
        }
        MAXIMUM_HEIGHT -> if (length == 0) {
            if (dimension.height > 0) {
                data.height <= dimension.height
            } else {
                throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds height!")
            }
        } else {
            data.height <= length
        }
        // The size policies ignore length and need both dimension components positive. Bounds are
        // inclusive, so a 256×256 image passes MAXIMUM_SIZE with bounds 256×256.
        MINIMUM_SIZE -> if (dimension.width > 0 && dimension.height > 0) {
            data.width >= dimension.width && data.height >= dimension.height
        } else {
            throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds!")
        }
        MAXIMUM_SIZE -> if (dimension.width > 0 && dimension.height > 0) {
            data.width <= dimension.width && data.height <= dimension.height
        } else {
            throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds!")
        }
    }

    enum class Policy {
        SQUARE,
        MINIMUM_WIDTH, MAXIMUM_WIDTH,
        MINIMUM_HEIGHT, MAXIMUM_HEIGHT,
        MINIMUM_SIZE, MAXIMUM_SIZE
    }
}
