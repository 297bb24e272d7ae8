/*
 * Inside a builder scope, writing +component adds that component to the wrapped container.
 */
package welmevia.downloader.swing

import javax.swing.JComponent

class JSwingBuilder<T: JComponent>(val container: T) {
    operator fun JComponent.unaryPlus() {
        container.add(this)
    }
}
