/*
 * Builds reflection-driven converters between objects and SNodeMap data for classes marked up with
 * @SerializeProp. fromClass picks the constructor whose first parameter carries the annotation and
 * wraps each constructor parameter and each annotated member property in a SerializePropProperty.
 * It hands one shared property list to both DeserializeFunctor and SerializeFunctor. Deserializing
 * first reads a value for every property, then calls the constructor with the constructor-backed
 * values, and only then sets the remaining properties on the new object.
 */
package welmevia.shared.serialization

import welmevia.shared.collection.extensions.exists
import welmevia.shared.functor.Functor
import welmevia.shared.kotlin.extensions.returns
import welmevia.shared.node.SNode
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.node.SNodeMap
import welmevia.shared.reflect.Parameter
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.reflect.ext.isOptionalOrNullable
import welmevia.shared.string.extensions.splitSimple
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.TransformUtil
import welmevia.shared.transform.transformTo
import welmevia.shared.util.FatalException
import welmevia.shared.util.NullUtil

import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmErasure

/**
 * deserializeOnNull is set by fromClass to true only when no constructor parameter fails
 * isOptionalOrNullable.
 */
class SerializePropClassHandler<T: Any>(
	val deserializer: Functor<T>,
	val serializer: Functor<SNodeMap>,
	val deserializeOnNull: Boolean
) {
	
		class DeserializeFunctor<T: Any>(
			val type: Class<T>,
			val constructor: KFunction<T>,
			val properties: List<SerializePropProperty>
		) : Functor<T> {
			override fun <A : Annotation> getAnnotation(annType: Class<A>): A? {
				return ReflectUtil.getAnnotation(constructor, annType)
			}
			
			override fun getReturnType(): Class<T> {
				return type
			}
			
			override fun getArgTypes(): Array<Class<*>> {
				return arrayOf(SNodeMap::class.java)
			}
			
			override fun getParameters(): Array<Parameter> {
				return Parameter.fromTypes("DeserializeFn(${type.simpleName})", arrayOf(SNodeMap::class.java))
			}
			
			override operator fun invoke(vararg args:Any?) : T {
				// The safe cast means a wrong or missing argument does not throw here. Lookups
				// then run against SNode.NULL instead.
				val data = args[0] as? SNodeMap ?: SNode.NULL
				val valueMap =  properties.associate { prop ->
					try {
						// Names are tried in order, serializeName first, skipping null nodes. If
						// every name is null, data[serializeName] is used, so propNode is a null
						// node rather than a Kotlin null. With names ["id","uid"] and only "uid"
						// present, the "uid" node is used.
						val propNode = prop.deserializeNames.firstNotNullOfOrNull {
							propName ->
							data[propName].takeUnless { it.isNull }
						} ?: data[prop.serializeName]
						
						// Erasure drops generic arguments, so element and key types come from
						// typeParameter and keyTypeParameter instead.
						val propType = prop.property.returnType.jvmErasure
						// These branches compare exact classes, not subclasses. A property
						// declared as ArrayList or HashMap falls to the else branch and is
						// deserialized as its own class.
						val propValue : Any? = when {
							(propType == Map::class || propType == MutableMap::class) -> {
								if (propNode.isNull) {
									returns<HashMap<Any?, Any?>?>(null)
								} else {
									val map = HashMap<Any?, Any?>(propNode.size())
									propNode.keys.forEach { key ->
										val mapKey = when (prop.keyTypeParameter){
											null -> key
											else -> key.transformTo(prop.keyTypeParameter)!!
										}
										// typeParameter is non-null here because the
										// SerializePropProperty constructor throws for
										// collection-typed properties that lack it.
										map[mapKey] = propNode[key].deserialize(prop.typeParameter!!)
									}
									returns(map)
								}
							}
							(
									(propType == Collection::class || propType == MutableCollection::class) ||
											(propType == List::class || propType == MutableList::class)
									) -> {
								if (propNode.isNull) {
									returns<ArrayList<Any?>?>(null)
								} else {
									val list = ArrayList<Any?>(propNode.size())
									propNode.forEach { node ->
										list.add(node.deserialize(prop.typeParameter!!))
									}
									returns(list)
								}
							}
							propType == Set::class || propType == MutableSet::class -> {
								if (propNode.isNull) {
									returns<HashSet<Any?>?>(null)
								} else {
									val set = HashSet<Any?>(propNode.size())
									propNode.forEach { node ->
										set.add(node.deserialize(prop.typeParameter!!))
									}
									returns(set)
								}
							}
							else -> propNode.deserialize(propType.java)
						}
						// Values are keyed by property name, and the constructor step looks them
						// up by parameter name. This works because fromClass matches each
						// parameter to the declared property of the same name.
						prop.property.name to propValue
					} catch (ex: Exception) {
						throw TransformException("Property(${prop.property.name}):" +
								"error deserializing for constructor parameter", ex)
					}
				}
				
				// This section makes it possible to use properties
				// where not all properties are declared in the constructor
				// Set up properties annotated with @SerializeProp
				// that ARE part of the constructor parameters as a map
				// of parameter to value
				val argMap = HashMap<KParameter, Any?>(constructor.parameters.size)
				properties.mapNotNull { it.constructorParam }.forEach { param ->
					val propValue = valueMap[param.name]
					// Leaving a null value for an optional parameter out of argMap lets callBy
					// apply the parameter's default. For other parameters the null is passed
					// explicitly.
					if (!NullUtil.isNotNull(propValue) && param.isOptional){
						return@forEach
					} else {
						argMap[param] = propValue
					}
				}
				
				// Create instance
				val obj: T = try {
					// callBy needs an entry for every non-optional parameter. A null for a
					// non-null parameter makes the call fail, and that failure is rewrapped with
					// the constructor in the message.
					constructor.callBy(argMap)
				} catch (ex: Exception) {
					throw TransformException(
						"$constructor:error invoking constructor ", ex)
				}
				
				// After the instance has been created, set the
				// properties that were not part of the constructor
				properties.filter { it.constructorParam == null }
					.forEach { propData ->
						try {
							// Non-constructor properties must be mutable. For a read-only property
							// this cast fails and is reported as an error setting that property.
							val prop = propData.property as KMutableProperty1<T, Any?>
							val propValue = valueMap[propData.property.name]
							//Only set a null value if the parameter type is nullable
							if (propValue != null || prop.returnType.isMarkedNullable){
								prop.set(obj, propValue)
							}
						} catch (ex: Exception) {
							throw TransformException(
								"Property(${propData.property.name}):error setting", ex)
						}
					}
				
				return obj
			}
		}
	
	class SerializeFunctor<T: Any>(
		val type: Class<T>,
		val properties: List<SerializePropProperty>
	) : Functor<SNodeMap> {
		override fun <A : Annotation> getAnnotation(annType: Class<A>): A? {
			return null
		}
		
		override fun getReturnType(): Class<SNodeMap> {
			return SNodeMap::class.java
		}
		
		override fun getArgTypes(): Array<Class<*>> {
			return arrayOf(type, SNodeBuilder::class.java)
		}
		
		override fun getParameters(): Array<Parameter> {
			return Parameter.fromTypes("SerializeFn(${type.simpleName})", getArgTypes())
		}
		
		
		
		override operator fun invoke(vararg args: Any?) : SNodeMap {
			// The cast happens outside the try, so a wrong instance type surfaces as a plain
			// ClassCastException.
			val instance = type.cast(args[0])
			val builder = args[1] as SNodeBuilder
			
			val data = builder.newMap()
			
			properties.forEach { prop ->
				try {
					var value = (prop.property as KProperty1<T, *>).get(instance)
					
					// When a typeParameter is present, a Collection is copied into a builder list
					// and a Map into a builder map with String-converted keys. Any other value,
					// null included, becomes null and is omitted.
					if (prop.typeParameter != null){
						value = when(val v = value){
							is Collection<*> -> returns(builder.newList().apply{
								addAll(v)
							})
							is Map<*, *> -> returns(builder.newMap().apply {
								v.entries.forEach { put(
									TransformUtil.transformTo(it.key, String::class.java),
									it.value
								)}
							})
							else -> null
						}
					}
					
					// Null values write no entry, so deserialization later sees a null node for
					// that name.
					if (value != null){
						data[prop.serializeName] = value
					}
				} catch (ex: Exception){
					throw TransformException(
						"Property(${prop.property.name}):error getting value",
						ex)
				}
			}
			return data
		}
	}
	
	class SerializePropProperty(
		val serializeName: String,
		val aliases: List<String>,
		val constructorParam: KParameter?,
		val property: KProperty1<*,*>,
		val typeParameter: Class<*>?, // Used to serialize/deserialize Collections and Maps
		val keyTypeParameter: Class<*>? // Used to serialize/deserialize the Keys in Map<*,*>
	){
		/**
		 * Putting serializeName first makes it win over the aliases when several names are
		 * present.
		 */
		val deserializeNames = listOf(serializeName) + aliases
		
		/**
		 * Void::class in the annotation means no type was given and maps to a null type parameter.
		 */
		constructor(kType: KClass<*>, annotation: SerializeProp, property: KProperty1<*,*>, constructorParam: KParameter? = null) : this(
			annotation.value,
			annotation.alias.splitSimple(",", true),
			constructorParam,
			property,
			if (annotation.type == Void::class) null else annotation.type.java,
			if (annotation.keyType == Void::class) null else annotation.keyType.java
		){
			// Both flags are set so that private properties can still be read and written.
			property.isAccessible = true
			property.getter.isAccessible = true
			
			val propertyType = property.returnType.jvmErasure
			
			// Unlike the exact match in DeserializeFunctor, this check uses subclasses, so an
			// ArrayList property still needs type set.
			val isSupportedCollection = listOf(
				Map::class, MutableMap::class,
				Collection::class, MutableCollection::class,
				List::class, MutableList::class,
				Set::class, MutableSet::class)
				.exists { propertyType.isSubclassOf(it) }
			
			// Should fail if the annotation is not provided for
			// a property that uses any kind of Collection and therefore
			// has a type parameter that is not specified in the annotation
			if (isSupportedCollection && this.typeParameter == null){
				throw FatalException(
					"`${kType.simpleName}.${property.name}` has Type Parameter `${propertyType.simpleName}`, and is missing @${
						SerializeProp::class.simpleName}" +
							"(type=?)")
			}
		}
	}
	
	companion object {
		
		/**
		 * This is the method that sets up and creates a new instance
		 * of [SerializePropClassHandler] from a class.
		 * The returned instance is used for serializing and deserializing
		 * objects, using the reflection data it created.
		 */
		@JvmStatic
		fun <T: Any> fromClass(type: Class<T>): SerializePropClassHandler<T> {
			val kType = type.kotlin
			// Only the first parameter is inspected for the annotation. Constructors without one,
			// including no-arg constructors, are ignored.
			val filteredConstructors = kType.constructors.filter {
				it.parameters.isNotEmpty() && it.parameters.first().annotations.firstOrNull { it is SerializeProp } != null
			}
			
			if (filteredConstructors.size > 1){
				throw RuntimeException("Found multiple constructors with @SerializeProp-annotated parameters")
			}
			
			// first() throws if no constructor qualified.
			val constructor = filteredConstructors.first()
			
			// Every parameter of the chosen constructor must carry @SerializeProp and match a
			// property declared on the class itself. Otherwise setup fails with FatalException.
			val propertiesByConstructorParam = constructor.parameters.map {
				val serializePropAnn = it.annotations.firstOrNull {
					it is SerializeProp
				} as? SerializeProp
				if (serializePropAnn != null){
					val propName = it.name!!
					val property = kType.declaredMemberProperties
						.firstOrNull { it.name == propName }
					if (property != null){
						SerializePropProperty(kType, serializePropAnn, property, it)
					} else {
						throw FatalException("`${kType.simpleName}.${it.name}` does not have associated property")
					}
				} else throw FatalException("`${kType.simpleName}.${it.name}` (constructor parameter) is missing annotation @${SerializeProp::class.simpleName}")
			}
			
			// memberProperties also includes inherited properties, unlike the
			// declaredMemberProperties lookup above. These properties have no constructorParam, so
			// they are set after construction.
			val propertiesWithoutConstructorParam =
				kType.memberProperties.filter {
					it.findAnnotation<SerializeProp>() != null
				}.map {
					val annotation = it.findAnnotation<SerializeProp>()!!
					SerializePropProperty(kType, annotation, it)
				}
			
			val properties = propertiesByConstructorParam + propertiesWithoutConstructorParam
			
			// If every constructor parameter is optional or nullable, the handler reports that it
			// can deserialize from null data.
			val requiresSome = constructor.parameters
				.exists { !it.isOptionalOrNullable() }
			
			return SerializePropClassHandler(
				DeserializeFunctor(
					type,
					constructor,
					properties
				),
				SerializeFunctor(
					type, properties
				),
				!requiresSome
			)
		}
	}
}
