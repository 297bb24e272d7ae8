/*
 * Store back end that SStore delegates to; each call is passed the transformer and mapping group
 * to use.
 */
package welmevia.shared.sstore;

import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.dao.DaoVersionException;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.transform.Transformer;

public interface SStoreDriver {
	
	public String getDbName();
	
    public void save(
    		Transformer builder, 
    		SMappingGroup mapping,
    		Object dataObject) throws DaoValueException, DaoIOException, DaoVersionException;

	/**
	 * SStore.fetch treats a null return as no stored item.
	 */
	public SNodeMap fetch(
			Transformer transformer, 
			SMappingGroup group,
			Object key) throws DaoValueException, DaoIOException;
	
    /**
     * When called from SStore.deleteById, the map holds only the key mapping's value.
     */
    public void delete(
    		Transformer transformer, 
    		SMappingGroup group,
    		SNodeMap data) throws DaoValueException, DaoIOException;
	/**
	 * SStore.select treats a null return as queries being unsupported.
	 */
	public SSelectDriver newSelectDriver(
			Transformer transformer, 
			SMappingGroup group);
	public SDeleteDriver newDeleteDriver(
			Transformer transformer, 
			SMappingGroup group);

    public void commit() throws DaoIOException;
	public void rollback() throws DaoIOException;
	public void optimize() throws DaoIOException;


}
