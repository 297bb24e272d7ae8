/*
 * Builds two-way conversions between a class annotated with @Value and a flat value, usually a
 * string, so objects can be written out and read back. The companion's forType reads the
 * annotation and the class's annotated members to choose a delegate, singleton, sealed-prefix or
 * ValueTransform. For a ValueTransform it picks a factory (constructor, static method or enum
 * lookup), a null-value supplier and one ValueProperty per factory argument. fromSource reads each
 * property through its getter and joins the pieces with the prefix and separator. toSource strips
 * the prefix, splits on the separator, converts each piece back and calls the factory. Properties
 * and factory arguments are matched strictly by position.
 */
package welmevia.shared.transform

import welmevia.shared.functor.AbstractFunctor
import welmevia.shared.functor.ConstructorFunctor
import welmevia.shared.functor.FieldFunctor
import welmevia.shared.functor.Functor
import welmevia.shared.functor.MethodFunctor
import welmevia.shared.functor.ValueFunctor
import welmevia.shared.functor.bind
import welmevia.shared.kotlin.extensions.isSubTypeOf
import welmevia.shared.kotlin.extensions.isSuperTypeOf
import welmevia.shared.reflect.ConstructorFinder
import welmevia.shared.reflect.FieldFinder
import welmevia.shared.reflect.MethodFinder
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.reflect.ReflectionException
import welmevia.shared.string.extensions.isNotMissing
import welmevia.shared.string.extensions.or
import welmevia.shared.string.extensions.splitSimple
import welmevia.shared.util.FatalException
import welmevia.shared.util.NullValue
import welmevia.shared.util.StringUtil
import java.lang.reflect.Constructor
import java.util.Locale
import kotlin.reflect.full.isSubclassOf
import org.apache.log4j.Logger

/**
 * Instances come only from forType. Separator and prefix are null rather than empty when the
 * annotation leaves them blank, and whether they are set decides both the result type and how
 * values are joined and split.
 */
