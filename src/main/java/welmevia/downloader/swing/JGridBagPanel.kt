/*
 * Builds GridBagLayout forms by keeping a cursor and the constraints for the next component as
 * mutable state. Each single-argument add places the component at the cursor with those
 * constraints. It then moves the cursor right by the component's column span and restores span,
 * anchor, fill, insets and padding to their defaults, so setters must be called just before the
 * component they affect. nextLine starts a new row at column 0.
 */
package welmevia.downloader.swing

import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JPanel

open class JGridBagPanel : JPanel(GridBagLayout()) {

    private var row = 0;
    private var col = 0;
    private var rowSpan = 1;
    private var colSpan = 1;
    /**
     * Unlike the other constraint fields, reset does not restore the weights, so they carry over
     * to later components until a fill method sets them again. After fillWidth, the next plain add
     * gets fill NONE but weightX 1.0.
     */
    private var weightX = 0.0;
    private var weightY = 0.0;
    private var anchor = GridBagConstraints.CENTER;
    private var fill = GridBagConstraints.NONE;
    private var _insets = Insets(0,0,0,0);
    private var paddingX = 0;
    private var paddingY = 0;

    /**
     * Leaves an empty gap as wide as the current column span, normally one cell.
     */
    fun skip() = apply {
        col += colSpan;
    }

    /**
     * Moves down exactly one row, whatever row span was used on the current row.
     */
    fun nextLine() = apply {
        row++;
        col = 0;
    }

    fun insets(top: Int = 0, left: Int = 0, bottom: Int = 0, right: Int = 0) = apply {
        _insets = Insets(top, left, bottom, right);
    }

    fun paddingX(padding: Int) = apply {
        paddingX = padding;
    }

    fun paddingY(padding: Int) = apply {
        paddingY = padding;
    }

    fun paddingReset() = apply {
        paddingX = 0; paddingY = 0;
    }

    fun reset() = apply {
        rowSpan = 1; colSpan = 1;
        fill = GridBagConstraints.NONE;
        anchor = GridBagConstraints.CENTER;
        _insets = Insets(0,0,0,0);
        paddingX = 0; paddingY = 0;
    }

    fun columnSpan(cols: Int) = apply {
        colSpan = cols;
    }

    fun rowSpan(rows: Int) = apply {
        rowSpan = rows;
    }

    fun anchor(gridBagAnchorConstraint: Int) = apply {
        anchor = gridBagAnchorConstraint;
    }

    fun anchorLineStart() = anchor(GridBagConstraints.LINE_START);
    fun anchorLineEnd() = anchor(GridBagConstraints.LINE_END);
    fun anchorFirstLineStart() = anchor(GridBagConstraints.FIRST_LINE_START);
    fun anchorFirstLineEnd() = anchor(GridBagConstraints.FIRST_LINE_END);
    fun anchorWest() = anchor(GridBagConstraints.WEST);
    fun anchorNorthWest() = anchor(GridBagConstraints.NORTHWEST);
    fun anchorNorth() = anchor(GridBagConstraints.NORTH);
    fun anchorNorthEast() = anchor(GridBagConstraints.NORTHEAST);
    fun anchorEast() = anchor(GridBagConstraints.EAST);
    fun anchorSouthEast() = anchor(GridBagConstraints.SOUTHEAST);
    fun anchorSouth() = anchor(GridBagConstraints.SOUTH);
    fun anchorSouthWest() = anchor(GridBagConstraints.SOUTHWEST);
    fun anchorCenter() = anchor(GridBagConstraints.CENTER);

    fun fillFixed() = apply {
        fill = GridBagConstraints.NONE;
        weightX = 0.0;
        weightY = 0.0;
    }

    fun fillWidth() = apply {
        fill = GridBagConstraints.HORIZONTAL;
        weightX = 1.0;
        weightY = 0.0;
    }

    fun fillHeight() = apply {
        fill = GridBagConstraints.VERTICAL;
        weightX = 0.0;
        weightY = 1.0;
    }

    fun fillBoth() = apply {
        fill = GridBagConstraints.BOTH;
        weightX = 1.0;
        weightY = 1.0;
    }

    override fun add(component: Component): Component {
        add(component, GridBagConstraints(col, row, colSpan, rowSpan, weightX,
            weightY, anchor, fill, _insets, paddingX, paddingY));
        // skip must run before reset so it uses this component's span: columnSpan(2) at column 0
        // moves the cursor to column 2.
        skip();
        reset();
        return component;
    }

    /**
     * Both operators go through the overridden add, so they use up and reset the pending
     * constraints.
     */
    operator fun JComponent.unaryPlus() {
        this@JGridBagPanel.add(this);
    }

    operator fun plus(other: JComponent) {
        add(other);
    }

    fun build(f: JGridBagPanel.() -> Unit) = apply {
        f(this);
    }
}
