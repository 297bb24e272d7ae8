package welmevia.shared.transform

/**
 * Marks a Kotlin class, its properties and optionally the constructor to use, for
 * DataValTransformSet. On a class, name tags the data (and names a subclass of a sealed class);
 * on a property, name is its key in the data. allExtra puts all keys no other property claims
 * into the annotated property.
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.PROPERTY)
annotation class DataVal(val name: String = "", val allExtra: Boolean = false)
