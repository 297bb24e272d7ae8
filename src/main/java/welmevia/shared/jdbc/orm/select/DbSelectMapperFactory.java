/*
 * Creates new row mappers and reports the class of the objects they produce.
 */
package welmevia.shared.jdbc.orm.select;

public interface DbSelectMapperFactory {
    public DbSelectMapper newMapper();

    public Class getResultType();
}
