/*
 * Builds table and column metadata for a JDBC object mapping through a fluent API. Static
 * factories create tables, and column(...) creates a column builder and appends it to its table
 * right away. The builder itself serves as the column definition, so flags chained on after
 * creation change the definition in place. For mapped tables, build() resolves and checks the bean
 * property, and getAdaptor picks the value adaptor lazily from a JdbcContext on its first call.
 * After a save, the table runs each column's onAfterSave hook, which keeps SnapshotRef fields in
 * step with what was stored.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.collection.Ref;
import welmevia.shared.collection.SnapshotRef;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.adaptor.LazySNodeMapAdaptor;
import welmevia.shared.jdbc.adaptor.SNodeAdaptor;
import welmevia.shared.jdbc.adaptor.SNodeListAdaptor;
import welmevia.shared.jdbc.adaptor.SNodeListDynaAdaptor;
import welmevia.shared.jdbc.adaptor.SNodeMapAdaptor;
import welmevia.shared.jdbc.adaptor.TransformJdbcValueAdaptor;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.node.SModel;
import welmevia.shared.predicate.Call;
import welmevia.shared.predicate.Closure;
import welmevia.shared.reflect.BeanProperty;
import welmevia.shared.reflect.FieldBasedProperty;
import welmevia.shared.reflect.KotlinProperty;
import welmevia.shared.reflect.MethodProperty;
import welmevia.shared.reflect.NullProperty;
import welmevia.shared.reflect.Property;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.serialization.SerializerDynaTransform;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.serialization.TypeSerializer;
import welmevia.shared.transform.SimpleArrayTransform;
import welmevia.shared.transform.SimpleListTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.FatalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.reflect.KProperty;
import kotlin.reflect.KProperty1;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public abstract class DbBuilder {
    static protected final Logger log = Logger.getLogger(DbBuilder.class);

    /**
     * Creates an empty table definition with no bean type; columns are attached later through
     * column(DbTableDef, String).
     */
    static public DbTableDef table(String name) {
        return new MutableDbTableDef(name);
    }

    /**
     * Creates a table whose rows map to instances of beanType; columns added through
     * column(DbTableMapping, String) look up their properties on this type.
     */
    static public DbTableMapping table(String name, Class beanType) {
        return new MutableDbTableMapping(name, beanType);
    }

    /**
     * Only tables from table(String) are accepted, because the builder appends itself to that
     * class's own list. The column is listed at once, so it belongs to the table even if build()
     * is never called.
     */
    static public DbColumnDefBuilder column(DbTableDef table, String name) {
        if (!(table instanceof MutableDbTableDef)) {
            throw new IllegalArgumentException(String.format("Table %s must implement %s",
                                                             table, MutableDbTableDef.class.getSimpleName()));
        }
        MutableDbTableDef mutableDbTableDef = (MutableDbTableDef) table;
        DbColumnDefBuilder columnDefBuilder = new DbColumnDefBuilder(mutableDbTableDef, name);
        mutableDbTableDef.addColumn(columnDefBuilder);
        return columnDefBuilder;
    }

    /**
     * Same as the definition overload but for mapped tables. The argument is a DbColumnMapping, so
     * overload resolution picks the private addColumn(DbColumnMapping) and not the throwing
     * DbColumnDef variant.
     */
    static public DbColumnMappingBuilder column(DbTableMapping table, String name) {
        if (!(table instanceof MutableDbTableMapping)) {
            throw new IllegalArgumentException(String.format("Table %s must implement %s",
                                                             table, MutableDbTableMapping.class.getSimpleName()));
        }
        MutableDbTableMapping mutableDbTableMapping = (MutableDbTableMapping) table;
        DbColumnMappingBuilder builder = new DbColumnMappingBuilder(mutableDbTableMapping, name);
        mutableDbTableMapping.addColumn(builder);
        return builder;
    }

    /**
     * Makes a fresh one-column table on every call. Tables compare by name, so two columns made
     * this way for table "t" report equal tables, even though each table lists only its own
     * column.
     */
    static public DbColumnDef column(String tableName, String columnName) {
        MutableDbTableDef table = new MutableDbTableDef(tableName);
        DbColumnDef column = new DbColumnDefBuilder(table, columnName);
        table.addColumn(column);
        return column;
    }

    /**
     * Shorthand for a "row_version" column bound to the bean property "version" and flagged
     * version and generated. build() throws IllegalArgumentException when the bean type lacks that
     * property or its getter or setter.
     */
    public static DbColumnMapping version(DbTableMapping table) {
        DbColumnMappingBuilder builder = DbBuilder.column(table, "row_version");
        return builder
                .property("version")
                .version()
                .build();
    }

    /**
     * Table whose identity is its name alone; columns are added only through addColumn, and
     * outside code sees them only through a read-only view.
     */
    static private class MutableDbTableDef implements DbTableDef {
        /**
         * Raw list shared with the subclass and read directly by DbColumnDefBuilder.build() for
         * its membership check; insertion order is column order.
         */
        protected final List columns = new LinkedList();

        // externals
        protected final String name;

        public MutableDbTableDef(String name) {
            this.name = name;
        }

        @Override
        public String getTableName() {
            return name;
        }

        @Override
        public List<? extends DbColumnDef> getColumns() {
            // Read-only view over the live list, so columns added later also appear in views
            // handed out earlier.
            return Collections.unmodifiableList(columns);
        }

        private void addColumn(DbColumnDef column) {
            columns.add(column);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Any DbTableDef with the same name counts as equal, not just this class. A null name
            // makes equals and hashCode throw NullPointerException.
            if (!(o instanceof DbTableDef)) return false;

            DbTableDef that = (DbTableDef) o;

            if (!getTableName().equals(that.getTableName())) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return getTableName().hashCode();
        }


        @Override
        public String toString() {
            return getTableName();
        }
    }
    
    /**
     * Table definition tied to a bean class, used to resolve column properties and to run each
     * column's after-save hook.
     */
    static private class MutableDbTableMapping extends MutableDbTableDef
            implements DbTableMapping
    {
        private final Class type;

        private MutableDbTableMapping(String name,Class mappedBean) {
            super(name);
            this.type=mappedBean;
        }

        @Override
        public Class getType() {
            return type;
        }

        /**
         * Same underlying list as the parent, typed as mappings.
         */
        @Override
        public List<DbColumnMapping> getColumns() {
            return Collections.unmodifiableList(columns);
        }
        /**
         * A call whose argument has static type DbColumnDef resolves here and throws.
         * column(DbTableMapping, String) passes a DbColumnMappingBuilder, which resolves to the
         * private overload below.
         */
        void addColumn(DbColumnDef columnDef) {
            throw new UnsupportedOperationException("Only Accepts DbColumnMapping");
        }


        private void addColumn(DbColumnMapping column) {
            columns.add(column);
        }

        /**
         * Runs each column's hook in list order. The first DaoValueException ends the loop, so
         * hooks of later columns do not run. The context is not used.
         */
        @Override
        public void onAfterSave(JdbcContext context, Object instance) throws DaoValueException {
            for (DbColumnMapping column:getColumns()) {
                column.onAfterSave(instance);
            }
        }
    }

    /**
     * Mutable builder that is also the column definition. Flag methods only ever set flags to true
     * and never clear them, so the order of chained calls does not matter.
     */
    static public class DbColumnDefBuilder
            implements DbColumnDef
    {
        // externals
        final protected MutableDbTableDef table;
        final protected String columnName;

        // state
        protected boolean key;
        protected boolean alternateKey;
        protected boolean sequenced;
        protected boolean generated;
        protected boolean version;
        protected boolean immutable;
        protected String prefix = null;
 
        protected DbColumnDefBuilder(MutableDbTableDef table, String columnName) {
            this.table = table;
            this.columnName = columnName;
        }

        @Override
        public String toString() {
            return table.getTableName() + "." + columnName;
        }
            @Override
            public String getFullName() {
                return table.getTableName() + "." + columnName;
            }

        /**
         * A key is also made immutable.
         */
        public DbColumnDefBuilder key() {
            this.key = true;
            this.immutable = true;
            return this;
        }

        /**
         * Like key(), an alternate key is also made immutable.
         */
        public DbColumnDefBuilder alternateKey() {
            this.alternateKey = true;
            this.immutable = true;
            return this;
        }

        /**
         * Sequenced implies generated.
         */
        public DbColumnDefBuilder sequenced() {
            this.sequenced = true;
            this.generated = true;
            return this;
        }
        public DbColumnDefBuilder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public DbColumnDefBuilder generated() {
            this.generated = true;
            return this;
        }

        /**
         * Version implies generated, but not immutable.
         */
        public DbColumnDefBuilder version() {
            this.version = true;
            this.generated = true;
            return this;
        }
        public DbColumnDefBuilder immutable() {
            this.immutable = true;
            return this;
        }

        /**
         * Sets four flags: key, immutable, sequenced and generated.
         */
        public DbColumnDefBuilder id() {
            return key().sequenced();
        }


        /**
         * Appends this builder to its table's column list, unless it is already there, and
         * returns it as the definition.
         */
        public DbColumnDef build() {
            // contains uses equals, which this class does not override. The check is therefore by
            // identity, and a builder already listed by column(...) is not added a second time.
            if (!table.columns.contains(this)) {
                table.addColumn(this);
            }
            return this;
        }

        @Override
        public DbTableDef getTable() {
            return table;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }


        @Override
        public boolean isGenerated() {
            return generated;
        }

        @Override
        public boolean isImmutable() {
            return immutable;
        }

        @Override
        public boolean isSequenced() {
            return sequenced;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public boolean isKey() {
            return key;
        }

        @Override
        public boolean isAlternateKey() {
            return alternateKey;
        }
        @Override
        public boolean isVersion() {
            return version;
        }
        /**
         * The definition is the builder itself, so the context is ignored and later flag changes
         * stay visible.
         */
        @Override
        public DbColumnDef buildColumnDef(JdbcContext context) {
            return this;
        }

    }
    /**
     * Column builder that also binds the column to a bean property and chooses how its value is
     * converted for JDBC. After build(), the same object reads and writes the property and
     * supplies the adaptor.
     */
    static public class DbColumnMappingBuilder
            extends DbColumnDefBuilder
            implements DbColumnMapping
    {
        /**
         * Mapping-typed table reference that hides the parent's field. It is needed for getType()
         * when properties are resolved.
         */
        final private MutableDbTableMapping table;
        /**
         * Derived from the column name at construction and replaced by property(String). It is
         * read only when build() has to look up the property, and when unmapped() creates its
         * NullProperty.
         */
        private String            propertyName;
        /**
         * Set directly by constructor(KProperty), property(KProperty1), methods() and unmapped();
         * otherwise build() fills it in by name. hasSetter, setProperty and the adaptor generators
         * all need it to be non-null.
         */
        private Property            property;
        private Closure                   afterSaveMethod=null;
        private Closure                   afterLoadMethod=null;
        /**
         * Builds the value adaptor for a context. Each adaptor-choosing method replaces it, so the
         * last one called wins, and it runs no earlier than the first getAdaptor call.
         */
        private Call<JdbcContext,JdbcValueAdaptor>                   adaptorGenerator;
        /**
         * noSetter blocks writes at run time through hasSetter(). expectSetter and expectGetter
         * only control the checks in build().
         */
        private boolean noSetter = false;
        private boolean expectSetter=true;
        private boolean expectGetter=true;
        /**
         * Compared case-insensitively with the property value's toString() in getProperty.
         */
        private String nullValue;
        private Object          propNullValue;
        private boolean constructorArg = false;
        /**
         * volatile so that the double-checked lazy initialisation in getAdaptor publishes a fully
         * built adaptor to other threads.
         */
        private volatile JdbcValueAdaptor adaptor;

        public DbColumnMappingBuilder(MutableDbTableMapping table, String columnName) {
            super(table, columnName);
            this.table = table;
            this.propertyName = BeanProperty.toPropertyName(columnName);
        }



        @Override
        public DbTableMapping getTable() {
            return table;
        }


        @Override
        public boolean isConstructorArg() {
            return constructorArg;
        }

        /**
         * Covariant overrides that keep a chain typed as DbColumnMappingBuilder, so mapping-only
         * methods can follow the shared flag methods.
         */
        @Override
        public DbColumnMappingBuilder key() {
            super.key();
            return this;
        }

        @Override
        public DbColumnMappingBuilder alternateKey() {
            super.alternateKey();
            return this;
        }

        @Override
        public DbColumnMappingBuilder sequenced() {
            super.sequenced();
            return this;
        }

        @Override
        public DbColumnMappingBuilder prefix(String prefix) {
            super.prefix(prefix);
            return this;
        }

        @Override
        public DbColumnMappingBuilder generated() {
            super.generated();
            return this;
        }

        @Override
        public DbColumnMappingBuilder version() {
            super.version();
            return this;
        }

        @Override
        public DbColumnMappingBuilder immutable() {
            super.immutable();
            return this;
        }

        @Override
        public DbColumnMappingBuilder id() {
            super.id();
            return this;
        }

        /**
         * Blocks writes in setProperty and also lifts the setter check in build().
         */
        public DbColumnMappingBuilder noSetter() {
            noSetter=true;
            expectSetter=false;
            return this;
        }


        /**
         * The value is expected to come through a constructor, so build() no longer requires a
         * setter. Unlike noSetter(), hasSetter() still reports the property's own setter, so
         * setProperty writes if one exists.
         */
        public DbColumnMappingBuilder constructor() {
            expectSetter=false;
            this.constructorArg = true;
            return this;
        }
        /**
         * Same as constructor(), but binds the given Kotlin property, so build() skips the lookup
         * by name.
         */
        public <T> DbColumnMappingBuilder constructor(KProperty<T> property) {
            expectSetter=false;
            this.constructorArg = true;
            this.property = new KotlinProperty<T>(property);
            return this;
        }
        /**
         * Uses propertyName as it stands at this call, so a later property(String) does not rename
         * the NullProperty. The column then expects neither a getter nor a setter and never
         * writes.
         */
        public DbColumnMappingBuilder unmapped(Class type) {
            this.property = NullProperty.newInstance(propertyName, table.getType(),type);
            expectGetter=false;
            expectSetter=false;
            noSetter=true;
            return this;
        }
        /**
         * When set, getProperty returns null for any value whose text equals this string, ignoring
         * case; for example, with "NONE" a value of "none" is stored as null.
         */
        public DbColumnMappingBuilder nullValue(String nullValue) {
            this.nullValue = nullValue;
            return this;
        }
        /**
         * Works in both directions. With propNullValue(0), a property value of 0 is returned by
         * getProperty as null, and a null read from the database is written to the bean as 0.
         */
        public DbColumnMappingBuilder propNullValue(Object nullValue) {
            this.propNullValue = nullValue;
            return this;
        }

        /**
         * Specify name of property to map to this column.
         * @param name the property name
         * @return this
         */
        public DbColumnMappingBuilder property(String name) {
            this.propertyName = name;
            return this;
        }

        /**
         * Replaces any property set earlier; build() then keeps it and skips the lookup by name.
         */
        public <T,R> DbColumnMappingBuilder property(KProperty1<T,R> property) {
            this.property = new KotlinProperty<>(property);
            return this;
        }
        /**
         * A null setter name also calls noSetter(), so build() does not demand a setter and
         * setProperty never writes.
         */
        public DbColumnMappingBuilder methods(String getterName, String setterName) {
                if (setterName==null) {noSetter();}
                property = MethodProperty.getProperty(table.getType(), getterName, setterName);
                return this;
        }

        public DbColumnMappingBuilder getterOnly(String getterName) {
            return methods(getterName,null);
        }

        /**
         * The same adaptor instance serves every context.
         */
        public DbColumnMappingBuilder adaptor(JdbcValueAdaptor adaptor) {
            this.adaptorGenerator = (c) -> adaptor;
            return this;
        }

        /**
         * The adaptor for javaType is looked up in the context's adaptor manager when getAdaptor
         * first runs, not when this is called.
         */
        public DbColumnMappingBuilder adaptorForType(Class javaType) {
            this.adaptorGenerator = (c) -> c.getAdaptorManager().requireAdaptor(javaType);
            return this;
        }
        /**
         * The generator reads property only when getAdaptor first runs, so the property must
         * already be resolved by build() or set directly. It converts from the property type to
         * dbType through the context's transform locator.
         */
        public<T,I> DbColumnMappingBuilder transformTo(Class<I> dbType) {
            this.adaptorGenerator = (context) -> {
                Class<T> sourceType = property.getType();
                Transform<T,I> transform =
                        context.getTransformLocator().findTransform(sourceType,dbType);
                return new TransformJdbcValueAdaptor<>(context.getAdaptorManager(),transform);
            };
            return this;
        }

        public DbColumnMappingBuilder serialize() {
            return serialize(Syntax.JSON);
        }
        /**
         * Converts the property value to an SModel through the context's serializer. SNodeAdaptor
         * then renders it in the given syntax and stores it through the String adaptor.
         */
        public DbColumnMappingBuilder serialize(SerializerSyntax syntax) {
            this.adaptorGenerator = (context) -> {
                 Class type = property.getType();
                 JdbcValueAdaptor<String> secondary =
                         context.getAdaptorManager().requireAdaptor(String.class);
                 Transform transform= context.getSerializer().findTransform(type, SModel.class);
                 JdbcValueAdaptor jdbcAdaptor =
                         new SNodeAdaptor(syntax, transform, secondary);
                 return jdbcAdaptor;
            };
            return this;
        }

        public <T> DbColumnMappingBuilder serializeOut() {
            return serializeOut(Syntax.JSON);
        }
        /**
         * Wraps a SerializerDynaTransform built from the property type and syntax around the
         * String adaptor.
         */
        public <T> DbColumnMappingBuilder serializeOut(SerializerSyntax syntax) {
            this.adaptorGenerator = (context) -> {
                Class<T> type = property.getType();
                JdbcValueAdaptor<String> secondary =
                        context.getAdaptorManager().requireAdaptor(String.class);
                JdbcValueAdaptor jdbcAdaptor = new TransformJdbcValueAdaptor(
                        new SerializerDynaTransform(context.getSerializer(),syntax,type),secondary);
                return jdbcAdaptor;
            };
            return this;
        }

        public DbColumnMappingBuilder serializeListOut() {
            return serializeListOut(Syntax.JSON,false);
        }
        public DbColumnMappingBuilder serializeListOutTolerateErrors() {
            return serializeListOut(Syntax.JSON,true);
        }
        public DbColumnMappingBuilder serializeListOut(boolean tolerateTransformErrors) {
            return serializeListOut(Syntax.JSON,tolerateTransformErrors);
        }
        /**
         * Does not read the property type; the element handling is left to SNodeListDynaAdaptor.
         * The tolerate flag is passed through unchanged.
         */
        public DbColumnMappingBuilder serializeListOut(SerializerSyntax syntax, boolean tolerateTransformErrors) {
            this.adaptorGenerator = (context) -> {
                JdbcValueAdaptor<String> secondary =
                        context.getAdaptorManager().requireAdaptor(String.class);
                JdbcValueAdaptor jdbcAdaptor = new SNodeListDynaAdaptor(context.getSerializer(),
                        syntax,
                        secondary, tolerateTransformErrors
                );
                return jdbcAdaptor;
            };
            return this;
        }

        /**
         * Passes a null element type, so the element type is taken from the array's component
         * type; a property that is not an array fails when the adaptor is built.
         */
        public <T> DbColumnMappingBuilder simpleArray(String separator) {
            return simpleList(separator, null /*inferred*/);
        }
        /**
         * Trace: for a String[] property with separator ",", itemType becomes String. The
         * String-to-String transform is found and wrapped in a SimpleArrayTransform over the
         * String adaptor. Errors thrown here are rewrapped by _buildAdaptor with the column name.
         */
        public <T> DbColumnMappingBuilder simpleList(String separator, Class<T> elementType) {
            this.adaptorGenerator = (context) -> {
                Class<T> propertyType = property.getType();
                Class<T> itemType;
                if (elementType == null) {
                    // A List property must name its element type, because a List class carries no
                    // component type.
                    if (!propertyType.isArray()) throw new FatalException(String.format("%s: elementType must be sepecified in mapping",columnName));
                    itemType = (Class<T>) propertyType.getComponentType();
                } else {
                    itemType = elementType;
                }

                Transform<T,String> itemTransform =
                        context.getTransformLocator().findTransform(itemType, String.class);
                AssertUtil.assertNotNull(itemTransform, "No Trasnform " + itemType.getSimpleName() + "-String");
                JdbcValueAdaptor<String> adaptor =
                        context.getAdaptorManager().requireAdaptor(String.class);
                // Arrays are checked first; otherwise the property must be a List subtype, or
                // building the adaptor fails.
                if (propertyType.isArray()) {
                    Transform<Object[], String> arrayTransform
                            = new SimpleArrayTransform(separator, itemTransform);
                    return new TransformJdbcValueAdaptor(arrayTransform, adaptor);

                } else if (ReflectUtil.isSubType(List.class, propertyType)) {

                    Transform<List, String> listTransform
                            = new SimpleListTransform<T>(separator, itemTransform);
                    return new TransformJdbcValueAdaptor(listTransform, adaptor);

                } else {
                    throw new FatalException(String.format("%s: must be either Array or List",columnName));
                }
            };
            return this;
        }

        public <T> DbColumnMappingBuilder serializeList(Class<T> elementType) {
            return serializeList(Syntax.JSON,elementType);
        }
        /**
         * Asserts that the property type is List. The adaptor uses the element serializer for each
         * item and creates an ArrayList when reading.
         */
        public <T> DbColumnMappingBuilder serializeList(SerializerSyntax syntax, Class<T> elementType) {
            this.adaptorGenerator = (context) -> {
                Class<T> type = property.getType();
                AssertUtil.assertTypeIs(List.class, type);
                TypeSerializer<T> elementSerializer = context.getSerializer().requireSerializer(elementType);
                JdbcValueAdaptor<String> secondary =
                        context.getAdaptorManager().requireAdaptor(String.class);
                JdbcValueAdaptor jdbcAdaptor = new SNodeListAdaptor<List>(elementSerializer,
                                              syntax,
                                              secondary,
                                              List.class) {

                    @Override
                    public List newCollection() {
                        return new ArrayList();
                    }
                };
                return jdbcAdaptor;
            };
            return this;
        }

        public <T> DbColumnMappingBuilder serializeSet(Class<T> elementType) {
            return serializeSet(Syntax.JSON,elementType);
        }
        /**
         * Asserts that the property type is Set. Reading creates a LinkedHashSet, which keeps the
         * elements in the order they were read.
         */
        public <T> DbColumnMappingBuilder serializeSet(SerializerSyntax syntax,Class<T> elementType) {
            this.adaptorGenerator = (context) -> {
                Class<T> type = property.getType();
                AssertUtil.assertTypeIs(Set.class, type);
                TypeSerializer<T> elementSerializer = context.getSerializer().requireSerializer(elementType);
                JdbcValueAdaptor<String> secondary =
                        context.getAdaptorManager().requireAdaptor(String.class);
                JdbcValueAdaptor jdbcAdaptor=new SNodeListAdaptor<Set>(elementSerializer,
                                              syntax,
                                              secondary,
                                              Set.class) {

                    @Override
                    public Set newCollection() {
                        return new LinkedHashSet();
                    }
                };
                return jdbcAdaptor;
            };
            return this;
        }

        public <T> DbColumnMappingBuilder serializeMap(Class<T> elementType) {
            return serializeMap(Syntax.JSON,elementType);
        }

        public <T> DbColumnMappingBuilder serializeMap(Class keyType, Class<T> elementType) {
            return serializeMap(Syntax.JSON,keyType,elementType);
        }

        /**
         * Keys default to String when no key type is given.
         */
        public <T> DbColumnMappingBuilder serializeMap(SerializerSyntax syntax,Class<T> elementType) {
            return serializeMap(syntax,String.class,elementType);
        }

        /**
         * Asserts that the property type is a Map. Keys convert to strings through a transform
         * found by the context's transform locator, values through the element serializer, and the
         * whole map is stored as text through the String adaptor.
         */
        public <T> DbColumnMappingBuilder serializeMap(SerializerSyntax syntax,
                                                       Class keyType,
                                                       Class<T> elementType) {
            this.adaptorGenerator = (context) -> {
                Class<T> type = property.getType();
                AssertUtil.assertTypeIs(Map.class, type);
                Transform<Object,String> keyTransform
                        = context.getTransformLocator().findTransform(keyType, String.class);
                TypeSerializer<T> elementSerializer = context.getSerializer().requireSerializer(elementType);
                JdbcValueAdaptor<String> secondary =
                        context.getAdaptorManager().requireAdaptor(String.class);
                JdbcValueAdaptor jdbcAdaptor= new SNodeMapAdaptor(keyTransform,
                                              elementSerializer,
                                              syntax,
                                              secondary);
                return jdbcAdaptor;
            };
            return this;
        }

        /**
         * The property must be a Ref. The same key and value handling as serializeMap is passed to
         * a LazySNodeMapAdaptor.
         */
        public <T> DbColumnMappingBuilder serializeLazyRefMap(SerializerSyntax syntax, Class keyType,
                                                              Class<T> elementType) {
            this.adaptorGenerator = (context) -> {
                Class<T> type = property.getType();
                AssertUtil.assertTypeIs(Ref.class, type);
                Transform<Object,String> keyTransform
                        = context.getTransformLocator().findTransform(keyType, String.class);
                TypeSerializer<T> elementSerializer = context.getSerializer().requireSerializer(elementType);
                JdbcValueAdaptor<String> secondary =
                        context.getAdaptorManager().requireAdaptor(String.class);
                JdbcValueAdaptor jdbcAdaptor= new LazySNodeMapAdaptor(keyTransform,
                        elementSerializer,
                        syntax,
                        secondary);
                return jdbcAdaptor;
            };
            return this;
        }



        /**
         * Resolves the property by name if none was set, checks the expected getter and setter,
         * and adds snapshot hooks. It does not append the column to the table again, because
         * column(...) has already done so.
         */
        @Override
        public DbColumnMapping build() {
            if (property==null) {
                property = BeanProperty.getProperty(table.getType(), propertyName);
                if (property==null) {
                    throw new IllegalArgumentException(
                            String.format("Property \"%s.%s\" not found for column %s.%s",
                                    table.getType().getSimpleName(), propertyName, table,columnName));
                }
            }
            if (!property.hasSetter() && expectSetter) {
                throw new IllegalArgumentException(
                        String.format("Property \"%s.%s\" does not have setter for column %s.%s",
                                      table.getType().getSimpleName(), propertyName, table,columnName));

            }
            if (!property.hasGetter() && expectGetter) {
                throw new IllegalArgumentException(
                        String.format("Property \"%s.%s\" does not have getter for column %s.%s",
                                table.getType().getSimpleName(), propertyName, table,columnName));

            }
            // For a field-based property whose field holds a SnapshotRef, saving records a
            // snapshot and loading sets the initial one. afterSaveMethod is set only here, so a
            // second build() does not install the hooks again.
            if (afterSaveMethod == null && property instanceof FieldBasedProperty) {
                final FieldBasedProperty fieldProperty = (FieldBasedProperty) property;
                if ((fieldProperty.hasFieldOfType(SnapshotRef.class))) {
                        afterSaveMethod = (instance)->{
                            SnapshotRef snapshotRef = fieldProperty.getFieldValue(instance,SnapshotRef.class);
                            snapshotRef.saveSnapshot();
                        };
                    afterLoadMethod = (instance)->{
                        SnapshotRef snapshotRef = fieldProperty.getFieldValue(instance,SnapshotRef.class);
                        snapshotRef.initialSnapshot();
                    };

                }
            }
            return this;
        }


        /**
         * Needs a resolved property; calling it before build() or a direct property setter throws
         * NullPointerException.
         */
        @Override
        public boolean hasSetter() {
            return !noSetter && property.hasSetter();
        }

        /**
         * Without a setter the call does nothing. A null is replaced by propNullValue first, and
         * after each write the after-load hook runs, with any failure wrapped in
         * IllegalArgumentException.
         */
        @Override
        public void setProperty(Object instance, Object value) {
            if (hasSetter()) {
                if (value==null) {
                    value = propNullValue;
                }
                property.setProperty(instance, value);
                if (afterLoadMethod!=null) {
                    try {
                        afterLoadMethod.execute(instance);
                    } catch (Exception ex) {
                        throw new IllegalArgumentException(ex);
                    }
                }
            }
        }


        /**
         * Reads the property and turns configured sentinel values into null before they reach the
         * database. A missing property fails with a message naming the table and the column.
         */
        @Override
        public Object getProperty(Object instance) {
            if (property==null) {
                throw new NullPointerException(String.format("%s.%s has no property",
                                               table.getTableName(),
                                               columnName));
            }
            Object value = property.getProperty(instance);
            if (propNullValue!=null && value!=null && value.equals(propNullValue)) {
                return null;
            }
            if (nullValue!=null && value!=null && value.toString().equalsIgnoreCase(nullValue)) {
                return null;
            }
            return value;
        }

        /**
         * Any exception from the after-save hook is wrapped in DaoValueException, which ends
         * MutableDbTableMapping.onAfterSave.
         */
        @Override
        public void onAfterSave(Object instance) throws DaoValueException {
            if (afterSaveMethod!=null) {
                try {
                    afterSaveMethod.execute(instance);
                } catch (Exception ex) {
                    throw new DaoValueException(ex);
                }
            }
        }

        /**
         * Double-checked locking builds the adaptor once per builder. The context of the first
         * call decides it, and later calls with other contexts get the same adaptor.
         */
        @Override
        public JdbcValueAdaptor getAdaptor(JdbcContext context) {
            if (adaptor==null) {
                synchronized (this) {
                    if (adaptor==null) {
                        adaptor=_buildAdaptor(context);
                    }
                }
            }
            return adaptor;
        }

        /**
         * Without a generator, the adaptor for the property's type is required from the context.
         * Generator failures, including the FatalExceptions thrown by simpleList, are rewrapped as
         * FatalException with the column name in front of the message.
         */
        public JdbcValueAdaptor _buildAdaptor(JdbcContext context) {
            JdbcValueAdaptor adaptor;
            if (adaptorGenerator == null) {
                adaptor = context.getAdaptorManager().requireAdaptor(property.getType());
            } else {
                try {
                    adaptor = adaptorGenerator.call(context);
                } catch (Exception ex) {
                    throw new FatalException(String.format("%s: %s",columnName,ex.getMessage()),ex);
                }
            }

            return adaptor;
        }



    }
}
