/*
 * Each function only assigns its argument to the matching property on the receiver. Any checks or
 * side effects come from that property's own setter.
 */
package welmevia.downloader.swing

import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JMenuBar

// Setter-form calls of the properties of JFrame, JBorderPanel and JDialogCard.

fun JFrame.setRoot(component: JComponent) { root = component }

fun JFrame.setMenu(menuBar: JMenuBar) { menu = menuBar }

fun JBorderPanel.setCenter(component: JComponent) { center = component }

fun JBorderPanel.setNorth(component: JComponent) { north = component }

fun JBorderPanel.setSouth(component: JComponent) { south = component }

/**
 * body takes Any?, so null is passed on as it is.
 */
fun JDialogCard.setBody(body: Any?) { this.body = body }

fun JDialogCard.setOptions(options: Array<String>) { this.options = options }
