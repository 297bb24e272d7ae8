/*
 * Paints a BufferedImage under the children of a BorderLayout panel. The only style draws copies
 * of the image from the top-left corner across the panel's current size on each repaint.
 */
package welmevia.downloader.swing

import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.image.BufferedImage
import javax.swing.JPanel

/**
 * Panel that paints an image behind its children; TILED repeats the image over the whole panel.
 */
class BackgroundPanel(private val image: BufferedImage, private val style: Style) : JPanel(BorderLayout()) {

    enum class Style { TILED }

    /**
     * super runs first, so the normal background is painted and the image lands on top of it.
     */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        when (style) {
            Style.TILED -> {
                val w = image.width
                val h = image.height
                var y = 0
                // Tiles step by the image's own size. For example, a 250-pixel width with a
                // 100-pixel image draws at x = 0, 100 and 200, and the last copy is clipped.
                while (y < height) {
                    var x = 0
                    while (x < width) {
                        g.drawImage(image, x, y, this)
                        x += w
                    }
                    y += h
                }
            }
        }
    }
}
