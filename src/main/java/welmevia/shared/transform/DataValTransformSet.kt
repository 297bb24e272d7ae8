/*
 * Builds SModel transforms for classes annotated with DataVal by reflecting over the Kotlin class.
 * Local lookups are answered by forType, which returns null for unannotated types. Otherwise it
 * builds one of three shapes: a sealed transform keyed by subclass name, an instance transform for
 * object declarations, or a property-based transform tied to a constructor. Lookups this set does
 * not answer pass to inner through getNext.
 */
package welmevia.shared.transform

import welmevia.shared.collection.CollectionUtil
import welmevia.shared.node.SModel
import kotlin.jvm.JvmStatic
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

class DataValTransformSet(
        val inner: TransformSet? = null
) : TransformSet {

    override fun toString(): String {
        return "DataValTransformSet${inner?.let { ",$it" } ?: ""}"
    }

    override fun getNext(): TransformSet? = inner

    /**
     * The forType result goes straight into the one-element list, even when it is null for a type
     * without DataVal.
     */
    override fun findLocalTransformsFor(transformer: Transformer, sourceType: Class<*>): Collection<Transform<*, *>> {
        val transform = forType(transformer, sourceType)
        return CollectionUtil.singletonList<Transform<*, *>>(transform)
    }

    /**
     * This set never answers lookups that name a result type.
     */
    override fun findLocalTransformFor(transformer: Transformer, sourceType: Class<*>, resultType: Class<*>): Transform<*, *>? {
        return null
    }

    companion object {
        /**
         * For a plain class, a constructor carrying DataVal is preferred over the primary
         * constructor. If neither exists, a TransformException is thrown.
         */
        @JvmStatic fun <S : Any> forType(transformer: Transformer, type: Class<S>): Transform<S, SModel>? {
            val ktype = type.kotlin
            val classDataValAnn = ktype.annotations.filterIsInstance<DataVal>().firstOrNull()
                    ?: return null

            if (ktype.isSealed) {
                // Only sealed subclasses with a non-blank DataVal name are kept, and each gets its
                // own transform built recursively. If two subclasses share a name, associate keeps
                // the later one.
                val nameToTransform = ktype.sealedSubclasses
                        .filter { it.annotations.filterIsInstance<DataVal>().firstOrNull()?.name?.isNotBlank() == true }
                        .associate { sub ->
                            val annotation = sub.annotations.filterIsInstance<DataVal>().firstOrNull()!!
                            annotation.name to forType(transformer, sub.java)!!
                        }

                // If no subclass has a usable name, there is nothing to dispatch on, so the type
                // is rejected.
                if (nameToTransform.isEmpty()) {
                    throw TransformException("<${ktype.simpleName}> is sealed, but contains no classes")
                }
                @Suppress("UNCHECKED_CAST")
                return (DataValSealedTransform(type, nameToTransform as Map<String, Transform<S, SModel>>))
            }

            // get instance object if provided
            ktype.objectInstance?.let { instance ->
                return DataValInstanceTransform(classDataValAnn.name, instance)
            }

            // get the constructor to use
            val constructor = ktype.constructors
                    .firstOrNull { c -> c.annotations.any { it is DataVal } }
                    ?: ktype.primaryConstructor
                    ?: throw TransformException("<${ktype.simpleName}> unable to find constructor")

            // find all properties
            val props = ktype.memberProperties
                    .filter { it.annotations.any { a -> a is DataVal } }
                    .map { prop ->
                        val ann = prop.annotations.filterIsInstance<DataVal>().firstOrNull()!!
                        // Each annotated property resolves its transform from its declared Kotlin
                        // type. It is also matched by name to a constructor parameter so it can be
                        // set during construction.
                        val transform = transformer.forKType(prop.returnType)
                        val parameter = constructor.parameters.firstOrNull { it.name == prop.name }

                        // A property that is neither a constructor parameter nor mutable could not
                        // be set when rebuilding, so it fails here.
                        if (parameter == null && prop !is KMutableProperty1<*, *>) {
                            throw TransformException("${type.simpleName}.${prop.name} must either be mutable or be constructor parameter")
                        }
                        DataValTransform.DataValueProp(ann, parameter, prop, transform)
                    }
                    .sortedBy { it.orderKey }

            // The properties arrive sorted by orderKey.
            return (DataValTransform(classDataValAnn, type, constructor, props))
        }
    }
}
