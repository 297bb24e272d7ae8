/*
 * Builds and holds mappings between bean properties and string-keyed map entries, used to copy
 * values between beans, SMap instances and plain Maps. A group collects the property mappings for
 * one bean class in the order they were built. Every bulk operation on a group (serialize,
 * deserialize, beanToMap, mapToBean, copyTo, spec output) walks that list and delegates to each
 * mapping. A property builder records options fluently; on build it resolves the bean property,
 * creates the mapping and appends it to its group. Each mapping converts values through a
 * Transform that is produced from a generator on first use and then cached, so any option that
 * picks the conversion must be set before build.
 */
package welmevia.shared.sstore;

import welmevia.shared.collection.MapSMap;
import welmevia.shared.collection.SMap;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelListDynaTransform;
import welmevia.shared.node.SModelListTransform;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.predicate.Call;
import welmevia.shared.reflect.BeanProperty;
import welmevia.shared.reflect.Getter;
import welmevia.shared.reflect.NullProperty;
import welmevia.shared.reflect.Property;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.Setter;
import welmevia.shared.reflect.SyntheticProperty;
import welmevia.shared.transform.AbstractTransform;
import welmevia.shared.transform.IdentityTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * Static factories for mapping groups and property builders; the group classes are private, so
 * callers reach them only through these methods and the SMappingGroup interface.
 */
public class SMappingBuilder {

    @NotNull
    public static SMappingGroup bean(Class beanType) {
        // Returns an empty group; mappings join it only when a builder obtained from
        // mapping(group, name) calls build.
        return new BeanSMappingGroup(beanType);
    }

    @NotNull
    public static SMappingGroup group(Class beanType) {
        // Same as bean: each call returns a new empty group, so two calls with one class give
        // independent groups.
        return bean(beanType);
    }

    @NotNull
    public static SMappingMutableGroup copy(SMappingGroup mappingGroup) {
        // The copy gets its own list, so mappings built later into either group do not appear in
        // the other.
        BeanSMappingGroup group = ReflectUtil.castSafe(mappingGroup, BeanSMappingGroup.class);
        return new BeanSMappingMutableGroup(group);
    }

    @NotNull
    public static SMappingPropertyBuilder mapping(SMappingGroup mappingGroup,
            String sname) {
        BeanSMappingGroup group = ReflectUtil.castSafe(mappingGroup, 
                BeanSMappingGroup.class);
        // The builder starts with the bean property name equal to sname; nothing joins the group
        // until build is called, and each build call adds one more mapping.
        return new SMappingPropertyBuilder(group, sname);
    }

    @NotNull
    public static SMappingPropertyBuilder mappingTransient(
            SMappingGroup mappingGroup, String name) {
        BeanSMappingGroup group = ReflectUtil.castSafe(mappingGroup,
                BeanSMappingGroup.class);
        // The builder targets a fresh group of the same bean type, so the built mapping resolves
        // its property against that class but is never added to the caller's group and takes no
        // part in its bulk operations or key check.
        BeanSMappingGroup transientGroup = new BeanSMappingGroup(group.getBeanType());
        return new SMappingPropertyBuilder(transientGroup, name);
    }

    /**
     * Append-only collection of mappings for one bean class; all bulk operations loop over the
     * list in insertion order and delegate to each mapping.
     */
    private static class BeanSMappingGroup implements SMappingGroup {

        private final Class beanType;
        /**
         * Insertion order is the order of build calls, and it fixes the order in which values are
         * copied, serialized and written to specs.
         */
        private final List<SMapping> mappingList = new LinkedList<SMapping>();
        /**
         * Holds the first mapping flagged as key; addMapping rejects a second one, so a group has
         * at most one.
         */
        private SMapping keyMapping = null;

        private BeanSMappingGroup(final Class beanType) {
            this.beanType = beanType;
        }

        /** copies the mappings and key mapping of another group; the mappings themselves are shared */
        private BeanSMappingGroup(final BeanSMappingGroup group) {
            this(group.getBeanType());
            mappingList.addAll(group.mappingList);
            keyMapping = group.keyMapping;
        }

