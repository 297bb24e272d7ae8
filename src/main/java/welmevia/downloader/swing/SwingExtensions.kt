/*
 * Extension functions that let Swing components be built and wired in a chained style; most return
 * their receiver so calls can follow one another. Observable changes reach components through
 * swingThread, which queues the update on the event dispatch thread. Checkboxes and text
 * components get two-way bindings guarded by an AttemptLock, while labels and progress bars get
 * one-way bindings. The remaining helpers cover listeners, focus, padding, sizing, gaps, HTML
 * text, card switching and frame setup.
 */
package welmevia.downloader.swing

import welmevia.downloader.util.runEvery
import welmevia.downloader.util.tryGet
import welmevia.shared.concurrent.extensions.AttemptLock
import welmevia.shared.kotlin.extensions.Observable
import welmevia.shared.kotlin.extensions.ObservableVal
import welmevia.shared.kotlin.extensions.ObservableVar

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Font
import java.awt.Frame
import java.awt.Insets
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.event.WindowListener
import java.awt.font.TextAttribute
import java.net.URL
import java.util.Timer

import javax.swing.AbstractAction
import javax.swing.AbstractButton
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JSlider
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.border.EmptyBorder
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener
import javax.swing.event.ChangeEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.BadLocationException
import javax.swing.text.JTextComponent

/**
 * Executes a Swing UI update. Runs it directly when already on the
 * event dispatch thread, otherwise schedules it there
 */
fun swing(fn: () -> Unit) {
    // Running inline when already on the EDT keeps the update in order with the event being
    // handled.
    if (SwingUtilities.isEventDispatchThread()) fn()
    else SwingUtilities.invokeLater {
        fn()
    }
}
/**
 * Unlike swing, this always queues, even on the EDT, so f runs only after the current event
 * finishes.
 */
fun  swingThread(f: () -> Unit){
    SwingUtilities.invokeLater { f() }
}

/**
 * f runs on a worker thread and its result is dropped; done() runs on the EDT and calls get() so
 * that an exception from f is rethrown there, wrapped in ExecutionException, instead of being
 * lost.
 */
fun <T> swingWork(f: () -> T){
    object: SwingWorker<T,Int>(){
        override fun doInBackground(): T {
            return f()
        }

        override fun done() {
            get()
        }
    }.execute()
}

/**
 * Only Frame instances are packed; any other container is left as it is.
 */
fun <T : Container> T.attemptPack() {
    (this as? Frame)?.pack()
}

fun <V> JFrame.bindValue(prop: ObservableVal<V>, f: JFrame.(V,V) -> Unit):JFrame{
    // f gets both the old and the new value, and it is not called for the current value when
    // binding, unlike bindChange.
    prop.onChange { old, new -> swingThread{ this.f(old, new) } }
    return this
}

/**
 * Every listed observable triggers the same refresh f. The final direct call paints the current
 * state at once on the calling thread; later calls are queued on the EDT.
 */
fun <T : JComponent> T.bindChange(props: Array<Observable<*>>, f: T.() -> Unit): T {
    props.forEach {
        it.onChange({ t, u -> swingThread { this.f() } })
    }
    this.f()
    return this
}

fun <T : JComponent> T.every(timer: Timer, seconds: Int, f: T.() -> Unit): T {
    // Seconds become milliseconds, so 5 gives 5000L. f runs on the Timer's thread, not the EDT, so
    // it must hand component work to swing itself.
    timer.runEvery(seconds * 1000L) { f() }
    return this
}

fun <T : JComponent, V> T.bindValue(prop: ObservableVal<V>, f: T.(V,V) -> Unit): T {
    prop.onChange({ old, new -> swingThread { this.f(old, new) } })
    return this
}

/**
 * The accelerator pairs key with the platform menu-shortcut modifier, which is Ctrl on most
 * systems and Cmd on macOS.
 */
fun <T : JMenuItem> T.setAction(name: String, key: Char, f: () -> Unit): T {
    this.action = object : AbstractAction(name) {
        override fun actionPerformed(p0: ActionEvent) {
            f()
        }
    }.also {
        it.putValue(
            Action.ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().menuShortcutKeyMask)
        )
    }
    return this
}

