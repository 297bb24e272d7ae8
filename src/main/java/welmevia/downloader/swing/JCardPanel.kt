package welmevia.downloader.swing

import welmevia.downloader.util.positionOf
import java.awt.CardLayout
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * JCardPanel holds several Swing EDT entities and allows showing only one
 * of them.
 */
class JCardPanel : JPanel() {
	var currentId: String? = null
		private set
	var currentPos: Int = 0
		private set
	private val  layout = CardLayout()
	private val  nameToItem = HashMap<String, Component>(3)
	private val  posToName = ArrayList<String>(3)

	init {
		super.setLayout(layout)
	}

	operator fun set(id : String, element : JComponent) {
		// The first card added becomes current, which is also the card CardLayout shows first.
		if (currentId == null)
			currentId = id
		add(element, id)
	}

	operator fun get(id: String): JComponent? {
		return nameToItem[id] as JComponent?
	}

	operator fun JComponent.unaryPlus() {
		add(this)
	}

// Anytime a component is added to the CardPanel, this method gets called
	// A name (id) is decided and the items are managed:
	override fun addImpl(comp: Component, constraints: Any?, index: Int) {
		if (comp is JComponent) {
			// A card without a String constraint is named from the card count, e.g. no cards gives
			// "1".
			val id = if (constraints is String) constraints.toString() else (posToName.size + 1).toString()
			nameToItem[id] = comp
			// An index of -1 means append, so the name list keeps the container's child order.
			if (index > -1)
				posToName.add(index, id)
			else
				posToName.add(id)
			super.addImpl(comp, id, index)
		} else
			throw IllegalArgumentException("Only JComponents allowed")
	}

	fun hasCard(id: String) : Boolean {
		return posToName.positionOf(id) >= 0
	}

	fun showCard(id: String) = swing {
		// Showing the card that is already current does nothing.
		if (currentId == id)
			return@swing
		
		val pos = posToName.positionOf(id)
		if (pos < 0)
			throw IllegalArgumentException("Unknown Card \"$id\"")
		currentId = id
		currentPos = pos
		layout.show(this, currentId)
		topLevelAncestor?.attemptPack()
	}

	fun showCard(card: JComponent) = swing {
		for ((key, comp) in nameToItem) {
			if (comp === card )
				showCard(key)
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when no card has been added.
	 */
	fun showFirst() {
		currentId = posToName[0]
		currentPos = 0
		layout.show(this, currentId)
	}

	/**
	 * Wraps around, so the card after the last one is the first.
	 */
	fun showNext() {
		currentPos ++
		if (currentPos >= posToName.size)
			currentPos = 0
		currentId = posToName[currentPos]
		layout.show(this, currentId)
	}

	fun showPrev() {
		currentPos --
		if (currentPos < 0)
			currentPos = posToName.size -1
		currentId = posToName[currentPos]
		layout.show(this, currentId)
	}

	fun showLast() {
		currentPos = posToName.size -1
		currentId = posToName[currentPos]
		layout.show(this, currentId)
	}
}
