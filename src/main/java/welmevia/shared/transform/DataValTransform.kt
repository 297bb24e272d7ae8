/*
 * Converts annotated objects to and from SModel trees by mapping each described property to one
 * key of an SModelMap through that property's own Transform. Reading a model builds constructor
 * arguments first, regular props and then extra props fed with the entries no regular prop claims,
 * calls the constructor by parameter, then assigns mutable props that are not constructor
 * parameters. Writing reads every prop and merges extra props' maps into the top level. forKType
 * picks or builds the Transform for a Kotlin type, wrapping item transforms for List, Set and Map
 * generics recursively.
 */
package welmevia.shared.transform

import welmevia.shared.node.SModel
import welmevia.shared.node.SModelMap
import welmevia.shared.serialization.DataCallSyntax
import welmevia.shared.util.NullUtil
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import welmevia.shared.node.SModelList
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.jvm.jvmErasure

/**
 * Holds the class-level DataVal, the constructor used by toSource and one DataValueProp per
 * described property; the prop list is shared by both directions, so its order decides write order
 * in fromSource.
 */
class DataValTransform<S : Any>(private val classAnn: DataVal, private val type: Class<S>, private val constructor: KFunction<S>, private val props: List<DataValueProp<S>>) :
    Transform<S, SModel> {

    class DataValueProp<S : Any>(val ann: DataVal, val parameter: KParameter?, val prop: KProperty1<S, Any?>, val transform: Transform<Any, SModel>) {
        val isExtra = ann.allExtra

        val orderKey: String
        val dataKey: String

        init {
            // For example a constructor parameter at index 2 gets "#2", and a non-constructor prop
            // named "x" gets ":x".
            orderKey = if (ann.allExtra) {
                "[extra]"
            } else if (parameter != null) {
                "#${parameter.index}"
            } else if (ann.name.isNotEmpty()) {
                ":${ann.name}"
            } else {
                // prop that is not serialized
                "_"
            }

            // A non-empty name wins over the parameter position, so an unnamed parameter at index
            // 1 gets toKey(1) while a named one keeps its name.
            dataKey = if (ann.allExtra) {
                "[extra]"
            } else {
                if (ann.name.isNotEmpty()) {
                    ann.name
                } else if (parameter != null) {
                    toKey(parameter.index)
                } else {
                    // prop that is not serialized
                    "_"
                }
            }
        }

        override fun toString(): String {
            return "${prop.name}<->$dataKey"
        }

        /**
         * Returns null when the prop is not a constructor parameter, or when an optional parameter
         * has a missing or null value, so that callBy leaves it out and the default applies; a
         * required parameter with no value still passes null to the transform.
         */
        fun toConstructorArg(data: SModelMap): Pair<KParameter, Any?>? {
            val value = if (ann.allExtra) {
                data
            } else {
                data[dataKey]
            }

            return parameter?.let {
                if (it.isOptional) {
                    if (value == null) {
                        return null
                    } else if (NullUtil.isNull(value)) {
                        return null
                    }
                }
                val po = transform.toSource(value)
                Pair<KParameter, Any?>(it, po)
            }
        }

        /**
         * Acts only on props that are not constructor parameters and are mutable; a missing or
         * null value leaves the constructed value in place.
         */
        fun setOnSource(source: S, data: SModelMap) {
            if (parameter == null) {
                // set via setter method
                if (prop is KMutableProperty1) {
                    val value = if (ann.allExtra) {
                        data
                    } else {
                        data[dataKey]
                    }

                    if (value == null) {
                        return
                    } else if (NullUtil.isNull(value)) {
                        return
                    }

                    val po = transform.toSource(value)

                    prop.set(source, po)
                }
            }
        }

        /**
         * Pairs the prop's dataKey with its converted value; for an extra prop the key is
         * "[extra]" and fromSource merges the value rather than storing it under that key.
         */
        fun toData(source: S): Pair<String, SModel> {
            val ov = prop.get(source)
            val data = transform.fromSource(ov)
            return Pair(dataKey, data)
        }
    }

    companion object {
        fun toKey(propIndex: Int): String {
            return DataCallSyntax.toKey(propIndex)
        }
    }

    /**
     * Keys claimed by regular props; toSource treats every other entry of the incoming map as
     * extra data.
     */
    private val definedKeys: HashSet<String> = props.filter { !it.isExtra }.map { it.dataKey }.toHashSet()

    private val extraProps = props.filter { it.isExtra }

    // a missing or null model can only be turned into an instance when every constructor parameter is optional
    private val acceptsNull = constructor.parameters.all { it.isOptional }

    override fun getSourceType(): Class<S> = type

    override fun getResultType(): Class<SModel> = SModel::class.java

    override fun fromSource(instance: S?): SModel {
        if (instance == null) {
            return SModel.NULL
        }
        // Capacity is the prop count plus one.
        val data = SModelMap(props.size + 1)
        if (classAnn.name.isNotEmpty()) {
            data.name = classAnn.name
        }

        props.forEach { prop ->
            val p = prop.toData(instance)
            if (!prop.isExtra) {
                data.put(p.first, p.second)
            } else {
                // An extra prop must yield a map, whose entries are spread into the top level, or
                // a null model, which adds nothing; anything else fails.
                val extra = p.second
                if (extra is SModelMap) {
                    data.putAll(extra)
                } else if (!NullUtil.isNull(extra)) {
                    throw TransformException("Unknown data type")
                }
            }
        }
        return data
    }

    override fun toSource(data: SModel?): S? {
        // A missing or null model becomes an empty map only when the constructor can run on
        // defaults alone; a model that is not a map is wrapped as the single entry toKey(0), the
        // key an unnamed parameter at index 0 uses.
        val data = if (data == null || data.isNull) {
            if (acceptsNull) {
                SModelMap(0)
            } else
                return null
        } else if (data is SModelMap) {
            data
        } else {
            SModelMap(toKey(0), data)
        }
        // When the class annotation names a type, the incoming map must carry exactly that name or
        // conversion fails before any constructor call.
        if (classAnn.name.isNotEmpty()) {
            if (data.name != classAnn.name) {
                throw TransformException("@DataVal(${classAnn.name}) != SModelMap(${data.name})")
            }
        }
        var paramsList = props.filter { !it.isExtra }.mapNotNull { it.toConstructorArg(data) }
        if (extraProps.isNotEmpty()) {
            // entries not claimed by a regular prop are handed to the extra props
            val extra = data.entries.filter { !definedKeys.contains(it.key) }
                .associateTo(LinkedHashMap(data.size)) { (key, value) -> key to value }
            val extraData = SModelMap(extra)
            val extParams = props.filter { it.isExtra }.mapNotNull { it.toConstructorArg(extraData) }
            // Extra arguments are listed first; toMap keeps the last pair for a repeated
            // parameter, so a regular prop's argument would win.
            paramsList = extParams + paramsList
        }

        val params = paramsList.toMap()

        val instance = constructor.callBy(params)

        // Runs for every prop, but only mutable non-constructor props change anything; an extra
        // prop set here receives the whole map, not only the unclaimed entries.
        props.forEach { p ->
            p.setOnSource(instance, data)
        }
        return instance
    }

}