/**
 * keyIntValue is a key code, not a character. The listener is added alongside any action already
 * set on the item.
 */
fun <T : JMenuItem> T.onAction(keyIntValue: Int, f: T.(ActionEvent) -> Unit): T {
    this.accelerator = KeyStroke.getKeyStroke(keyIntValue, Toolkit.getDefaultToolkit().menuShortcutKeyMask)
    this.addActionListener { f(this, it) }
    return this
}

infix fun <T : AbstractButton> T.onClick(f: T.(ActionEvent) -> Unit): T {
    this.addActionListener { f(this, it) }
    return this
}

/**
 * Setting the action also replaces the button's text with text.
 */
fun <T : AbstractButton> T.setAction(text: String, f: T.(ActionEvent) -> Unit): T {
    this.action = object : AbstractAction(text) {
        override fun actionPerformed(p0: ActionEvent) {
            f(this@setAction, p0)
        }
    }
    return this
}

infix fun <T : JTextComponent> T.onChange(f: (DocumentEvent) -> Unit): T {
    // Insert, remove and attribute changes all go to f. The listener is attached to the document
    // present now, so a document swapped in later is not observed.
    this.document?.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) {
            f(e)
        }

        override fun removeUpdate(e: DocumentEvent) {
            f(e)
        }

        override fun changedUpdate(e: DocumentEvent) {
            f(e)
        }
    })
    return this
}

infix fun <T : Component> T.onMouseClick(f: T.() -> Unit): T {
    val panel = this
    // Only completed clicks call f; press, release, enter and exit are ignored.
    this.addMouseListener(object : MouseListener {
        override fun mouseClicked(e: MouseEvent) {
            (panel).f()
        }

        override fun mousePressed(e: MouseEvent) {}

        override fun mouseReleased(e: MouseEvent) {}

        override fun mouseEntered(e: MouseEvent) {}

        override fun mouseExited(e: MouseEvent) {}

    })
    return this
}

infix fun JSlider.onChange(f: JSlider.(ChangeEvent) -> Unit): JSlider {
    this.addChangeListener { f(it) }
    return this
}

infix fun <T : JComponent> T.onDone(f: T.() -> Unit): T {
    // Treats losing focus as the moment editing is finished.
    return this onFocusLoss f
}

infix fun <T : JComponent> T.onFocusLoss(f: T.() -> Unit): T {
    this.addFocusListener(object : FocusListener {
        override fun focusGained(p0: FocusEvent) {

        }

        override fun focusLost(p0: FocusEvent) {
            (this@onFocusLoss).f()
        }
    })
    return this
}

/**
 * Requests focus each time the component joins a hierarchy and each time its top-level Frame
 * regains window focus. The listener moves with the component if it is re-parented and is removed
 * when the component leaves.
 */
fun <T : JComponent> T.focus(): T {
    val component = this
    this.addAncestorListener(object : AncestorListener {
        private var frame: Frame? = null
        private val windowListener = object : WindowFocusListener {
                override fun windowGainedFocus(p0: WindowEvent?) {
                    component.requestFocusInWindow()
                }

                override fun windowLostFocus(p0: WindowEvent?) {

                }

            }

        override fun ancestorAdded(p0: AncestorEvent?) {
            component.requestFocusInWindow()
            // The listener is detached from the previous frame first, so re-adding the component
            // under another window leaves nothing on the old one.
            frame?.removeWindowFocusListener(windowListener)
            frame = this@focus.topLevelAncestor as? Frame
            frame?.addWindowFocusListener(windowListener)
        }

        override fun ancestorRemoved(p0: AncestorEvent?) {
            frame?.removeWindowFocusListener(windowListener)
            frame = null
        }

        override fun ancestorMoved(p0: AncestorEvent) {
        }

    })
    return this
}

