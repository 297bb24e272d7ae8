/*
 * Supplies the built-in value adaptors from one static table shared by every instance and filled
 * once at class load. Adaptors are found either by Java class, including primitive types through
 * their TYPE constants, or by java.sql.Types code. Both getAdaptor methods only pass the lookup to
 * that table along with the caller's manager.
 */
package welmevia.shared.jdbc.adaptor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.Date;

public class BaseFactory implements JdbcValueAdaptorFactory {
    /**
     * Static, so all BaseFactory instances answer from the same registrations.
     */
    private static final JdbcValueAdaptorManager set = new JdbcValueAdaptorManager();

    static {
        set.register(Integer.class,    new IntegerObjectAdaptor());
        // Wrapper and primitive classes get separate adaptors for int, long and boolean; for the
        // int and boolean pairs here, the wrapper form reads SQL NULL as null and the primitive
        // form as 0 or false.
        set.register(Integer.TYPE,     new IntValueAdaptor());
        set.register(Double.class,     new DoubleValueAdaptor());
        set.register(Double.TYPE,      new DoubleValueAdaptor());
        set.register(Float.class,      new FloatValueAdaptor());
        set.register(Float.TYPE,       new FloatValueAdaptor());
        set.register(Long.class,       new LongObjectAdaptor());
        set.register(Long.TYPE,        new LongValueAdaptor());
        set.register(BigInteger.class, new BigIntegerAdaptor());
        set.register(BigDecimal.class, new BigDecimalAdaptor());
        set.register(String.class,     StringValueAdaptor.INSTANCE);
        // In this table a java.util.Date looked up by class uses TimestampValueAdaptor, while
        // DateValueAdaptor serves only the DATE type code.
        set.register(Date.class,       new TimestampValueAdaptor());
        set.register(Boolean.class,    new BooleanObjectAdaptor());
        set.register(Boolean.TYPE,     new BooleanValueAdaptor());
        set.register(Object.class,     new ObjectValueAdaptor());

        // These entries are keyed by java.sql.Types codes. BIT reads as Integer, and NUMERIC and
        // DECIMAL read as BigDecimal, so a NUMERIC 12.75 keeps its fraction.
        set.register(Types.INTEGER,       new IntegerObjectAdaptor());
        set.register(Types.BIT,           new IntegerObjectAdaptor());
        set.register(Types.BIGINT,        new LongObjectAdaptor());
        set.register(Types.NUMERIC,       new BigDecimalAdaptor());
        set.register(Types.DECIMAL,       new BigDecimalAdaptor());
        set.register(Types.DOUBLE,        new DoubleValueAdaptor());
        // FLOAT columns read as Double, not through FloatValueAdaptor.
        set.register(Types.FLOAT,         new DoubleValueAdaptor());
        set.register(Types.VARCHAR,       StringValueAdaptor.INSTANCE);
        set.register(Types.CHAR,          StringValueAdaptor.INSTANCE);
        set.register(Types.DATE,          new DateValueAdaptor());
        set.register(Types.TIMESTAMP,     new TimestampValueAdaptor());
        set.register(Types.BOOLEAN,       new BooleanObjectAdaptor());
        set.register(Types.OTHER,         new ObjectValueAdaptor());
    }

    public <T> JdbcValueAdaptor<T> getAdaptor(JdbcValueAdaptorManager manager, Class<T> type) {
        return set.getAdaptor(manager, type);
    }

    public JdbcValueAdaptor getAdaptor(JdbcValueAdaptorManager manager, String dbTypeName, int jdbcType) {
        return set.getAdaptor(manager, dbTypeName, jdbcType);
    }
}
