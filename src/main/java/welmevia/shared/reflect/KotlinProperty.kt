/*
 * Adapts a Kotlin property to the Property interface, using Kotlin reflection for its name, type
 * and annotations and for reading and writing values.
 */
package welmevia.shared.reflect

import kotlin.jvm.javaObjectType
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

class KotlinProperty<R>(kprop: KProperty<out R>) : Property {
    val kprop: KProperty<R> = kprop

    override fun getName(): String = kprop.name

    /**
     * Erases the getter's return type and takes the boxed Java class, so an Int property reports
     * java.lang.Integer.
     */
    override fun getType(): Class<*> = kprop.getter.returnType.jvmErasure.javaObjectType

    override fun getDeclaringClass(): Class<*> = kprop.getter.parameters[0].type.jvmErasure.javaObjectType

    /**
     * Looks on the JVM getter first, then on the backing field.
     */
    override fun <T : Annotation> getAnnotation(type: Class<T>): T? =
            kprop.javaGetter?.getAnnotation(type) ?: kprop.javaField?.getAnnotation(type)

    override fun hasSetter(): Boolean = (kprop as? KMutableProperty<*>)?.setter != null

    override fun hasGetter(): Boolean = kprop.javaGetter != null

    /**
     * Does nothing when the property is not a KMutableProperty.
     */
    override fun setProperty(instance: Any?, value: Any?) {
        (kprop as? KMutableProperty<*>)?.setter?.call(instance, value)
    }

    override fun getProperty(instance: Any): Any? = kprop.getter.call(instance)
}