class ValueTransform<S, R> private constructor(
    private val type: Class<S>,
    private val toSourceFunctor: Functor<*>,
    private val props: List<ValueProperty>,
    private val nullValueFn: Functor<*>,
    val separator: String?,
    val prefix: String? = null,

) : Transform<S, R> {

    /**
     * Pairs one factory argument with the getter that reads it back. toArg turns one split piece
     * of the value into that argument, and toData turns the getter's result into its piece of the
     * value.
     */
    private sealed interface ValueProperty {
        fun toArg(data: Any?): Any?
        fun toData(instance: Any): Any?
        fun isCollection(): Boolean
    }

    /**
     * Converts a single argument through its transform. That transform targets String when the
     * class is multi-valued or prefixed; otherwise it is an identity transform, so the raw
     * property value passes through in its own type.
     */
    private class SimpleValueProperty(
        val getterFn: Functor<Any>,
        val transform: Transform<Any?, Any?>
    ) : ValueProperty {
        override fun isCollection(): Boolean = false
        override fun toArg(data: Any?): Any? = transform.toSource(data)

        @Suppress("UNCHECKED_CAST")
        override fun toData(instance: Any): Any? = transform.fromSource(getterFn(instance))
    }

    /**
     * Holds a collection argument as one piece of the value. Its items are converted one by one
     * through itemTransform and joined with the property's own separator rather than the class
     * separator.
     */
    private class CollectionValueProperty(
        val getterFn: Functor<Any>,
        val itemTransform: Transform<Any?, String?>,
        val separator: String,
    ) : ValueProperty {
        override fun isCollection(): Boolean = true
        override fun toArg(data: Any?): Any {
            // A null piece becomes an empty string before splitting. With separator ",", the piece
            // "a,b" yields "a" and "b", and each is converted by itemTransform.toSource.
            val dataItems = data?.toString().orEmpty().splitSimple(separator)
            val items = dataItems.map { itemTransform.toSource(it) }
            return when {
                // The collection kind follows the getter's declared return type. A Set subtype
                // gets a mutable set, so duplicate items collapse; anything else gets a mutable
                // list.
                getterFn.returnType.isSubTypeOf(Set::class.java) -> items.toMutableSet()
                else -> items.toMutableList()
            }
        }

        override fun toData(instance: Any): Any? {
            // The getter's result is cast to Collection. Each item is converted to text and the
            // results are joined, so items 1 and 2 with separator ";" give "1;2".
            val property = getterFn.invoke(instance) as Collection<*>
            val items = property.map { itemTransform.fromSource(it) }
            return items.joinToString(separator)
        }
    }

    /**
     * The result type is String whenever the value is assembled from text: a separator, a prefix
     * or any collection property. Otherwise it is the type of the factory's first argument, whose
     * value passes through unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    private val resultType = when {
        separator != null || prefix != null -> String::class.java
        props.any { it.isCollection() } -> String::class.java
        else -> toSourceFunctor.argTypes[0]
    } as Class<R>

    override fun fromSource(instance: S?): R? {
        // Null and NullValue placeholders both map to a null value, so null-marker objects never
        // reach the getters.
        if (instance == null || instance is NullValue) return null
        return when {
            // In the multi-valued case, prefix "P", separator ":" and properties returning 1 and 2
            // give "P1:2". A null prefix contributes nothing to the result.
            separator != null -> "${prefix.or("")}${
                props.joinToString(separator = separator)
                { it.toData(instance).toString() }
            }"
            // With a prefix but no separator, only the first property is used, so prefix "id-" and
            // 7 give "id-7". With neither a prefix nor a separator, the first property's value is
            // returned as it is.
            prefix != null -> "$prefix${props[0].toData(instance)}"
            else -> props[0].toData(instance)
        } as R?
    }

    /**
     * Reverses fromSource. For "P1:2" with prefix "P" and separator ":", it strips the value to
     * "1:2", splits it into "1" and "2", converts each through its property and calls the factory
     * with the results.
     */
    @Suppress("UNCHECKED_CAST")
    override fun toSource(value: R?): S? {
        var data: Any? = value
        return try {
            // A null value skips parsing and goes to the supplier chosen by findNullValue. That
            // supplier may return null, a fixed instance or the factory applied to a default
            // argument.
            if (data == null) return nullValueFn() as S?
            if (prefix != null) data = data.toString().removePrefix(prefix)
            // Without a separator, the whole value, after any prefix removal, is the single
            // parameter.
            val params = if (separator != null) data.toString().splitSimple(separator, false) else listOf(data)
            // Only non-optional factory parameters are counted. A value with fewer pieces than
            // that fails here, while pieces missing for trailing parameters become null through
            // getOrNull below.
            val requiredParms = toSourceFunctor.parameters.count { !it.isOptional }
            if (params.size < requiredParms) {
                throw TransformException(
                    "Value(${type.simpleName} <- <${resultType.simpleName}>${StringUtil.toStringDebug(data)}): " +
                            "split on \"$separator\" size=${params.size} < params.size=${requiredParms}")
            }
            // Each property receives the piece at its own position. Pieces beyond the number of
            // properties are ignored.
            val args = props.indices.map { props[it].toArg(params.getOrNull(it)) }.toTypedArray()
            toSourceFunctor(*args) as S?
        } catch (ex: IndexOutOfBoundsException) {
            // Index and reflection failures raised while converting arguments or calling the
            // factory are rethrown as TransformException. The message names the source type, the
            // result type and the offending value.
            throw TransformException(
                "Value(%s <- <%s>%s): %s".format(
                    type.simpleName, resultType.simpleName,
                    StringUtil.toStringDebug(data), ex.message
                ), ex.cause
            )
        } catch (ex: ReflectionException) {
            throw TransformException(
                "Value(%s <- <%s>%s): %s".format(
                    type.simpleName, resultType.simpleName,
                    StringUtil.toStringDebug(data), ex.message
                ), ex.cause
            )
        }
    }

    override fun getSourceType() = type

    override fun getResultType(): Class<R> = resultType

    override fun toString(): String = "ValueTransform{${type.simpleName}:${resultType.simpleName}}"

    companion object {

        protected val log: Logger = Logger.getLogger(ValueTransform::class.java)

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <S : Any> forType(transformer: Transformer, inputType: Class<S>): Transform<S, Any>? {
            var type = inputType
            var classValueAnn = type.getAnnotation(Value::class.java)
            if (classValueAnn != null) {
                // A delegate class other than Void replaces all reflective inspection. The
                // delegate is obtained from the transformer and must accept this type as its
                // source.
                if (classValueAnn.delegate != Void::class) {
                    val delegate =
                        try {
                            // ClassCastException is caught before the general Exception clause,
                            // which would otherwise also match it. It means the delegate is not a
                            // Transform, while any other failure is reported as a constructor
                            // problem.
                            transformer.getInstance(classValueAnn.delegate.java) as Transform<*, *>
                        } catch (ex: ClassCastException) {
                            throw FatalException(
                                "<%s> Transform Delegate must implement Transform".format(
                                    type.simpleName
                                )
                            )
                        } catch (ex: Exception) {
                            throw FatalException(
                                "<%s> Transform Delegate constructor cannot take arguments".format(
                                    type.simpleName
                                ), ex
                            )
                        };
                    // The delegate's source type may be this class or one of its supertypes.
                    if (!type.isSubTypeOf(delegate.sourceType)) {
                        throw FatalException(
                            "<%s> Transform Delegate must be Transform for same type".format(
                                type.simpleName
                            )
                        )
                    }
                    return delegate as Transform<S, Any>
                }
                // Enum constants with their own bodies are anonymous subclasses of the enum, so
                // the enum class itself is used for the lookup.
                if (type.superclass != null && type.superclass.isEnum) {
                    type = type.superclass as Class<S>
                }
                // Enums, and classes flagged with useStaticFields, map a value onto one of a fixed
                // set of existing instances instead of constructing new ones.
                if (type.isEnum || classValueAnn.useStaticFields) {
                    val fromSourceMethods = fromSourceFinder.findAll(type)
                    val fromSourceFields = fromSourceFieldFinder.findAll(type)
                    // Exactly one instance @Value method or field must supply each constant's
                    // value. The checks below reject none, both kinds, or more than one of either
                    // kind.
                    if (fromSourceMethods.isEmpty() && fromSourceFields.isEmpty()) {
                        throw FatalException(
                            "%s class must have property or field annotated with @%s".format(
                                type.simpleName, Value::class.java.simpleName
                            )
                        )
                    }
                    if (fromSourceMethods.isNotEmpty() && fromSourceFields.isNotEmpty()) {
                        throw FatalException(
                            "%s class has both fields and methods annotated with @%s".format(
                                type.simpleName, Value::class.java.simpleName
                            )
                        )
                    }
                    if (fromSourceMethods.size > 1) {
                        throw FatalException(
                            "%s class has too many instance methods annotated with @%s".format(
                                type.simpleName,
                                Value::class.java.simpleName
                            )
                        )
                    }
                    if (fromSourceFields.size > 1) {
                        throw FatalException(
                            "%s class has too many instance fields annotated with @%s".format(
                                type.simpleName,
                                Value::class.java.simpleName
                            )
                        )
                    }
                    val fromSourceFunctor =
                        if (fromSourceMethods.isNotEmpty()) MethodFunctor<Any?>(fromSourceMethods[0])
                        else FieldFunctor<Any?>(fromSourceFields[0])
                    // If there is exactly one static @Value factory, it is used directly instead
                    // of building a constant table.
                    val staticMethods = staticMethodFinder.findAll(type)

                    if (staticMethods.size > 1) {
                        throw FatalException(
                            "%s class has too many static methods annotated with @%s".format(
                                type.simpleName,
                                Value::class.java.simpleName
                            )
                        )
                    }
                    val toSourceFunctor: Functor<*>
                    if (staticMethods.size == 1) {
                        toSourceFunctor = MethodFunctor<Any?>(staticMethods[0])
                    } else {
                        // Otherwise a table from each constant's value to the constant is built
                        // once here and captured by the lookup functor below.
                        val enumValues = HashMap<Any?, Any?>()
                        val enums: List<*> = if (type.isEnum) {
                            type.enumConstants.toList()
                        } else if (classValueAnn.useStaticFields) {
                            // For non-enums, the candidate instances come from the static fields
                            // of the class's own type.
                            ReflectUtil.getFieldValues(type, type)
                        } else {
                            throw FatalException("Either must be enum or flag as having static fields see Value: " + type)
                        }
                        for (obj in enums) {
                            val enumAltAnn = ReflectUtil.getAnnotation(obj, ValueAlt::class.java)
                            val value = fromSourceFunctor(obj)
                            // With caseInsensitive, the key is the value's text lowercased in the
                            // default locale, so a constant whose value is "Red" is stored under
                            // "red". When two constants produce the same key, the one put last
                            // wins.
                            if (classValueAnn.caseInsensitive) enumValues[value.toString().lowercase(Locale.getDefault())] = obj else enumValues[value] = obj
                            if (enumAltAnn != null) {
                                // @ValueAlt adds extra spellings that resolve to the same
                                // constant. They are keyed the same way, lowercased when
                                // caseInsensitive is set.
                                for (alt in enumAltAnn.value) {
                                    if (classValueAnn.caseInsensitive) enumValues[alt.lowercase(Locale.getDefault())] = obj else enumValues[alt] = obj
                                }
                            }
                        }
                        toSourceFunctor = object : AbstractFunctor<S>(
                            "EnumTransform<" + type.simpleName + ">",
                            type,
                            fromSourceFunctor.returnType
                        ) {
                            // Null input gives null, and input matching no key also gives null,
                            // because HashMap.get returns null for absent keys. Case-insensitive
                            // input is lowercased the same way, so "RED" finds "red".
                            override fun invoke(vararg args: Any?): S? {
                                return if (args[0] != null) {
                                    var input = args[0]!!
                                    if (classValueAnn.caseInsensitive) input = input.toString().lowercase(Locale.getDefault())
                                    enumValues[input] as S?
                                } else null
                            }
                        }
                    }
                    // The null supplier is chosen only after the factory because some options bind
                    // the factory to a default argument.
                    val nullValueFn: Functor<*> = findNullValue(type, transformer, toSourceFunctor)

                    // The single value accessor becomes the only property, paired with the
                    // factory's one argument.
                    val props = toProperties(type, transformer, toSourceFunctor, listOf(fromSourceFunctor))
                    return ValueTransform(
                        type,
                        toSourceFunctor,
                        props,
                        nullValueFn,
                        separator = classValueAnn.separator.takeIf { it.isNotEmpty() },
                        prefix = classValueAnn.prefix.takeIf { it.isNotEmpty() },
                    )
                }
                // NullValue subclasses are handled by the transform of their superclass.
                if (NullValue::class.java.isAssignableFrom(type)) { //Recurse if Value is NullValue
                    return forType(transformer, type.superclass as Class<S>) as Transform<S, Any>
                }
                val kType = type.kotlin
                // Kotlin object declarations have a single instance, so they map to a singleton
                // transform that uses only the class prefix.
                val kObject = kType.objectInstance
                if (kObject != null) {
                    return ValueSingletonTransform<S, Any>(kObject, classValueAnn.prefix)
                }
                // For sealed classes, each sealed subclass that declares its own non-blank @Value
                // prefix gets its own transform, keyed by that prefix. A subclass with no
                // annotation or a blank prefix is left out.
                if (kType.isSealed) {
                    val prefixToTransform = kType.sealedSubclasses
                        .filter { it.annotations.filterIsInstance<Value>().firstOrNull()
                            ?.prefix?.isNullOrBlank() == false && it.isSubclassOf(type.kotlin) }
                        .associate { clazz ->
                            val prefix = clazz.annotations.filterIsInstance<Value>().first().prefix
                            // The nested forType call builds the subclass's transform. Its prefix
                            // is extended with this class's separator in the general branch
                            // further below.
                            prefix to (forType(transformer, clazz.java) ?: throw TransformException(""))
                        }
                    // If no subclass has a prefix, the sealed class falls through and is treated
                    // like an ordinary class.
                    if (prefixToTransform.isNotEmpty())
                        return ValuePrefixedAbstractTransform(type, prefixToTransform as Map<String, Transform<S, Any>>, classValueAnn.separator)
                }
                val fromSourceMethods = fromSourceFinder.findAll(type)
                val fromSourceFields = fromSourceFieldFinder.findAll(type)
                // Several @Value fields are allowed only when the class has a separator, since
                // each field becomes one separated piece. Getter methods are limited to one.
                if (fromSourceFields.size > 1 && classValueAnn.separator.isEmpty()) {
                    throw FatalException(
                        "%s class has too many instance fields annotated with %s".format(
                            type.name, Value::class.java.simpleName
                        )
                    )
                }
                if (fromSourceMethods.isEmpty() && fromSourceFields.isEmpty()) {
                    throw FatalException(
                        "%s class has no instance methods or fields annotated with %s".format(
                            type.name, Value::class.java.simpleName
                        )
                    )
                }
                if (fromSourceMethods.isNotEmpty() && fromSourceFields.isNotEmpty()) {
                    throw FatalException(
                        "%s class has both instance methods and fields annotated with %s".format(
                            type.name, Value::class.java.simpleName
                        )
                    )
                }
                if (fromSourceMethods.size > 1) {
                    throw FatalException(
                        "%s class has too many instance methods annotated with %s".format(
                            type.name, Value::class.java.simpleName
                        )
                    )
                }
                // These getters become the properties in the order the finder returns them. They
                // are matched by position to the factory's parameters.
                val fromSourceFunctors: List<Functor<*>> =
                    if (fromSourceMethods.isNotEmpty()) fromSourceMethods.map { MethodFunctor<Any?>(it) }
                    else fromSourceFields.map { FieldFunctor<Any?>(it) }

                // Three pools of candidate factories are gathered: @Value constructors,
                // single-parameter constructors, and the public constructors from
                // Class.constructors.
                val constructorsAnned = constructorFinder.findAll(type)
                val constructorsNoAnn = constructor2Finder.findAll(type)
                val constructorsNative = type.constructors
                // Only static factories returning a supertype of this type qualify
                val staticMethods = staticMethodFinder.findAll(type).filter { it.returnType.isSuperTypeOf(type) }

                if (constructorsAnned.size > 1) {
                    throw FatalException(
                        "%s class has too many constructors annotated with %s".format(
                            type.name, Value::class.java.simpleName
                        )
                    )
                }
                if (constructorsAnned.size > 0 && staticMethods.isNotEmpty()) {
                    throw FatalException(
                        "%s class cannot have both static method and constructor annotated with %s".format(
                            type.name, Value::class.java.simpleName
                        )
                    )
                }

                // The factory is chosen in this order: the @Value constructor, then the @Value
                // static factory, then a single-parameter constructor, then a public constructor.
                // For the last two, a lone candidate is taken, otherwise the first whose parameter
                // count equals the number of sources. For example, with one @Value field and
                // unannotated constructors (String) and (String, Int), the (String) constructor is
                // used.
                val toSourceFunctor: Functor<*> = when {
                    constructorsAnned.size == 1 -> ConstructorFunctor(constructorsAnned[0])
                    staticMethods.size == 1 -> MethodFunctor<Any?>(staticMethods[0])
                    constructorsNoAnn.size == 1 -> ConstructorFunctor(constructorsNoAnn[0])
                    constructorsNoAnn.size > 1 -> ConstructorFunctor(
                        constructorsNoAnn.first { it.parameterCount == fromSourceFunctors.size })
                    constructorsNative.size == 1 -> ConstructorFunctor(constructorsNative[0] as Constructor<S>)
                    constructorsNative.size > 1 -> ConstructorFunctor(
                        constructorsNative.first { it.parameterCount == fromSourceFunctors.size } as Constructor<S>)
                    else -> throw FatalException(
                        "%s class requires either a static method or a constructor annotated with %s".format(
                            type.name, Value::class.java.simpleName
                        )
                    )
                }

                val nullValueFn: Functor<*> = findNullValue(type, transformer, toSourceFunctor)

                val props = toProperties(type, transformer, toSourceFunctor, fromSourceFunctors)
                // A set prefix is extended with the separator of the first @Value-annotated
                // superclass or interface, checking the superclass first. Prefix "A" on a subclass
                // of a sealed class with separator ":" yields "A:". Without such a parent, nothing
                // is appended.
                return ValueTransform(
                    type,
                    toSourceFunctor,
                    props,
                    nullValueFn,
                    separator = classValueAnn.separator.takeIf { it.isNotEmpty() },
                    prefix = classValueAnn.prefix.takeIf { it.isNotEmpty() }
                        ?.let { it + ((listOfNotNull(type.superclass) + type.interfaces).firstNotNullOfOrNull { s -> s.getAnnotation(Value::class.java) }?.separator ?: "") },
                )
            }
            return null
        }

        /**
         * Checks that the factory's parameters and the getters line up, then builds one property
         * per parameter. Each property is either a collection, a string-converted value or a
         * pass-through value.
         */
        private fun <T : Any> toProperties(
            type: Class<T>,
            transfromer: Transformer,
            toSource: Functor<*>,
            fromSources: List<Functor<*>>
        ): List<ValueProperty> {
            val typeValueAnn = type.getAnnotation(Value::class.java)
            val isMultiValued = toSource.argTypes.size > 1
            // Having more than one argument, or a class prefix, forces every non-collection
            // property to be converted to text.
            val isPrefixed = typeValueAnn?.prefix.isNotMissing()
            // More than one argument needs a non-blank class separator so the pieces can be joined
            // and split.
            if (toSource.argTypes.size > 1 && typeValueAnn!!.separator.isBlank()) {
                throw FatalException("${type.simpleName} multivalued must be annotated with @Value(separator) on the class level")
            }
            if (toSource.argTypes.size != fromSources.size) {
                throw FatalException("${type.simpleName} number of args (${toSource.argTypes.size}) must match number of sources (${fromSources.size})")
            }
            // Getters are invoked with only the instance, so each source functor must declare
            // exactly one argument.
            if (fromSources.any { it.argTypes.size != 1 }) {
                throw FatalException("${type.simpleName} all sources must only take one arg")
            }
            return toSource.argTypes.indices.map { i ->
                val argType: Class<*> = toSource.argTypes[i]
                val fromSourceFn = fromSources[i];
                // A @Value on the parameter's type takes precedence over one on the getter.
                val propAnn = argType.getAnnotation(Value::class.java)
                    ?: fromSourceFn.getAnnotation(Value::class.java)
                // The types must match exactly, so a getter returning a subtype of the parameter
                // type is rejected.
                if (argType != fromSourceFn.returnType) {
                    throw FatalException("${type.simpleName} #$i Arg and property $fromSourceFn do not match types")
                }
                when {
                    // A collection parameter needs the annotation to give both the item type and a
                    // non-empty item separator. Items are converted to and from String by the
                    // transformer's transform for that item type.
                    Collection::class.java.isAssignableFrom(argType) -> {
                        propAnn?.type ?: throw FatalException("${type.simpleName} #$i arg must specify @${Value::class.simpleName}(type=GENERICTYPE)")
                        if (propAnn.separator.isEmpty())
                            throw FatalException("${type.simpleName} #$i arg must specify @${Value::class.simpleName}(separator=\",\")")
                        val itemTransform = transfromer.findTransform(propAnn.type.java, String::class.java)
                        CollectionValueProperty(
                            fromSourceFn.let {
                                @Suppress("UNCHECKED_CAST")
                                it as Functor<Any>
                            },
                            itemTransform,
                            propAnn.separator
                        )
                    }
                    else -> {
                        // When the value is a single plain argument, the identity transform keeps
                        // its native type, which matches resultType.
                        val transform =
                            if (isMultiValued || isPrefixed) transfromer.findTransform(
                                fromSourceFn.returnType,
                                String::class.java
                            ) else IdentityTransform(
                                fromSourceFn.returnType
                            );
                        SimpleValueProperty(
                            fromSourceFn.let {
                                @Suppress("UNCHECKED_CAST")
                                it as Functor<Any>
                            },
                            transform.let {
                                @Suppress("UNCHECKED_CAST")
                                it as Transform<Any?, Any?>
                            }
                        )
                    }
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun <T : Any> findNullValue(
            type: Class<T>,
            transformer: Transformer,
            toSourceFunctor: Functor<*>
        ): Functor<out T> {
            val valueAnn = type.getAnnotation(Value::class.java)

            if (ValueAnnotationHelper.nullValueIsDefined(valueAnn?.nullValue)) {
                // An annotated nullValue text fills the single factory argument, so multi-argument
                // factories cannot use it.
                if (toSourceFunctor.argTypes.size != 1) {
                    throw FatalException("<${type.simpleName}>: @Value.nullValue cannot only be used if Factory method only takes single argument")
                }
                val annotationValue = valueAnn.nullValue
                val nullValue = try {
                    // The text is converted to the factory's argument type once, at build time.
                    // For example, with a String parameter and nullValue "NONE", a null value
                    // yields the factory's result for "NONE".
                    transformer.transformTo(annotationValue, toSourceFunctor.argTypes[0])
                } catch (ex: TransformException) {
                    throw FatalException("\"${annotationValue}\" cannot be cast to <${type.simpleName}> see @${Value::class.simpleName}")
                }
                // Binding leaves a functor that takes no arguments, and toSource calls it for
                // every null value.
                return toSourceFunctor.bind(nullValue) as Functor<out T>
            }
            // With acceptNull, null itself is passed to the factory.
            if (valueAnn?.acceptNull == true) return toSourceFunctor.bind(null) as Functor<out T>
            // Check for @ValueNull enum
            if (type.isEnum) {
                // The @ValueNull annotation is read from the enum constant's public field, looked
                // up by the constant's name.
                val enumNulls =
                    type.enumConstants.filter { type.getField((it as Enum<*>).name).getAnnotation(ValueNull::class.java) != null }
                if (enumNulls.size > 1) {
                    throw FatalException("<${type.simpleName}> class has too enum values annotated with @${ValueNull::class.simpleName}")
                }
                if (enumNulls.size == 1) {
                    return ValueFunctor(enumNulls.first(), type)
                }
            }
            // Check for @ValueNull static
            val nullFields = FieldFinder().whereAnnotated(ValueNull::class.java).whereStatic().findAll(type)
            val nullStaticMethods = MethodFinder().whereAnnotated(ValueNull::class.java).whereStatic().findAll(type)
            // When none of the options below apply, a null value converts to null.
            when {
                nullFields.size > 1 -> throw FatalException("<${type.simpleName}> class has too many static fields annotated with @${ValueNull::class.simpleName}")
                nullStaticMethods.size > 1 -> throw FatalException("<${type.simpleName}> class has too many static methods annotated with @${ValueNull::class.simpleName}")
                nullFields.isNotEmpty() && nullStaticMethods.isNotEmpty() -> throw FatalException("<${type.simpleName}> class cannot have both static field and static method annotated with @${ValueNull::class.simpleName}")
                // A static field's value is read once, while building, and then returned for every
                // null value. Field.get ignores the receiver argument for static fields.
                nullFields.size == 1 -> {
                    val fieldType = nullFields[0].type
                    if (fieldType.isSuperTypeOf(type)) {
                        nullFields[0].isAccessible = true
                        val nullValue = nullFields[0][type] as T
                        return ValueFunctor(nullValue, type)
                    } else {
                        throw FatalException("<${type.simpleName}> @ValueNull is not supertype of this type")
                    }
                }
                // A static method, by contrast, is invoked each time a null value is converted.
                nullStaticMethods.size == 1 -> {
                    val returnType = nullStaticMethods[0].returnType
                    if (returnType.isSuperTypeOf(type)) {
                        nullStaticMethods[0].isAccessible = true
                        return MethodFunctor(nullStaticMethods[0])
                    } else {
                        throw FatalException("<${type.simpleName}> @ValueNull is not supertype of this type")
                    }
                }
                else -> return ValueFunctor(null, type)
            }
        }


        /*Annotation finders*/
        private val constructorFinder = ConstructorFinder().whereAnnotated(Value::class.java)

        /**
         * Matches constructors that take exactly one parameter; these are the fallback factories
         * when no factory is annotated.
         */
        private val constructor2Finder = ConstructorFinder().whereParameterCount(1)
        private val staticMethodFinder = MethodFinder().whereAnnotated(Value::class.java).whereStatic()
        private val fromSourceFinder = MethodFinder().whereParameterCount(0).not().whereReturnVoid()
            .whereAnnotated(Value::class.java).whereNotStatic()
        private val fromSourceFieldFinder = FieldFinder().whereAnnotated(Value::class.java).whereNotStatic()
    }
}