infix fun <T : JCheckBox> T.bind(v: ObservableVar<Boolean>): T {
    //need to reduce problems caused by multiple bindings and recursive updates
    this.isSelected = v.value
    // This lock is shared by the click handler and the observable listener below, so both write
    // directions run inside the same lock.use.
    var lock = AttemptLock()

    this onClick {
        // The comparison skips writing a value v already holds, so its observers are not fired
        // again for nothing.
        if (v.value != isSelected) {
            lock.use {
                v.value = isSelected
            }
        }
    }

    // bindChange also runs once immediately, so isSelected is set a second time here; later
    // observable changes reach the box through swingThread.
    this.bindChange(arrayOf(v)) {
        lock.use {
            this.isSelected = v.value
        }

    }
    return this
}

infix fun <T : JTextComponent> T.bind(v: ObservableVar<String>): T {
    //need to reduce problems caused by multiple bindings and recursive updates
    this.text = v.value
    // setting text fires document events, and an intermediate remove event can see text that
    // differs from v.value. The equality check alone does not catch that case, so both writes also
    // go through this shared lock.
    var lock = AttemptLock()

    this onChange {
        if (v.value != this@bind.text) {
            lock.use {
                // A null text is stored as an empty string.
                v.value = this@bind.text ?: ""
            }
        }
    }

    this.bindChange(arrayOf(v)) {
        lock.use {
            this.text = v.value
        }

    }
    return this
}

/**
 * One-way from the field to obs, with no equality check or lock, so obs is written and its
 * observers fire on every insert and removal.
 */
fun JTextField.updates(obs: ObservableVar<String>, initText: Boolean = true): JTextField {
    if (initText) {
        this.text = obs.value
    }

    this onChange {
        obs.value = text ?: ""
    }

    return this
}

/**
 * One-way: the label follows v but never writes to it.
 */
infix fun <T : JLabel> T.bind(v: ObservableVal<String>): T {
    this.bindChange(arrayOf(v)) {
        this.text = v.value
    }
    return this
}

fun <T : JProgressBar, N : Number> T.bind(value: ObservableVal<N>, max: ObservableVal<N>): T {
    // Both value and max trigger a refresh. The inner swingThread also defers the first,
    // synchronous call from bindChange, so the bar is only touched on the EDT.
    this.bindChange(arrayOf(value, max), fun JProgressBar.() {
        swingThread {
            val maxNumber = max.value.toFloat()
            // progress is scaled onto a fixed range so fractions are shown
            var range = 10000
            // The ratio is scaled onto 0 to 10000: value 25 with max 200 gives 25/200*10000 =
            // 1250, which is 12.5 percent. v is computed before the zero check, and float division
            // by zero gives infinity or NaN rather than throwing; that result is not used.
            val v = ((value.value.toFloat() / maxNumber) * range).toInt()

            // Any max that truncates to 0, such as 0 or 0.5, switches the bar to indeterminate.
            if (maxNumber.toInt() == 0) {
                isIndeterminate = true
            } else {
                isIndeterminate = false
                // The maximum is only written when it differs.
                if (this@bind.maximum != range) {
                    this.maximum = range
                }
                this.value = v
            }
        }
    })
    return this
}

infix fun <T : JProgressBar, N : Number> T.bind(progress: Progress<N>): T {
    // Binds to the Progress object's value and max observables.
    return this.bind(progress.value, progress.max)
}

/**
 * Returns the whole document's text, not just the changed part. It returns an empty string when
 * there is no document.
 */
val DocumentEvent.text: String
    @Throws(BadLocationException::class)
    get() = this.document?.getText(0, this.document?.length ?: 0) ?: ""

/**
 * Enables panel[constraint] = component; the constraint goes to the panel's layout manager.
 */
operator fun JPanel.set(constraint: Any, element: JComponent) {
    this.add(element, constraint)
}

infix fun <T : JComponent> T.insets(f: Insets.() -> Unit): T {
    // Starts from the component's current insets, including any border space, lets f adjust them,
    // and replaces the border with an empty one of that size.
    border = EmptyBorder(this.insets.apply(f))
    return this
}

infix fun <T : JComponent> T.adjustWidth(factor: Float): T {
    // Scales only the preferred width: 200x30 with factor 1.5 becomes 300x30.
    val dim = this.preferredSize
    dim.setSize(dim.getWidth() * factor, dim.getHeight())
    this.preferredSize = dim
    return this
}