        @Override
        public String toString() {
            return String.format("SMappingGroup(%s)", beanType.getSimpleName());
        }

        @Override
        public Iterator<SMapping> iterator() {
            return mappingList.iterator();
        }

        @Override
        public Class getBeanType() {
            return beanType;
        }

        public void addMapping(final SMapping mapping) {
            // The key check runs before the list add, so a rejected second key mapping never
            // reaches the list.
            if (mapping.isKey()) {
                if (keyMapping != null) {
                    throw new IllegalStateException("Key is already defined as " + mapping);
                }
                keyMapping = mapping;
            }
            mappingList.add(mapping);
        }

        @Override
        public SMapping getKeyMapping() {
            return keyMapping;
        }

        

        @Override
        public SMapping requireKeyMapping() {
            // Unlike getKeyMapping, which returns null when no key was built, this fails at once
            // with a NullPointerException naming the bean type.
            if (keyMapping == null) {
                throw new NullPointerException("no Key Mapping defined for " + beanType);
            }
            return keyMapping;
        }

        @Override
        public SMapping requireMapping(String name) {
            // Matches only the primary name, not aliases; the scan is linear, and the first
            // mapping with that name wins if names repeat.
            for (SMapping mapping : mappingList) {
                if (mapping.getName().equals(name)) {
                    return mapping;
                }
            }
            throw new IllegalArgumentException("No Mapping found for name: \"" + name + "\"");
        }

        @Override
        public <T> T deserialize(Transformer transformer, SMap inputMap, Class<T> type) throws TransformException {
            // Creates the instance first, then fills it by copyTo with the map as source. Each
            // mapping reads its value from the map and writes it through the bean's setter,
            // skipping read-only mappings. A required mapping whose value is missing aborts the
            // whole call with TransformException.
            T instance = ReflectUtil.newInstance(type);
            copyTo(transformer, inputMap, instance);
            return instance;
        }

        @Override
        public SNodeMap serialize(SNodeBuilder builder, Object instance) throws TransformException {
            // Reverse of deserialize: the bean is the source and the new map the destination, so
            // each mapping reads the getter and stores the transformed value under its name, with
            // the builder's transformer driving all conversions.
            SNodeMap map = builder.newMap();
            copyTo(builder.getTransformer(), instance, map);
            return map;
        }

        @Override
        public SNodeMap beanToMap(Object bean, SNodeMap map) throws TransformException {
            // Delegates using the map's own transformer.
            return beanToMap(map.getTransformer(), bean, map);
        }

        @Override
        public <M extends SMap> M beanToMap(Transformer transformer, Object bean, M map) throws TransformException {
            // Each failure is rethrown with the mapping name prefixed and the original kept as
            // cause. For example, a TransformException "bad date" from mapping "born" becomes
            // "Mapping(born): bad date". The first failing mapping stops the loop, and entries
            // already written stay in the map.
            for (SMapping mapping : mappingList) {
                try {
                    mapping.beanToMap(transformer, bean, map);
                }
                catch (RuntimeException ex) {
                    throw new RuntimeException(String.format("Mapping(%s): %s", mapping.getName(), ex.getMessage()), ex);
                }
                catch (TransformException ex) {
                    throw new TransformException(String.format("Mapping(%s): %s", mapping.getName(), ex.getMessage()), ex);
                }
            }
            return map;
        }

        @Override
        public <B> B mapToBean(SNodeMap map, B bean)
                throws TransformException {
            // Failures propagate unwrapped here, unlike beanToMap; mappings without a setter leave
            // the bean unchanged.
            for (SMapping mapping : mappingList) {
                mapping.mapToBean(map, bean);
            }
            return bean;
        }

        @Override
        public <B> B mapToBean(Transformer transformer, SMap map, B bean) throws TransformException {
            for (SMapping mapping : mappingList) {
                mapping.mapToBean(transformer, map, bean);
            }
            return bean;
        }