/**
 * Types without type arguments go straight to the registered Transform for their erased class;
 * generic types get a wrapper that converts each element with the Transform for its type argument.
 */
fun Transformer.forKType(type: KType): Transform<Any, SModel> {
    return if(type.arguments.isEmpty()){
        @Suppress("UNCHECKED_CAST")
        (this.findTransform(type.jvmErasure.java,SModel::class.java) as Transform<Any, SModel>)
    } else {
        when(type.classifier){
            Set::class, List::class -> {
                // The element type is resolved recursively, so List<Set<Foo>> builds a list
                // wrapper around a set wrapper around Foo's transform.
                val itemType = type.arguments[0].type!!
                val itemTransform = forKType(itemType)
                @Suppress("UNCHECKED_CAST")
                object : SModelTransform<Collection<Any>>(type.jvmErasure.java as Class<Collection<Any>>) {
                    override fun deserialize(value: SModel): Collection<Any> {
                        // A single model that is not a list is read as a list of one item
                        val _data = value as? SModelList ?: SModelList().apply { add(value) }
                        // A declared Set type is filled as a HashSet, so duplicate converted items
                        // collapse and order is lost; List types keep order in an ArrayList.
                        val result: MutableCollection<Any> = if(type.jvmErasure.isSubclassOf(Set::class)){
                            HashSet(_data.size)
                        } else {ArrayList(_data.size)}
                        for (i in _data) {
                            val dval = itemTransform.toSource(i)
                            result.add(dval)
                        }
                        return result
                    }

                    override fun serialize(instance: Collection<Any>): SModel {
                        val result = SModelList(instance.size)
                        for (i in instance) {
                            val dval = itemTransform.fromSource(i)
                            result.add(dval)
                        }
                        return result
                    }
                } as Transform<Any, SModel>
            }
            Map::class -> {
                // Map keys are converted to and from String, since SModelMap keys are strings.
                val keyType = type.arguments[0].type!!
                @Suppress("UNCHECKED_CAST")
                val keyTransform = (findTransform(keyType.jvmErasure.java,String::class.java)
                        as Transform<Any, String>)

                val itemType = type.arguments[1].type!!
                val itemTransform = forKType(itemType)
                @Suppress("UNCHECKED_CAST")
                object : SModelTransform<Map<Any,Any?>>(type.jvmErasure.java as Class<Map<Any, Any?>>) {
                    override fun deserialize(value: SModel): Map<Any,Any?> {
                        // Only a map model is accepted here; any other model fails at this cast.
                        val _data = value as SModelMap
                        val result = LinkedHashMap<Any,Any?>(_data.size)
                        for(i in _data.entries){
                            val k = keyTransform.toSource(i.key)
                            val modelItem = i.model
                            val item = itemTransform.toSource(modelItem)
                            result[k]=item
                        }
                        return result
                    }
                    override fun serialize(instance: Map<Any, Any?>): SModel {
                        return SModelMap(instance.size).apply {
                            instance.forEach { (key, value) ->
                                val _key = keyTransform.fromSource(key)
                                val _value = itemTransform.fromSource(value)
                                // Entries are written under the string form of each key, in the
                                // map's iteration order.
                                put(_key, _value)
                            }
                        }
                    }
                } as Transform<Any, SModel>
            }
            else -> {
                // Generic types other than Set, List and Map are rejected.
                throw TransformException("Unsuppported Generic $type")
            }
        }
    }
}