infix fun <T : JComponent> T.adjustHeight(factor: Float): T {
    val dim = this.preferredSize
    dim.setSize(dim.getWidth(), dim.getHeight() * factor)
    this.preferredSize = dim
    return this
}

fun <T : JComponent> T.setPadding(padding: Int): T = setPadding(padding, padding, padding, padding)

/**
 * Replaces any existing border instead of adding to it.
 */
fun <T : JComponent> T.setPadding(top: Int, left: Int, bottom: Int, right: Int): T {
    this.border = BorderFactory.createEmptyBorder(top, left, bottom, right)
    return this
}

infix fun <T : JComponent> T.padding(f: Insets.() -> Unit): T {
    // Starts from zero on every side, unlike insets, which starts from the current insets.
    val padding = Insets(0, 0, 0, 0)
    padding.f()
    border = EmptyBorder(padding)
    return this
}

infix fun <T : JComponent> T.addPadding(inset: Int): T {
    return addPadding(inset, inset, inset, inset)
}

fun <T : JComponent> T.addPadding(topBottom: Int, leftRight: Int): T {
    return addPadding(
        topBottom, leftRight,
        topBottom, leftRight
    )
}

fun <T : JComponent> T.addPadding(
    top: Int = 0,
    left: Int = 0,
    bottom: Int = 0,
    right: Int = 0
): T {
    val empty = BorderFactory.createEmptyBorder(top, left, bottom, right)
    // The existing border becomes the outer part, so the new space sits inside it and repeated
    // calls add up.
    border = if (border != null) BorderFactory.createCompoundBorder(border, empty) else empty
    return this
}

/**
 * Searches depth-first. A match is returned before its own children are searched, and only
 * JComponent children are descended into.
 */
fun <T : JComponent> T.findFirst(predicate: (Component) -> Boolean): Component? {
    for (comp in this.components) {
        if (predicate(comp)) {
            return comp
        } else if (comp is JComponent) {
            val found = comp.findFirst(predicate)
            if (found != null) return found
        }
    }
    return null
}

/**
 * Walks upward starting at the parent, so the receiver itself is never tested; it returns null at
 * the top.
 */
fun <T : Component> T.findParent(predicate: (Component) -> Boolean): Component? {
    val comp = this.parent
    if (comp == null) {
        return null
    } else if (predicate(comp)) {
        return comp
    } else {
        return comp.findParent(predicate)
    }
}

fun JCardPanel.showMessage(title: String, message: String, button: String): String {
    // Builds a dialog card on this panel with message as body and button as its only option, then
    // returns promptAndWait's result.
    var panel = JDialogCard(this, title);panel.setBody(message); panel.setOptions(arrayOf(button))
    return panel.promptAndWait()
}

fun JCardPanel.showDialog(title: String = "", f: JDialogCard.() -> Unit): String {
    // f configures the card before it is prompted.
    var panel = JDialogCard(this, title); panel.f()
    return panel.promptAndWait()
}

/**
 * Recursively climbs the parent chain to the nearest JFrame, or returns null when the chain ends
 * without one.
 */
val <T : Component> T.jFrame: JFrame?
    get() {
        val parent = this.parent
        return parent as? JFrame ?: (parent as? Component)?.jFrame
    }

fun JFrame.onCloseExit(): JFrame {
    this.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    return this
}

fun JFrame.onClose(f: () -> Unit) {
    // With DO_NOTHING_ON_CLOSE the window stays open unless f hides or disposes it.
    this.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
    this.addWindowListener(object : WindowListener {
        override fun windowClosed(p0: WindowEvent?) {
        }

        override fun windowOpened(p0: WindowEvent?) {

        }

        override fun windowClosing(p0: WindowEvent) {
            f()
        }

        override fun windowIconified(p0: WindowEvent) {
        }

        override fun windowDeiconified(p0: WindowEvent) {
        }

        override fun windowActivated(p0: WindowEvent) {
        }

        override fun windowDeactivated(p0: WindowEvent) {
        }
    })
}

operator fun JFrame.set(position: Any, component: JComponent) {
    // Enables frame[position] = component, adding the component to the content pane with that
    // layout constraint.
    this.rootPane.contentPane?.add(component, position)
}

