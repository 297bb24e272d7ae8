/*
 * Maps objects of one SMappingGroup to a store reached through an SStoreDriver, converting with
 * the builder's transformer. Single-item save, fetch and delete calls go straight to the driver,
 * while select and delete() return query objects built on sub-drivers the driver makes. The
 * default converter is mutable state: fetch reads it, and each new SSelect is given the reference
 * current at its creation.
 */
package welmevia.shared.sstore;

import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.dao.DaoVersionException;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.IdentityTransform;
import welmevia.shared.transform.TransformException;

/**
 * SStore - maps objects to an underlying data store through a driver.
 * 
 * Objects are saved, fetched and deleted as single items.
 */
public class SStore {
	
	private final SNodeBuilder builder;
	private final SStoreDriver driver;
	private final SMappingGroup group;
	private Converter converter;
    
	public SStore(SNodeBuilder builder, SStoreDriver driver, SMappingGroup mapping) {
    	this.builder = builder;
        this.driver = driver;
        this.group = mapping;
        // Default conversion turns fetched node maps into the group's bean type with no extra
        // transform applied.
        this.converter = new SSelect.DefaultConverter<Object>(
        		builder.getTransformer(), 
        		group, 
        		new IdentityTransform<Object>(group.getBeanType()));
	}
	
    public SStoreDriver getDriver() {
    	return driver;
    }
    
    /**
     * Affects only later fetch and select calls; SSelect objects already made keep the converter
     * they were given.
     */
    public SStore setDefaultConverter(Converter converter) {
    	this.converter = converter;
    	return this;
    }

    public void save(Object dataObject) throws DaoValueException, DaoIOException, DaoVersionException {
        // Unlike delete, the driver receives the object itself and does its own serializing.
        driver.save(builder.getTransformer(), group, dataObject);
    }
    
    public void delete(Object dataObject) throws DaoValueException, DaoIOException {
		try {
			SNodeMap data = group.serialize(builder, dataObject);
			driver.delete(builder.getTransformer(), group, data);
			return;
		} catch(TransformException ex) {
			// Serialization failures are reported as value errors, so the method throws only the
			// DAO exception types.
			throw new DaoValueException(ex);
		}
    }
    
    public void deleteById(Object id) throws DaoValueException, DaoIOException {
    	SMapping keyMapping = group.requireKeyMapping();
    	// Only the key mapping is written into this otherwise empty map, so the driver gets a map
    	// holding just the id.
    	SNodeMap data = builder.newMap();
    	try {
	    	keyMapping.set(builder.getTransformer(), data, id);
    	} catch(TransformException e) {
    		throw new DaoValueException("Error setting mapping:" + keyMapping, e);
    	}
		driver.delete(builder.getTransformer(), group, data);
    }
    
    public SDelete delete() {
    	return new SDelete(driver.newDeleteDriver(builder.getTransformer(), group));
    }
    
    public <T> T fetch(Object id, Class<T> type) throws DaoValueException, DaoIOException {
        SNodeMap data = driver.fetch(builder.getTransformer(), group, id);
    	// A null from the driver means no stored item, and no conversion is attempted.
    	if(data == null) {
    		return null;
    	}
		try {
			return (T) converter.fromSource(data);
		} catch(TransformException e) {
			throw new DaoValueException(e);
		}
    }
    
    public SSelect select() {
    	SSelectDriver driver = this.driver.newSelectDriver(builder.getTransformer(), group);
		// A driver signals that it cannot run queries by returning null.
		if(driver == null) {
			throw new UnsupportedOperationException();
		}
		SSelect select = new SSelect(builder, group, driver);
		select = select.defaultConverter(converter);
		return select;
    }
    
    public void commit() throws DaoIOException {
    	driver.commit();
    }

    public void rollback() throws DaoIOException {
    	driver.rollback();
    }
    
    public void optimize() throws DaoIOException {
    	driver.optimize();
    }

}
