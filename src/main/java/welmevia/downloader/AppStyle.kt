/*
 * Holds shared fonts, an icon and colors for the interface, derived from the look-and-feel's
 * default label font so they follow its size.
 */
package welmevia.downloader

import java.awt.Color
import java.awt.Font
import java.awt.font.TextAttribute
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.UIManager

object AppStyle {

    val labelFont = JLabel().font
    /**
     * The large label font is the label font plus 2.5 points, bold, with kerning on and a dark
     * gray foreground.
     */
    val bigLabelFont = labelFont.deriveFont(
        hashMapOf(
            TextAttribute.SIZE to labelFont.size + 2.5,
            TextAttribute.WEIGHT to TextAttribute.WEIGHT_BOLD,
            TextAttribute.KERNING to TextAttribute.KERNING_ON,
            TextAttribute.TRACKING to 0,
            TextAttribute.FOREGROUND to Color(50, 50, 50)
        )
    )
    val buttonFont: Font = Font(labelFont.name, Font.PLAIN, labelFont.size)
    /**
     * This is null when the look-and-feel defines no directory icon.
     */
    val folderIcon: Icon? = UIManager.getIcon("FileView.directoryIcon")
    val alertBannerFg: Color = Color.decode("#585233")
    val alertBannerBg: Color = Color.decode("#F7F4D4")
}