var JFrame.menu: JMenuBar?
    get() = this.jMenuBar
    set(value) {
        this.jMenuBar = value
    }

/**
 * The getter returns the content pane's first child, cast to JComponent. The setter adds at CENTER
 * without removing what was there.
 */
var JFrame.root: JComponent?
    get() = this.rootPane
        ?.contentPane
        ?.components
        ?.tryGet(0) as JComponent?
    set(value) {
        this.rootPane.contentPane?.add(value,BorderLayout.CENTER)
    }

fun JFrame.popInfo(title: String, message: String){
    this.popMessage(title, message)
}

/**
 * The default, JOptionPane.PLAIN_MESSAGE, shows no icon.
 */
fun JFrame.popMessage(title: String, message: String, messageType: Int = JOptionPane.PLAIN_MESSAGE){
    // A read-only, transparent JTextArea keeps the message's line breaks and makes its text
    // selectable; caret 0 keeps long text scrolled to the start.
    val label = JTextArea(message)
    label.isEditable = false
    label.isOpaque = false //can also manipulate the background so its like the text is a label
    label.border = null
    label.caretPosition = 0

    JOptionPane.showMessageDialog(
        this,
        label, //note that you can pass any component you want here
        title,
        messageType
    )
}

fun JFrame.display(){
    this.isVisible = true
    // pack after making the frame visible sizes the shown window to its preferred size.
    this.pack()
}

infix fun <T : JComponent> T.build(f: JSwingBuilder<T>.() -> Unit): T {
    // Runs f against a JSwingBuilder wrapping this component.
    JSwingBuilder(this).apply(f)
    return this
}

fun JComponent.showThisCard() {
    val parent = this.parent
    // Does nothing unless the direct parent is a JCardPanel.
    if (parent != null && parent is JCardPanel) {
        parent.showCard(this)
    }
}

infix fun Map<String, JComponent>.showCard(name: String) {
    // An unknown name does nothing.
    this[name]?.showThisCard()
}

fun vGlue() = Box.createVerticalGlue()

fun hGlue() = Box.createHorizontalGlue()

fun hGap(gap: Int) = Box.createRigidArea(Dimension(gap, 0))

fun vGap(gap: Int) = Box.createRigidArea(Dimension(0, gap))

/**
 * y defaults to x, so gap(5) is a 5x5 rigid area.
 */
fun gap(x: Int, y: Int = x) = Box.createRigidArea(Dimension(x, y))

fun String.wrapHtml(width: Int? = null): String {
    var html = this
    val htmlTag = "<html>"
    // The tag checks ignore case, so existing html tags are not doubled.
    if (!html.startsWith(htmlTag, true))
        html = StringBuilder().append(htmlTag).append(html).toString()
    val htmlEndTag = "</html>"
    if (!html.endsWith(htmlEndTag, true))
        html = StringBuilder().append(html).append(htmlEndTag).toString()
    // This replacement is case-sensitive, so text that already began with <HTML> gets no width.
    // For example, "Hi".wrapHtml(200) gives <html><body style='width:200px'>Hi</html>.
    if (width != null) html = html.replaceFirst(
        "<html>",
        "<html><body style='width:${width}px'>",
        false
    )
    return html
}

fun String.htmlLabel(width: Int? = null): JLabel = JLabel(this.wrapHtml(width))

fun URL.toHref(text: String = this.toExternalForm()): String {
    // Neither the URL nor text is escaped; text defaults to the URL itself.
    return "<a href='${this.toExternalForm()}'>$text</a>"
}

fun Font.underline(): Font {
    val attributes = mutableMapOf<TextAttribute, Any>(
        TextAttribute.UNDERLINE to TextAttribute.UNDERLINE_ON
    )
    // Returns a new underlined font and leaves the receiver unchanged.
    return this.deriveFont(attributes)
}

fun JLabel.centerAlign():JLabel{
    this.horizontalAlignment = SwingConstants.CENTER
    return this
}

/**
 * x sets left and right, and y sets top and bottom: emptyBorder(4, 2) gives top 2, left 4, bottom
 * 2 and right 4.
 */
fun emptyBorder(x: Int, y: Int = x) = EmptyBorder(Insets(y, x, y, x))
