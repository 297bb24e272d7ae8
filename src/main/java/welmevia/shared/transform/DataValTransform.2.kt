package welmevia.shared.transform

import welmevia.shared.node.SModel
import welmevia.shared.node.SModelList
import welmevia.shared.node.SModelMap
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.jvm.jvmErasure

/**
 * Non-generic types go straight to findTransform; generic ones recurse into their type arguments.
 */
fun Transformer.forKType(type: KType): Transform<Any, SModel> {
    return if(type.arguments.isEmpty()){
        @Suppress("UNCHECKED_CAST")
        (this.findTransform(type.jvmErasure.java,SModel::class.java) as Transform<Any, SModel>)
    } else {
        when(type.classifier){
            Set::class, List::class -> {
                // A star projection has no type, so `!!` throws for types like List<*>.
                val itemType = type.arguments[0].type!!
                val itemTransform = forKType(itemType)
                @Suppress("UNCHECKED_CAST")
                object : SModelTransform<Collection<Any>>(type.jvmErasure.java as Class<Collection<Any>>) {
                    override fun deserialize(value: SModel): Collection<Any> {
                        // A single model that is not a list is read as a list of one item
                        val _data = value as? SModelList ?: SModelList().apply { add(value) }
                        // Sets are rebuilt as a HashSet, so item order is not kept and items that
                        // read back as equal collapse into one.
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
                val keyType = type.arguments[0].type!!
                @Suppress("UNCHECKED_CAST")
                val keyTransform = (findTransform(keyType.jvmErasure.java,String::class.java)
                        as Transform<Any, String>)

                val itemType = type.arguments[1].type!!
                val itemTransform = forKType(itemType)
                @Suppress("UNCHECKED_CAST")
                object : SModelTransform<Map<Any,Any?>>(type.jvmErasure.java as Class<Map<Any, Any?>>) {
                    override fun deserialize(value: SModel): Map<Any,Any?> {
                        // Unlike lists, a model that is not an SModelMap is not wrapped and fails
                        // the cast here.
                        val _data = value as SModelMap
                        // LinkedHashMap keeps the model's entry order; if two model keys convert
                        // to equal keys, the later value wins.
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
                                put(_key, _value)
                            }
                        }
                    }
                } as Transform<Any, SModel>
            }
            else -> {
                // Any other parameterized type, such as Pair, is rejected.
                throw TransformException("Unsuppported Generic $type")
            }
        }
    }
}
