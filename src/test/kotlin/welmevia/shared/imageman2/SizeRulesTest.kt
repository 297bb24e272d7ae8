/*
 * Checks the size rules that need no external tools: parsing Dimensions, SizeConstraint, Rectangle
 * and ExifOrientation from text, bounding-box and percentage scaling, centred crop bounds, and the
 * gm arguments derived from orientations.
 */
package welmevia.shared.imageman2

import welmevia.shared.util.Dimensions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SizeRulesTest {
    @Test
    fun `size constraints and dimensions parse from their text forms`() {
        // Commas are dropped and the separator may be an upper-case X; a lone number sets both
        // sides, a trailing w only the width, and a leading x only the height.
        assertEquals(Dimensions(1920, 1080), Dimensions.fromString("1,920X1080"))
        assertEquals(Dimensions(500, 500), Dimensions.fromString("500"))
        assertEquals(Dimensions(500, null), Dimensions.fromString("500w"))
        assertEquals(Dimensions(null, 300), Dimensions.fromString("x300"))
        assertThrows<IllegalArgumentException> { Dimensions.fromString("big") }

        assertEquals(50, SizeConstraint.fromString("50%").percentValue)
        assertEquals(Dimensions(800, null), SizeConstraint.fromString("800x").dimensions)
        assertEquals(600, SizeConstraint.fromString("800x600").max)
        // An empty string, or a zero on either side, gives an empty constraint, and an empty one
        // prints as 0.
        assertTrue(SizeConstraint.fromString("").isEmpty())
        assertTrue(SizeConstraint.fromString("800x0").isEmpty())
        // A square box prints as a single number, so 500x500 becomes 500.
        assertEquals(listOf("50%", "800x", "x600", "500", "800x600", "0"),
            listOf("50%", "800x", "x600", "500x500", "800x600", "").map { SizeConstraint.fromString(it).toString() })
    }

    @Test
    fun `scaling fits or fills the box, enlarges only when allowed, and leaves near-100 percent alone`() {
        val image = Dimensions(400, 200)
        // When fitting, the smaller factor wins: min(100/400, 100/200) = 0.25, which gives 100x50.
        assertEquals(Dimensions(100, 50), image.scaleToBoundingBox(Dimensions(100, 100)))
        // With the first flag set the box is filled instead, and the larger factor 0.5 gives
        // 200x100.
        assertEquals(Dimensions(200, 100), image.scaleToBoundingBox(Dimensions(100, 100), true, false))
        // A missing side is unconstrained, so only height 50 counts, again with factor 0.25.
        assertEquals(Dimensions(100, 50), image.scaleToBoundingBox(Dimensions(null, 50)))
        assertEquals(image, image.scaleToBoundingBox(Dimensions(1000, 1000)))
        // The last flag allows enlarging, so factor 2.5 gives 1000x500, while the default call
        // above leaves the image as it is.
        assertEquals(Dimensions(1000, 500), image.scaleToBoundingBox(Dimensions(1000, 1000), false, true))
        assertEquals(image, image.scaleToBoundingBox(Dimensions.EMPTY))
        // A factor of 399/400 = 0.9975 is close enough to 100 percent that the image is kept
        // unchanged.
        assertEquals(image, image.scaleToBoundingBox(Dimensions(399, 200)))
        assertEquals(Dimensions(132, 66), image.scaleToPercentage(33))
        // Only the given sides are compared: height 200 exceeds 199, but a width of 400 against
        // 400 does not exceed.
        assertTrue(image.exceedsBoundingBox(Dimensions(null, 199)))
        assertFalse(image.exceedsBoundingBox(Dimensions(400, null)))
    }

    @Test
    fun `rectangles keep ordered corners, read gm's size form and crop centred inside the image`() {
        // Corners are normalised: from (5,1) and (2,4) the lower left becomes (2,1) and the size
        // (3,3).
        val rect = Rectangle(Point(5, 1), Point(2, 4))
        assertEquals(Point(2, 1), rect.lowerLeft)
        assertEquals(Point(3, 3), rect.dimensions)
        assertEquals(rect, Rectangle.fromString(rect.toString()))
        assertEquals(Rectangle(640, 480), Rectangle.fromString("640x480"))
        // The text holds two corners, and 40x60 minus 10x20 gives the 30 and 40 of the expected
        // rectangle.
        assertEquals(Rectangle(10, 20, 30, 40), Rectangle.fromString("10x20:40x60"))

        // A 600 square centred in 1000x800 starts at ((1000-600)/2, (800-600)/2) = (200, 100) and
        // ends at (800, 700).
        assertEquals(Rectangle(Point(200, 100), Point(800, 700)), Dimensions(1000, 800).computeCropBounds(600, true))
        // An image smaller than the crop size is returned whole, whichever flag is passed.
        assertEquals(Rectangle(500, 400), Dimensions(500, 400).computeCropBounds(600, true))
        assertEquals(Rectangle(500, 400), Dimensions(500, 400).computeCropBounds(600, false))
    }

    @Test
    fun `EXIF orientations read from labels or numbers, turn the axes and give gm arguments`() {
        // A label or a number gives the orientation; an unknown label falls back to no rotation,
        // and 9 is stored as 1.
        assertEquals(ExifOrientation(6), ExifOrientation.fromInput("Rotate 90 CW"))
        assertEquals(ExifOrientation(8), ExifOrientation.fromInput(8))
        assertEquals(ExifOrientation.NO_ROTATION.value, ExifOrientation.fromInput("sideways").value)
        assertEquals(1, ExifOrientation(9).value)
        // True when the change swaps width and height: 6 to none swaps them, but 6 to 8 and 3 to
        // none do not.
        assertTrue(ExifOrientation(6).isChangeSwapping(ExifOrientation.NO_ROTATION))
        assertFalse(ExifOrientation(6).isChangeSwapping(ExifOrientation(8)))
        assertFalse(ExifOrientation(3).isChangeSwapping(ExifOrientation.NO_ROTATION))
        // toConvertArgs applies the orientation and toOppositeArgs undoes it, so 90 becomes -90
        // and 4 is undone by a plain -flip.
        assertEquals(listOf("-rotate", "90"), ExifOrientation(6).toConvertArgs())
        assertEquals(listOf("-rotate", "-90"), ExifOrientation(6).toOppositeArgs())
        assertEquals(listOf("-flip"), ExifOrientation(4).toOppositeArgs())
    }
}
