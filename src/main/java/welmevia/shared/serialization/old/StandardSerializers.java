/*
 * Registers the standard string serializers on a SerializationManager and implements them as
 * nested classes. Scalar values become their toString text and are read back through the matching
 * parse method. Set, List/Collection and Map values become XML documents. In those documents each
 * element records its runtime class name in an attribute and holds its own serialization, produced
 * recursively by the same manager. Reading parses the document, checks the root name, and asks the
 * manager to decode each element by its recorded class. The collection factories give each
 * requested type its own serializer, so deserialization can build that concrete class.
 */
package welmevia.shared.serialization.old;

import welmevia.shared.io.MimeType;
import welmevia.shared.reflect.ConstructorFinder;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.serialization.TypeSerializer;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.FatalException;
import welmevia.shared.xml.XmlNode;
import welmevia.shared.xml.XmlNodeFactory;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class StandardSerializers {
    
    protected static final Logger log = Logger.getLogger(StandardSerializers.class);
    
    /**
     * Boxed and primitive types each get their own entry, so both Integer and int resolve to a
     * serializer. Single types are registered through defineSerializer. Families keyed by an
     * interface or base class (Throwable, Set, Collection, List and the maps) are registered
     * through defineFactory.
     */
    public static void addStandardSerializer(SerializationManager manager) {
        manager.defineSerializer(String.class, new StringSerializer());
        manager.defineSerializer(SerializedString.class, new SerializedStringSerializer());
        manager.defineSerializer(Boolean.class, new BooleanSerializer());
        manager.defineSerializer(boolean.class, new BooleanSerializer());
        manager.defineSerializer(Integer.class, new IntegerSerializer());
        manager.defineSerializer(int.class, new IntegerSerializer());
        manager.defineSerializer(Long.class, new LongSerializer());
        manager.defineSerializer(long.class, new LongSerializer());
        manager.defineSerializer(Float.class, new FloatSerializer());
        manager.defineSerializer(float.class, new FloatSerializer());
        manager.defineSerializer(Double.class, new DoubleSerializer());
        manager.defineSerializer(double.class, new DoubleSerializer());
        manager.defineSerializer(Short.class, new ShortSerializer());
        manager.defineSerializer(short.class, new ShortSerializer());
        manager.defineSerializer(Byte.class, new ByteSerializer());
        manager.defineSerializer(byte.class, new ByteSerializer());
        manager.defineSerializer(Character.class, new CharacterSerializer());
        manager.defineSerializer(char.class, new CharacterSerializer());
        // Both Void and void map to a serializer that writes null text and reads any input back as
        // null.
        manager.defineSerializer(Void.class, new NullSerializer<Void>());
        manager.defineSerializer(void.class, new NullSerializer<Void>());
        manager.defineSerializer(Date.class, new DateSerializer());

        // The collection and map factories capture this manager, which they use to serialize and
        // deserialize each element.
        manager.defineFactory(Throwable.class, new ThrowableSerializer());
        manager.defineFactory(Set.class, new SetSerializer(manager));
        manager.defineFactory(Collection.class, new ListSerializer<Collection>(manager, Collection.class));
        manager.defineFactory(List.class, new ListSerializer<List>(manager, List.class));
        // The four map factories differ only in the empty map that deserialization fills. TreeMap
        // and SortedMap get a TreeMap, which orders keys by their natural ordering, so the keys
        // read back must be mutually Comparable. Map and HashMap get a HashMap.
        manager.defineFactory(TreeMap.class, new MapSerializer(manager) {
            @Override
            public Map createNewMap() {
                return new TreeMap();
            }
        });
        manager.defineFactory(SortedMap.class, new MapSerializer(manager) {
            @Override
            public Map createNewMap() {
                return new TreeMap();
            }
        });
        manager.defineFactory(Map.class, new MapSerializer(manager) {
            @Override
            public Map createNewMap() {
                return new HashMap();
            }
        });
        manager.defineFactory(HashMap.class, new MapSerializer(manager) {
            @Override
            public Map createNewMap() {
                return new HashMap();
            }
        });
    }
    
    /**
     * A null value becomes an empty element without a class attribute, which deserializeFromXml
     * turns back into null. Any other value records its runtime class and is serialized through
     * the manager. XML results are inserted with setBodyNoEncoding, so nested sets, lists and maps
     * become child markup. Results of any other content type go through setBody.
     */
    private static XmlNode serializeToXml(SerializationManager manager, Object instance, String nodeName) {
        XmlNode node = new XmlNode(nodeName);
        if (instance == null) {
            return node;
        }
        node.addAttribute("class", instance.getClass().getName());
        SerializedString instanceSer = manager.serialize(instance);
        if (MimeType.TEXT_XML.isEqual(instanceSer.getContentType()))
            node.setBodyNoEncoding(instanceSer.getString());
        else
            node.setBody(instanceSer.getString());
        return node;
    }
    
    /**
     * The class attribute, not the type argument, chooses how the text is decoded. The type
     * argument only casts the result, so Object.class accepts any element. A missing attribute
     * means the element held null. An unknown class name is wrapped in DeserializeException, while
     * a failed cast throws ClassCastException from Class.cast.
     */
    private static <T> T deserializeFromXml(SerializationManager manager, XmlNode node, Class<T> type) throws DeserializeException {
        String className = node.getAttribute("class");
        if (className == null)
            return null;
        try {
            Class itemClass = Class.forName(className);
            // The enclosed content is what serializeToXml placed in the body, and it is handed
            // back to the manager for the recorded class.
            String enclosed = node.getEnclosedAsString();
            T item = type.cast(manager.deserialize(enclosed, itemClass));
            return item;
        } catch (ClassNotFoundException ex) {
            throw new DeserializeException(ex);
        }
    }
    
    /**
     * The input must parse as XML with a root element named expectRootNode. For example, a map
     * document given to the list serializer fails with "Not a list". Parser configuration and SAX
     * errors are wrapped in DeserializeException.
     */
    private static XmlNode parseXml(String input, String expectRootNode) throws DeserializeException {
        try {
            XmlNode node = new XmlNodeFactory().parse(input);
            if (!node.getName().equals(expectRootNode))
                throw new DeserializeException("Not a " + expectRootNode);
            return node;
        } catch (ParserConfigurationException ex) {
            throw new DeserializeException(ex);
        } catch (SAXException ex) {
            throw new DeserializeException(ex);
        }
    }
    
    /**
     * Tagging the result as text/xml is what lets an enclosing serializeToXml embed it as markup
     * instead of text.
     */
    private static SerializedString serializeXmlNode(XmlNode node) {
        return new SerializedString(node.toString(), MimeType.TEXT_XML.toString());
    }
    
    /**
     * Identity mapping, with no content type given to the SerializedString.
     */
    protected static class StringSerializer implements welmevia.shared.serialization.old.StringSerializer<String> {

        @Override
        public SerializedString serialize(String instance) {
            return new SerializedString(instance);
        }

        @Override
        public String deserialize(String input) {
            return input;
        }
    }

    /**
     * An existing SerializedString is passed through unchanged, content type included. Reading
     * only wraps the raw text, so a content type set when writing is not restored.
     */
    protected static class SerializedStringSerializer
            implements welmevia.shared.serialization.old.StringSerializer<SerializedString> {

        @Override
        public SerializedString serialize(SerializedString instance) {
            return instance;
        }

        @Override
        public SerializedString deserialize(String input) {
            return new SerializedString(input);
        }
    }

    protected static class BooleanSerializer implements welmevia.shared.serialization.old.StringSerializer<Boolean> {

        @Override
        public SerializedString serialize(Boolean instance) {
            // Writes "true" or "false", which deserialize reads back by their first letter.
            return new SerializedString(instance.toString());
        }

        @Override
        public Boolean deserialize(String input) throws DeserializeException {
            // Only the first character after trimming counts, so "yes", "Y", "true" and "1" give
            // true, while "no", "false" and "0" give false. Input starting with another character,
            // such as "2", raises DeserializeException. Blank input makes charAt throw
            // StringIndexOutOfBoundsException instead.
            switch (input.trim().charAt(0)) {
                case '0':
                case 'F':
                case 'N':
                case 'f':
                case 'n':
                    return false;
                case '1':
                case 'T':
                case 'Y':
                case 't':
                case 'y':
                    return true;
                default:
                    throw new DeserializeException(String.format("Unable to deserialize \"%s\" into Boolean", input));
            }
        }
    }

    protected static class IntegerSerializer implements welmevia.shared.serialization.old.StringSerializer<Integer> {

        @Override
        public SerializedString serialize(Integer instance) {
            return new SerializedString(instance.toString());
        }

        @Override
        public Integer deserialize(String input) throws DeserializeException {
            try {
                // parseInt does not trim, so " 12" is rejected. A value outside the int range,
                // such as "2147483648", also raises NumberFormatException, which is reported as
                // DeserializeException, as is null input.
                return Integer.parseInt(input);
            } catch (NumberFormatException ex) {
                throw new DeserializeException(String.format("Unable to deserialize \"%s\" into Integer", input));
            }
        }
    }

    protected static class LongSerializer implements welmevia.shared.serialization.old.StringSerializer<Long> {

        @Override
        public SerializedString serialize(Long instance) {
            return new SerializedString(instance.toString());
        }

        @Override
        public Long deserialize(String input) throws DeserializeException {
            try {
                // Same rules as Integer, with the long range -9223372036854775808 to
                // 9223372036854775807.
                return Long.parseLong(input);
            } catch (NumberFormatException ex) {
                throw new DeserializeException(String.format("Unable to deserialize \"%s\" into Long", input));
            }
        }
    }

    protected static class FloatSerializer implements welmevia.shared.serialization.old.StringSerializer<Float> {

        @Override
        public SerializedString serialize(Float instance) {
            return new SerializedString(instance.toString());
        }

        @Override
        public Float deserialize(String input) throws DeserializeException {
            try {
                // parseFloat trims surrounding whitespace and accepts "NaN" and "Infinity". An
                // overflowing value such as "1e40" gives Infinity instead of an error. Null input
                // throws NullPointerException, which is not caught here.
                return Float.parseFloat(input);
            } catch (NumberFormatException ex) {
                throw new DeserializeException(String.format("Unable to deserialize \"%s\" into Float", input));
            }
        }
    }

    protected static class DoubleSerializer implements welmevia.shared.serialization.old.StringSerializer<Double> {

        @Override
        public SerializedString serialize(Double instance) {
            return new SerializedString(instance.toString());
        }

        @Override
        public Double deserialize(String input) throws DeserializeException {
            try {
                // Same parsing rules as Float, but with double range, so "1e40" stays finite while
                // "1e400" becomes Infinity.
                return Double.parseDouble(input);
            } catch (NumberFormatException ex) {
                throw new DeserializeException(String.format("Unable to deserialize \"%s\" into Double", input));
            }
        }
    }

    protected static class ShortSerializer implements welmevia.shared.serialization.old.StringSerializer<Short> {

        @Override
        public SerializedString serialize(Short instance) {
            return new SerializedString(instance.toString());
        }

        @Override
        public Short deserialize(String input) throws DeserializeException {
            try {
                // Only -32768 to 32767 is accepted, so "40000" raises DeserializeException.
                return Short.parseShort(input);
            } catch (NumberFormatException ex) {
                throw new DeserializeException(String.format("Unable to deserialize \"%s\" into Short", input));
            }
        }
    }

    protected static class ByteSerializer implements welmevia.shared.serialization.old.StringSerializer<Byte> {

        @Override
        public SerializedString serialize(Byte instance) {
            return new SerializedString(instance.toString());
        }

        @Override
        public Byte deserialize(String input) throws DeserializeException {
            try {
                // Only -128 to 127 is accepted, so "200" raises DeserializeException.
                return Byte.parseByte(input);
            } catch (NumberFormatException ex) {
                throw new DeserializeException(String.format("Unable to deserialize \"%s\" into Byte", input));
            }
        }
    }

    protected static class CharacterSerializer
            implements welmevia.shared.serialization.old.StringSerializer<Character> {

        @Override
        public SerializedString serialize(Character instance) {
            return new SerializedString(instance.toString());
        }

        @Override
        public Character deserialize(String input) throws DeserializeException {
            try {
                // Only the first character is kept, so "abc" reads back as 'a'. Empty input throws
                // StringIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException, which
                // is reported as DeserializeException.
                return input.charAt(0);
            } catch (IndexOutOfBoundsException ex) {
                throw new DeserializeException(String.format("Unable to deserialize \"%s\" into Character", input));
            }
        }
    }

    /**
     * Discards values in both directions: serialize always yields null text and deserialize always
     * returns null, whatever the input.
     */
    public static class NullSerializer<T> implements welmevia.shared.serialization.old.StringSerializer<T> {

        public NullSerializer() {
        }
        
        @Override
        public SerializedString serialize(T instance) {
            return new SerializedString(null);
        }

        @Override
        public T deserialize(String input) throws DeserializeException {
            return null;
        }
    }

    public static class DateSerializer implements welmevia.shared.serialization.old.StringSerializer<Date> {

        /**
         * The day field "d" is unpadded while the month "MM" is padded, so day 5 of month 3 prints
         * as "-03-5". The single "S" prints milliseconds with as few digits as needed, for example
         * 250 or 5. No time zone is set, so the JVM default zone applies in both directions.
         */
        private static final String FORMAT = "yyyy-MM-d'T'HH:mm:ss.S";
        
        @Override
        public SerializedString serialize(Date instance) {
            // A new SimpleDateFormat is built on every call because SimpleDateFormat instances are
            // not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(FORMAT);
            format.setLenient(false);
            String text = format.format(instance);
            return new SerializedString(text);
        }

        @Override
        public Date deserialize(String input) throws DeserializeException {
            try {
                SimpleDateFormat format = new SimpleDateFormat(FORMAT);
                format.setLenient(false);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over. DateFormat.parse may stop before the end of the input, so trailing
                // text after a valid date is ignored.
                Date date = format.parse(input);
                return date;
            } catch (ParseException ex) {
                throw new DeserializeException(ex);
            }
        }
    }
    
    /**
     * One instance acts as both the factory and the serializer for every Throwable subtype it
     * accepts.
     */
    protected static class ThrowableSerializer
            implements welmevia.shared.serialization.old.StringSerializer<Throwable>, UniversalSerializerFactory {

        private static final ConstructorFinder CONSTRUCTOR_PATTERN = new ConstructorFinder()
                .whereParameters(String.class);
        
        /**
         * Accepts only Throwable subtypes for which the finder locates a constructor taking a
         * single String.
         */
        @Override
        public boolean isApplicableTo(Class type) {
            if (!Throwable.class.isAssignableFrom(type))
                return false;
            Constructor constructor = CONSTRUCTOR_PATTERN.findFirst(type);
            if (constructor == null)
                return false;
            return true;
        }

        @Override
        public <T> welmevia.shared.serialization.old.StringSerializer<T> getSerializer(SerializationManager manager,
                Class<T> type) {
            // The same instance is returned for every accepted type and the requested class is not
            // kept, so deserialize depends entirely on the text produced by ReflectUtil.
            return (welmevia.shared.serialization.old.StringSerializer<T>) this;
        }
        
        @Override
        public SerializedString serialize(Throwable instance) {
            String text = ReflectUtil.serializeThrowableToString(instance);
            return new SerializedString(text);
        }

        @Override
        public Throwable deserialize(String input) throws DeserializeException {
            try {
                return ReflectUtil.deserializeThrowableFromString(input);
            } catch (TransformException ex) {
                throw new DeserializeException(ex);
            }            
        }
    }
    
    /**
     * An empty collection of the requested type, or defaultValue when that is of the type or the
     * type has no public no-argument constructor.
     */
    private static Collection newCollection(Class type, Collection defaultValue) {
        // A default that already fits the type is returned directly. For example, requesting Set
        // or HashSet with a HashSet default returns that HashSet, so interfaces never reach the
        // reflective constructor call.
        if (type.isInstance(defaultValue)) {
            return defaultValue;
        }
        try {
            // A concrete type such as TreeSet is instantiated fresh. An interface, an abstract
            // class, or a type without a public no-argument constructor throws a
            // ReflectiveOperationException, which falls back to the default.
            return (Collection) type.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            return defaultValue;
        }
    }

    /**
     * The instance registered in addStandardSerializer is bound to Set.class. getSerializer
     * creates copies bound to the requested class, so deserialize can build that concrete set.
     */
    protected static class SetSerializer implements welmevia.shared.serialization.old.StringSerializer<Set>,
            UniversalSerializerFactory {

        private final SerializationManager manager;
        private final Class type;

        public SetSerializer(SerializationManager manager) {
            this(manager, Set.class);
        }

        private SetSerializer(SerializationManager manager, Class type) {
            this.manager = manager;
            this.type = type;
        }

        @Override
        public boolean isApplicableTo(Class type) {
            // Always tests against Set, whatever type this instance was bound to.
            return Set.class.isAssignableFrom(type);
        }

        @Override
        public <T> welmevia.shared.serialization.old.StringSerializer<T> getSerializer(SerializationManager manager,
                Class<T> type) {
            // The manager given at construction is kept instead of the one passed in, and only the
            // target class changes.
            return (welmevia.shared.serialization.old.StringSerializer<T>) new SetSerializer(this.manager, type);
        }

        @Override
        public SerializedString serialize(Set set) {
            // Produces a set element holding one item child per element, in the set's iteration
            // order. A null element becomes an item with no class attribute.
            XmlNode node = new XmlNode("set");
            for (Object item : set) {
                XmlNode itemNode = serializeToXml(manager, item, "item");
                node.addChild(itemNode);
            }
            return serializeXmlNode(node);
        }

        @Override
        public Set deserialize(String input) throws DeserializeException {
            XmlNode root = parseXml(input, "set");
            // A TreeSet request yields a new TreeSet, while a Set request yields the HashSet
            // default. Items are added in document order, so decoded duplicates collapse into one.
            Set set = (Set) newCollection(type, new HashSet());
            for (XmlNode itemNode : root.findChildrenByName("item")) {
                Object item = deserializeFromXml(manager, itemNode, Object.class);
                set.add(item);
            }
            return set;
        }
    }

    /**
     * forType is the registered family (Collection or List) that isApplicableTo checks, while type
     * is the concrete class to instantiate. The public constructor sets both to the family.
     */
    protected static class ListSerializer<T extends Collection>
            implements welmevia.shared.serialization.old.StringSerializer<T>, UniversalSerializerFactory {
        private final SerializationManager manager;
        private final Class<T> forType;
        private final Class type;

        public ListSerializer(SerializationManager manager, Class<T> forType) {
            this(manager, forType, forType);
        }

        private ListSerializer(SerializationManager manager, Class<T> forType, Class type) {
            this.manager = manager;
            this.forType = forType;
            this.type = type;
        }

        @Override
        public boolean isApplicableTo(Class type) {
            return forType.isAssignableFrom(type);
        }

        @Override
        public <T> welmevia.shared.serialization.old.StringSerializer<T> getSerializer(SerializationManager manager,
                Class<T> type) {
            // Keeps this.manager and forType and binds only the requested class. For example,
            // asking the List factory for ArrayList gives a serializer that builds an ArrayList.
            return (welmevia.shared.serialization.old.StringSerializer<T>) new ListSerializer(this.manager, forType, type);
        }

        @Override
        public SerializedString serialize(T list) {
            // The root is named "list" for both the Collection and the List family, so documents
            // from either one are readable by the other.
            XmlNode node = new XmlNode("list");
            for (Object item : list) {
                XmlNode itemNode = serializeToXml(manager, item, "item");
                node.addChild(itemNode);
            }
            return serializeXmlNode(node);
        }

        @Override
        public T deserialize(String input) throws DeserializeException {
            XmlNode rootNode = parseXml(input, "list");
            // Interfaces such as List or Collection get the LinkedList default. Items keep their
            // document order.
            Collection list = newCollection(type, new LinkedList());
            for (XmlNode itemNode : rootNode.findChildrenByName("item")) {
                Object item = deserializeFromXml(manager, itemNode, Object.class);
                list.add(item);
            }
            return (T) list;
        }
    }

    /**
     * Subclasses only choose the empty map to fill. This class implements SerializerFactory
     * instead of UniversalSerializerFactory, so it has no isApplicableTo, and it returns itself
     * for every requested type.
     */
    protected static abstract class MapSerializer
            implements welmevia.shared.serialization.old.StringSerializer<Map>, SerializerFactory {
        private final SerializationManager manager;

        public MapSerializer(SerializationManager manager) {
            this.manager = manager;
        }

        public abstract Map createNewMap();

        @Override
        public <T> welmevia.shared.serialization.old.StringSerializer<T> getSerializer(SerializationManager manager,
                Class<T> type) {
            // Both arguments are ignored, so the map class that is built is fixed by createNewMap,
            // not by the requested type.
            return (welmevia.shared.serialization.old.StringSerializer<T>) this;
        }

        
        @Override
        public SerializedString serialize(Map map) {
            XmlNode node = new XmlNode("map");
            Set<Map.Entry> entrySet = map.entrySet();
            for (Map.Entry entry : entrySet) {
                // Each entry becomes an item holding a key element and a value element. A null key
                // or value leaves that element empty and without a class attribute.
                XmlNode itemNode = new XmlNode("item");
                XmlNode keyNode = serializeToXml(manager, entry.getKey(), "key");
                itemNode.addChild(keyNode);
                XmlNode valueNode = serializeToXml(manager, entry.getValue(), "value");
                itemNode.addChild(valueNode);
                node.addChild(itemNode);
            }
            return serializeXmlNode(node);
        }

        @Override
        public Map deserialize(String input) throws DeserializeException {
            XmlNode rootNode = parseXml(input, "map");
            Map map = createNewMap();
            for (XmlNode itemNode : rootNode.findChildrenByName("item")) {
                // Each item must contain at least one key child and one value child, and any
                // children after the first are ignored.
                XmlNode keyNode = itemNode.findChildrenByName("key").get(0);
                XmlNode valueNode = itemNode.findChildrenByName("value").get(0);
                Object key = deserializeFromXml(manager, keyNode, Object.class);
                Object value = deserializeFromXml(manager, valueNode, Object.class);
                // If a later item decodes to a key that is already present, put replaces the
                // earlier value.
                map.put(key, value);
            }
            return map;
        }
    }
    
    /**
     * Adapts a Serializer from the shared serialization package. It applies to any class for which
     * that Serializer returns a TypeSerializer and wraps that TypeSerializer with a fixed syntax,
     * JSON unless another syntax is given.
     */
    public static class SNodeSerializerFactory implements UniversalSerializerFactory {

        private final Serializer serializer;
        private final SerializerSyntax syntax;

        public SNodeSerializerFactory(Serializer serializer) {
            this(serializer, Syntax.JSON);
        }

        public SNodeSerializerFactory(Serializer serializer, SerializerSyntax syntax) {
            this.serializer = serializer;
            this.syntax = syntax;
        }

        @Override
        public boolean isApplicableTo(Class type) {
            return serializer.getSerializer(type) != null;
        }

        @Override
        public <T> welmevia.shared.serialization.old.StringSerializer<T> getSerializer(SerializationManager manager,
                Class<T> type) {
            // Relies on isApplicableTo having returned true for the type, because the looked-up
            // TypeSerializer is wrapped without a null check.
            return new SNodeSerializer(serializer.getSerializer(type), syntax);
        }
    }
    
    protected static class SNodeSerializer<T> implements welmevia.shared.serialization.old.StringSerializer<T> {

        private final TypeSerializer<T> serializer;
        private final SerializerSyntax syntax;

        public SNodeSerializer(TypeSerializer<T> serializer, SerializerSyntax syntax) {
            this.serializer = serializer;
            this.syntax = syntax;
        }

        @Override
        public SerializedString serialize(T instance) {
            try {
                String result = serializer.serialize(syntax, instance);
                // The syntax's MIME type becomes the content type. serializeToXml embeds the
                // result as raw markup only when that type equals text/xml and otherwise goes
                // through setBody.
                SerializedString serialized = new SerializedString(result, syntax.getMimeType().getType());
                return serialized;
            } catch (TransformException e) {
                // StringSerializer.serialize declares no checked exception, so a
                // TransformException is rethrown as an unchecked FatalException.
                throw new FatalException(e);
            }
        }

        @Override
        public T deserialize(String input) throws DeserializeException {
            try {
                return serializer.deserialize(syntax, input);
            } catch (TransformException e) {
                throw new DeserializeException(e);
            }
        }
    }
}
