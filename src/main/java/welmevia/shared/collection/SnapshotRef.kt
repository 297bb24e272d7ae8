/*
 * Holds a mutable value that can back a Kotlin delegated property and tracks change through two
 * snapshots. initialSnapshot starts a cycle by copying the current value and clearing the prior
 * one. Each saveSnapshot then moves snapshot into priorSnapshot before copying current again. The
 * has* checks compare snapshot with current. The was* checks compare priorSnapshot with snapshot,
 * and only after a saveSnapshot. The NotDefault variants also exclude the value held at
 * construction. PropertySnap copies these values onto another object's property through
 * reflection.
 */
package welmevia.shared.collection

import welmevia.shared.util.EqualsUtil
import java.io.Serializable
import kotlin.jvm.JvmStatic
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

public class SnapshotRef<T> @JvmOverloads constructor(private var current: T,
                            private val modifier: RefModifier<T> = RefModBuilder.noop()) : MutableRef<T>, ReadWriteProperty<Any, T>, Serializable {

    public var priorSnapshot: T? = null
        private set
    /**
     * Starts equal to the constructor value, yet hasSnapshot reports false until a snapshot method
     * runs.
     */
    public var snapshot: T? = current
        private set

    private var hasSnapshot: Boolean = false
    private var hasPriorSnapshot: Boolean = false
    private val initial = current

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        setValue(value)
    }

    override fun setValue(value: T): SnapshotRef<T> {
        // Only values set after construction pass through the modifier; the constructor value is
        // stored as given.
        current = modifier.processValue(value)
        return this
    }

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        return current
    }

    override fun get(): T {
        return current
    }


    public fun initialSnapshot() {
        priorSnapshot = null
        hasPriorSnapshot = false
        // A Copyable value is copied, so later changes to current leave the snapshot alone; other
        // values are stored by reference.
        snapshot = current.copyOrGet()
        hasSnapshot = true
    }

    public fun saveSnapshot() {
        // After snapshots taken at values 1 and then 2, priorSnapshot is 1 and snapshot is 2, so
        // wasChanged returns true.
        priorSnapshot = snapshot
        hasPriorSnapshot = true
        snapshot = current.copyOrGet()
        hasSnapshot = true
    }

    public fun hasSnapshot(): Boolean {
        return hasSnapshot
    }

    public fun hasChanged(): Boolean {
        return EqualsUtil.notEquals(snapshot, current)
    }

    public fun hasChangedAndNotDefault(): Boolean {
        return snapshot != initial && snapshot != current
    }

    public fun wasChanged(): Boolean {
        return hasPriorSnapshot && EqualsUtil.notEquals(priorSnapshot, snapshot)
    }

    public fun wasChangedAndNotDefault(): Boolean {
        // With initial 0, prior 0 and snapshot 5, this returns false because the prior equals the
        // construction value.
        return hasPriorSnapshot && priorSnapshot != initial && priorSnapshot != snapshot
    }

    override fun toString(): String {
        return "SnapshotRef(${current})"
    }

    public fun <D> toProperty(prop: KMutableProperty1<D, T>): PropertySnap<D> {
        return PropertySnap(prop)
    }

    inner public class PropertySnap<D>(public val prop: KMutableProperty1<D, T>) {

        public fun prior(snap: D): PropertySnap<D> {
            if (wasChangedAndNotDefault()) {
                // The setter is called reflectively, so snap must be an instance of the property's
                // receiver type.
                prop.setter.call(snap, priorSnapshot)
            }
            return this
        }

        public fun current(snap: D): PropertySnap<D> {
            if (wasChanged()) {
                // Writes the live value rather than snapshot, and is gated on the
                // prior-versus-snapshot comparison, not on hasChanged.
                prop.setter.call(snap, get())
            }
            return this
        }

    }


    public companion object {

        @JvmStatic
        public fun <T> onNull(onNullValue: T): SnapshotRef<T> {
            val modifier = RefModBuilder.onNull(onNullValue)
            return SnapshotRef(onNullValue, modifier)
        }
    }
}


public fun <T> T?.copyOrGet(): T? {
    // A copy is returned only when the receiver is Copyable and the copy casts to T; otherwise the
    // receiver itself, possibly null, is returned.
    val copy = (this as? Copyable<*>)?.copy() as? T
    if (copy != null) return copy
    else return this
}
