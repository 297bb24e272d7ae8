/*
 * Marks constructor parameters and properties with a serialized name, plus an optional alias,
 * value type and key type, which default to an empty string and Void::class.
 */
package welmevia.shared.serialization

import java.lang.annotation.Inherited
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target
import kotlin.reflect.KClass

@MustBeDocumented
@Inherited
@Target(
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.PROPERTY
)
annotation class SerializeProp(val value: String,
                               val alias: String = "",
                               val type: KClass<*> = Void::class,
                               val keyType: KClass<*> = Void::class)