        @Override
        public void copyTo(Transformer transformer, Object source, Object dest) throws TransformException {
            // Source and destination may each be a bean, an SMap or a plain Map; each mapping
            // decides for each side how to read and write.
            for (SMapping mapping : mappingList) {
                mapping.copyTo(transformer, source, dest);
            }
        }

        @Override
        public void copyToSkipNull(Transformer transformer, Object source, Object dest) throws TransformException {
            for (SMapping mapping : mappingList) {
                // Same walk as copyTo, but a mapping whose source value is null leaves the
                // destination untouched instead of overwriting it with null.
                mapping.copyToSkipNull(transformer, source, dest);
            }
        }

        @Override
        public List<SNode> extract(SNodeBuilder builder, List list) throws TransformException {
            // A null input list is treated as empty, so the result is then an empty list rather
            // than null.
            if (list == null) {
                list = Collections.emptyList();
            }
            List<SNode> resultList = new ArrayList<SNode>(list.size());
            // Result order matches input order, one SNode per element.
            for (Object instance : list) {
                SNode node = serialize(builder, instance);
                resultList.add(node);
            }
            return resultList;
        }

        @Override
        public <T extends SMap> T appendSpec(T map) throws TransformException {
            // Each mapping writes a one-line description string under its own name; for example, a
            // required read-only mapping "id" with no annotations yields "Readonly Required ".
            for (SMapping mapping : mappingList) {
                mapping.addSpec(map);
            }
            return map;
        }

        @Override
        public <T extends SMap> T appendSpecSkipReadOnly(T map) throws TransformException {
            for (SMapping mapping : mappingList) {
                // Read-only means built with noSetter; such mappings are left out of this spec.
                if (!mapping.isReadOnly()) {
                    mapping.addSpec(map);
                }
            }
            return map;
        }
    }

    /**
     * Adds no behavior of its own; it only exposes the copied group under the mutable-group
     * interface.
     */
    private static class BeanSMappingMutableGroup extends BeanSMappingGroup implements SMappingMutableGroup {

        private BeanSMappingMutableGroup(BeanSMappingGroup group) {
            super(group);
        }
    }

    /**
     * Collects options for one mapping. The fluent setters only record state; build resolves the
     * property, derives the type and component type, and registers the result in the group.
     */
    public static class SMappingPropertyBuilder {

        private final BeanSMappingGroup group;
        private final String sname;
        private final List<String> aliasList = new LinkedList<String>();
        private String propertyName;
        private Property property;
        /**
         * Narrows the property lookup in build; once a bean property is found, build overwrites it
         * with the property's actual type.
         */
        private Class type;
        /**
         * The default conversion is an identity transform over the property's type. It is a
         * deferred call because property is resolved only in build, and the mapping runs it on
         * first use, after build has set property.
         */
        private Call<Transformer, Transform> transformGenerator
                = new Call<Transformer, Transform>() {
            @Override
            public Transform call(Transformer transformer) throws Exception {
                return new IdentityTransform(property.getType());
            }
        };
        /**
         * Becomes false after unmapped, which makes build create a NullProperty instead of looking
         * up a bean property.
         */
        private boolean mapToProperty = true;
        private Class componentType;
        private boolean isKey = false;
        private boolean isRequired = false;
        private boolean useSetter = true;
        private boolean isExtended = false;
        private boolean isVersion = false;
        private boolean isMultiValued = false;
        private boolean isSerialized = false;
        private String actionResultName = null;
        private String description;
        private final List<Object> annotations = new LinkedList<Object>();

        /**
         * The bean property name defaults to the external name until property() overrides it.
         */
        public SMappingPropertyBuilder(BeanSMappingGroup group, String sname) {
            this.group = group;
            this.sname = sname;
            this.propertyName = sname;
        }

        @NotNull
        public SMappingPropertyBuilder alias(String name) {
            // Aliases are consulted only on reads, in the order added, when the primary name holds
            // no value; writes always use sname.
            aliasList.add(name);
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder property(String name) {
            // Used only by build's bean lookup and by the NullProperty for unmapped; it has no
            // effect once a custom property is set, and the external name stays sname.
            this.propertyName = name;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder type(Class type) {
            this.type = type;
            return this;
        }

        @NotNull
        public <I, T> SMappingPropertyBuilder propertyCustom(Class<T> type,
                Getter<I, T> getter) {
            return propertyCustom(type, getter, null);
        }

        @NotNull
        public <I, T> SMappingPropertyBuilder propertyCustom(Class<T> type,
                Setter<I, T> setter) {
            return propertyCustom(type, null, setter);
        }

        @NotNull
        public <I, T> SMappingPropertyBuilder propertyCustom(
                Class<T> type, Getter<I, T> getter, Setter<I, T> setter) {
            // The synthetic property takes sname as its name and the group's bean type as its
            // declaring class; because property is now non-null, build skips the bean lookup and
            // its setter check.
            this.property = new SyntheticProperty<I, T>(sname, group.getBeanType(),
                    type, setter, getter);
            return this;
        }

        @NotNull
        public <I, T> SMappingPropertyBuilder generatedGetter(Class<T> type,
                final Callable<T> callable) {
            // Getter cannot throw checked exceptions, so any failure of the callable is wrapped in
            // the unchecked FatalException; only a getter is supplied, with a null setter.
            propertyCustom(type, new Getter<I, T>() {
                @Override
                public T getProperty(I instance) {
                    try {
                        return callable.call();
                    }
                    catch (Exception ex) {
                        throw new FatalException(ex);
                    }
                }
            });
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder fixedGetter(final Object value) {
            // The value must be non-null because its runtime class becomes the property type; for
            // example, fixedGetter(5) yields an Integer property that always reads 5.
            return generatedGetter(value.getClass(), new Callable() {
                @Override
                public Object call() throws Exception {
                    return value;
                }
            });
        }

        @NotNull
        public SMappingPropertyBuilder extended() {
            isExtended = true;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder key() {
            this.isKey = true;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder unmapped(Class type) {
            this.type = type;
            this.mapToProperty = false;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder noSetter() {
            // Read-only: build no longer requires a setter, setters are never called, mapToBean
            // and copyTo into a bean of the declaring class skip this mapping, and specs mark it
            // Readonly.
            this.useSetter = false;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder required() {
            // Enforced only in copyTo and copyToSkipNull, which throw TransformException when the
            // source value is null.
            this.isRequired = true;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder version() {
            this.isVersion = true;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder multiValued() {
            this.isMultiValued = true;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder serialized() {
            this.isSerialized = true;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder asString() {
            // The transform is looked up from the transformer passed on first use, converting the
            // property's type to String.
            transformGenerator = new Call<Transformer, Transform>() {
                @Override
                public Transform call(Transformer transformer) throws Exception {
                    return transformer.findTransform(property.getType(), String.class);
                }
            };
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder asStringDateISO8601() {
            transformGenerator = new Call<Transformer, Transform>() {
                @Override
                public Transform call(Transformer input) throws Exception {
                    // Null dates serialize to null; parse failures are rethrown as
                    // TransformException with the ParseException as cause.
                    return new AbstractTransform<Date, String>(Date.class, String.class) {
                        @Override
                        public String fromSource(Date date) throws TransformException {
                            if (date == null) {
                                return null;
                            }
                            return DateUtil.toStringISO8601(date);
                        }

                        @Override
                        public Date toSource(String value) throws TransformException {
                            try {
                                return DateUtil.fromStringISO8601(value);
                            }
                            catch (ParseException e) {
                                throw new TransformException(e);
                            }
                        }
                    };
                }
            };
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder asStringTimeDelta() {
            transformGenerator = new Call<Transformer, Transform>() {
                @Override
                public Transform call(Transformer input) throws Exception {
                    // Nulls pass through in both directions; otherwise the text form is the
                    // delta's toString, and fromString parses it back.
                    return new AbstractTransform<TimeDelta, String>(TimeDelta.class, String.class) {
                        @Override
                        public String fromSource(TimeDelta delta) throws TransformException {
                            if (delta == null) {
                                return null;
                            }
                            return delta.toString();
                        }

                        @Override
                        public TimeDelta toSource(String value) throws TransformException {
                            if (value == null) {
                                return null;
                            }
                            return TimeDelta.fromString(value);
                        }
                    };
                }
            };
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder asStringIntZeroPad(final int padSize) {
            transformGenerator = new Call<Transformer, Transform>() {
                @Override
                public Transform call(Transformer input) throws Exception {
                    return new AbstractTransform<Integer, String>(Integer.class, String.class) {
                        @Override
                        public String fromSource(Integer instance) throws TransformException {
                            // For example, padSize 4 builds the pattern "%04d", so 42 becomes
                            // "0042", and parsing "0042" gives back 42; a non-numeric string
                            // becomes a TransformException.
                            return String.format("%0" + padSize + "d", instance);
                        }

                        @Override
                        public Integer toSource(String value) throws TransformException {
                            try {
                                return Integer.parseInt(value);
                            }
                            catch (NumberFormatException ex) {
                                throw new TransformException(ex);
                            }
                        }
                    };
                }
            };
            return this;
        }


        @NotNull
        public SMappingPropertyBuilder asStringBool01() {
            transformGenerator = new Call<Transformer, Transform>() {
                @Override
                public Transform call(Transformer input) throws Exception {
                    return new AbstractTransform<Boolean, String>(Boolean.class, String.class) {
                        @Override
                        public String fromSource(Boolean instance) throws TransformException {
                            if (instance == null) {
                                return null;
                            }
                            // true maps to "1", false to "0" and null stays null; parsing is
                            // delegated to StringUtil.convert with false as its second argument.
                            return instance ? "1" : "0";
                        }

                        @Override
                        public Boolean toSource(String value) throws TransformException {
                            return StringUtil.convert(value, false);
                        }
                    };
                }
            };
            return this;
        }
        
        @NotNull
        public <T> SMappingPropertyBuilder asList(final Class<T> elementType) {
            // The element type is also recorded as the component type, so build does not derive
            // one from an array type. Each element is converted with the transformer's
            // element-to-SModel transform, inside a list transform over the property's type.
            this.componentType = elementType;
            transformGenerator = new Call<Transformer, Transform>() {
                @Override
                public Transform call(Transformer transformer) throws Exception {
                    Transform etypeToSModel = transformer.findTransform(elementType, SModel.class);
                    return new SModelListTransform(property.getType(), etypeToSModel);
                }
            };
            return this;
        }

        @NotNull
        public <T> SMappingPropertyBuilder asListOut() {
            // Unlike asList, no element transform is looked up first: the list transform receives
            // the transformer itself together with the property's type, and no component type is
            // recorded.
            transformGenerator = new Call<Transformer, Transform>() {
                @Override
                public Transform call(Transformer transformer) throws Exception {
                    return new SModelListDynaTransform(transformer, property.getType());
                }
            };
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder actionResultName(String nameOfResult) {
            this.actionResultName = nameOfResult;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder description(String desc) {
            this.description = desc;
            return this;
        }

        @NotNull
        public SMappingPropertyBuilder annotation(Object annotation) {
            // Annotations are rendered with toString, in order, at the start of the spec string.
            this.annotations.add(annotation);
            return this;
        }

        @NotNull
        public SMapping build() {
            // A property set by propertyCustom, generatedGetter or fixedGetter is used as is;
            // otherwise it is resolved here.
            if (property == null) {
                if (mapToProperty) {
                    property = BeanProperty.getProperty(group.getBeanType(), propertyName, type);
                    if (property == null) {
                        throw new FatalException(String.format("Property not found, %s#%s", group.getBeanType(), propertyName));
                    }
                    else if (useSetter && !property.hasSetter()) {
                        // A setter is required unless noSetter was called, so a read-only bean
                        // property must be declared that way.
                        throw new FatalException(String.format("Property missing setter: %s#%s", group.getBeanType(), propertyName));
                    }
                    else {
                        // From here on, type is the resolved property's type, which the array
                        // check below uses.
                        this.type = property.getType();
                    }
                }
                else {
                    property = new NullProperty(propertyName, group.getBeanType(), type);
                }
            }
            // For example, a String[] property gives component type String; a component type set
            // by asList is kept.
            if (componentType == null && type != null && type.isArray()) {
                this.componentType = type.getComponentType();
            }
            // The generator is passed as is; the transform itself is created on the mapping's
            // first use.
            SMappingProperty mapping = new SMappingProperty(sname, property, transformGenerator, isKey, isRequired,
                    useSetter, isExtended, isVersion, actionResultName);
            mapping.setDescription(description);
            mapping.addAliases(aliasList);
            mapping.addAnnotations(annotations);
            mapping.componentType = componentType;
            mapping.multiValued = isMultiValued;
            mapping.isSerialized = isSerialized;
            // Registration comes last: if the group already has a key, a second key mapping throws
            // IllegalStateException here. Calling build twice adds two mappings.
            group.addMapping(mapping);
            return mapping;
        }
    }

    /**
     * One property mapping: it reads and writes a bean value through its Property and stores it in
     * maps under sname, converting with its cached Transform; fromSource turns bean values into
     * stored form and toSource reverses it.
     */
    public static class SMappingProperty implements SMapping {

        private final String sname;
        private final Property property;
        private final boolean key;
        private final boolean required;
        private final boolean useSetter;
        private final boolean extended;
        private final boolean isversion;
        private final Call<Transformer, Transform> transformGenerator;
        /**
         * Set by build after construction, along with description, multiValued and isSerialized.
         */
        private Class componentType;
        /**
         * Created once from transformGenerator by getTransform; volatile so the double-checked
         * lock there publishes it fully to other threads.
         */
        private volatile Transform transformT;
        private final String actionResultName;
        private String description;
        private final List<String> aliases = new ArrayList<String>(0);
        private final List<Object> annotations = new ArrayList<Object>(0);
        private boolean multiValued;
        private boolean isSerialized;

        public SMappingProperty(String sname, Property property, Call<Transformer, Transform> transformGenerator, boolean key, boolean required, boolean useSetter, boolean extended, boolean isversion, String actionResultName) {
            this.sname = sname;
            this.property = property;
            this.transformGenerator = transformGenerator;
            this.key = key;
            this.required = required;
            this.useSetter = useSetter;
            this.extended = extended;
            this.isversion = isversion;
            this.actionResultName = actionResultName;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void addAliases(List<String> aliases) {
            this.aliases.addAll(aliases);
        }

        public void addAnnotations(List<Object> annotations) {
            this.annotations.addAll(annotations);
        }

        @Override
        public String getName() {
            return sname;
        }

        @Override
        public String getKey() {
            // Returns the same external name as getName.
            return sname;
        }

        @Override
        public boolean isKey() {
            return key;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public boolean isReadOnly() {
            return !useSetter;
        }

        @Override
        public boolean isExtended() {
            return extended;
        }

        @Override
        public boolean isVersion() {
            return isversion;
        }

        @Override
        public List<Object> getAnnotations() {
            // A read-only view; the backing list is still filled by addAnnotations.
            return Collections.unmodifiableList(annotations);
        }

        @Override
        public String getActionResultName() {
            return actionResultName;
        }

        @Override
        public boolean isMultiValued() {
            return multiValued;
        }

        @Override
        public boolean isSerialized() {
            return isSerialized;
        }

        @Override
        public Class getType() {
            return property.getType();
        }

        @Override
        public Class getComponentType() {
            return componentType;
        }

        @Override
        public Object getProperty(Object bean) {
            return property.getProperty(bean);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(Object bean, T defValue) {
            // The cast below is unchecked, so a value of another type surfaces as a
            // ClassCastException only where the caller uses the result.
            Object value = getProperty(bean);
            if (value == null) {
                return defValue;
            }
            else {
                return (T) value;
            }
        }

        @Override
        public SNode getPropertyForMap(Transformer transformer, Object bean) throws TransformException {
            // Getter value, then the mapping's transform from source to stored form, then the
            // transformer's conversion to an SNode.
            Object value = getProperty(bean);
            value = getTransform(transformer).fromSource(value);
            SNode node = transformer.transformTo(value, SNode.class);
            return node;
        }

        @Override
        public void setProperty(Object bean, Object value) {
            // The write is silently ignored for read-only mappings.
            if (useSetter) {
                property.setProperty(bean, value);
            }
        }

        @Override
        public <T> T getElement(SMap map, Class<T> type) throws TransformException {
            // The primary name wins; aliases are tried in order only while the value is null, and
            // null comes back if none match.
            T value = map.get(sname, type);
            if (value == null) {
                for (String alias : aliases) {
                    value = map.get(alias, type);
                    if (value != null) {
                        break;
                    }
                }
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setElement(SNodeMap map, Object value) throws TransformException {
            setElement(map.getTransformer(), map, value);
        }

        @Override
        public void setElement(Transformer transformer, SMap map, Object value) throws TransformException {
            // Only the transform is applied; unlike beanToMap, the value is not converted to an
            // SNode.
            value = getTransform(transformer).fromSource(value);
            map.put(sname, value);
        }

        @Override
        public SNodeMap beanToMap(Object bean, SNodeMap map) throws TransformException {
            return beanToMap(map.getTransformer(), bean, map);
        }

        @Override
        public <M extends SMap> M beanToMap(Transformer transformer, Object bean, M map) throws TransformException {
            // The stored value is the SNode from getPropertyForMap, replacing any entry under
            // sname.
            Object value = getPropertyForMap(transformer, bean);
            map.put(sname, value);
            return map;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <B> B mapToBean(SNodeMap map, B bean) throws TransformException {
            return mapToBean(map.getTransformer(), map, bean);
        }

        @Override
        public <B> B mapToBean(Transformer transformer, SMap map, B bean) throws TransformException {
            // Read-only mappings leave the bean as is.
            if (!useSetter) {
                return bean;
            }
            // The map is read in the transform's result type, such as String for
            // asStringDateISO8601, and toSource then turns it back into the property's type (a
            // Date) before the setter runs.
            Class valueType = getTransform(transformer).getResultType();
            Object value = getElement(map, valueType);
            value = getTransform(transformer).toSource(value);
            property.setProperty(bean, value);
            return bean;
        }

        @Override
        public void copyTo(Transformer transformer, Object source, Object dest) throws TransformException {
            // The read-only skip applies only when the destination is a bean of the declaring
            // class; a map destination still receives the value.
            if (property.getDeclaringClass().isInstance(dest)) {
                if (!useSetter) {
                    return;
                }
            }
            // The source value is converted to the property's type, whichever kind of source it
            // is.
            Object value = get(transformer, source, property.getType());
            if (required && value == null) {
                throw new TransformException("Missing Required Field " + sname);
            }
            set(transformer, dest, value);
        }

        @Override
        public void copyToSkipNull(Transformer transformer, Object source, Object dest) throws TransformException {
            if (property.getDeclaringClass().isInstance(dest)) {
                if (!useSetter) {
                    return;
                }
            }
            Object value = get(transformer, source, property.getType());
            if (required && value == null) {
                throw new TransformException("Missing Required Field " + sname);
            }
            // Unlike copyTo, a null value returns here, leaving the destination's current value in
            // place.
            if (value == null) {
                return;
            }
            set(transformer, dest, value);
        }

        @Override
        public <T> T get(Transformer transformer, Object instanceOrMap, T defValue) throws TransformException {
            // defValue must be non-null because its runtime class selects the target type; a null
            // result falls back to it.
            @SuppressWarnings("unchecked")
            T value = get(transformer, instanceOrMap, (Class<T>) defValue.getClass());
            if (value == null) {
                return defValue;
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T get(Transformer transformer, Object instanceOrMap, Class<T> type) throws TransformException {
            // A null source yields null rather than an error, unlike set.
            if (instanceOrMap == null) {
                return null;
            }
            else if (instanceOrMap instanceof Map) {
                // Plain Maps are wrapped so they follow the SMap path.
                instanceOrMap = new MapSMap((Map) instanceOrMap);
            }
            Object value = null;
            try {
                if (instanceOrMap instanceof SMap) {
                    // Map path: the raw stored value under sname or an alias, then toSource, then
                    // the transformer's conversion to the requested type. Bean path: the getter,
                    // then that same conversion.
                    value = getFromMap(transformer, (SMap) instanceOrMap);
                    return transformer.transformTo(value, type);
                }
                else {
                    value = property.getProperty(instanceOrMap);
                    return transformer.transformTo(value, type);
                }
            }
            catch (ClassCastException ex) {
                // A ClassCastException during conversion is reported as a TransformException
                // naming the mapping, the offending value and the target type.
                throw new TransformException(String.format("%s (%s -> %s): %s", sname, StringUtil.toStringAndType(value), type.getSimpleName(), ex.getMessage()));
            }
        }

        private Object getFromMapRaw(Transformer transformer, SMap map) throws TransformException {
            // Reads in the transform's result type, which is the form that setElement and set
            // store.
            Object dbvalue = map.get(sname, getTransform(transformer).getResultType());
            if (dbvalue == null) {
                for (String alias : aliases) {
                    dbvalue = map.get(alias, getTransform(transformer).getResultType());
                    if (dbvalue != null) {
                        break;
                    }
                }
            }
            return dbvalue;
        }

        private Object getFromMap(Transformer transformer, SMap map) throws TransformException {
            Object dbvalue = getFromMapRaw(transformer, map);
            return getTransform(transformer).toSource(dbvalue);
        }

        private Transform getTransform(Transformer transformer) {
            // Double-checked locking: the unsynchronized read keeps the common path lock-free, and
            // the second check inside the lock lets the generator run once. The transformer given
            // on that first call decides the transform for all later calls, whatever transformer
            // they pass. A generator failure becomes FatalException and leaves the field null, so
            // the next call tries again.
            if (transformT == null) {
                synchronized (this) {
                    if (transformT == null) {
                        try {
                            transformT = transformGenerator.call(transformer);
                        }
                        catch (Exception ex) {
                            throw new FatalException("Unabled to generate Transform", ex);
                        }
                    }
                }
            }
            return transformT;
        }

        @Override
        public void set(Transformer transformer, Object instanceOrMap, Object value) throws TransformException {
            // Unlike get, a null target is an error.
            if (instanceOrMap == null) {
                throw new NullPointerException("InstanceOrMap is null");
            }
            else if (instanceOrMap instanceof Map) {
                instanceOrMap = new MapSMap((Map) instanceOrMap);
            }
            if (instanceOrMap instanceof SMap) {
                SMap map = (SMap) instanceOrMap;
                // Map targets store the transformed form under sname; bean targets take the raw
                // value through the setter, and read-only mappings ignore the write.
                Object dbValue = getTransform(transformer).fromSource(value);
                map.put(sname, dbValue);
            }
            else if (useSetter) {
                property.setProperty(instanceOrMap, value);
            }
        }

        @Override
        public void addSpec(SMap map) throws TransformException {
            // Parts are appended in a fixed order: annotations, flags, action result, then the
            // description after a colon. For example, annotation "@Id", required and description
            // "primary key" give "@Id Required : primary key".
            StringBuilder spec = new StringBuilder();
            for (Object ann : annotations) {
                spec.append(ann).append(" ");
            }
            if (!useSetter) {
                spec.append("Readonly ");
            }
            if (required) {
                spec.append("Required ");
            }
            if (extended) {
                spec.append("Extended ");
            }
            if (actionResultName != null) {
                spec.append(String.format("action result(%s) ", actionResultName));
            }
            if (StringUtil.ne(description)) {
                spec.append(": ").append(description);
            }
            map.put(sname, spec.toString());
        }

        @Override
        public String toString() {
            return getName();
        }

        @Override
        public Transform toTransform(Transformer transformer) {
            // Exposes the cached transform, creating it with this transformer if no earlier call
            // has.
            return getTransform(transformer);
        }
    }
}
