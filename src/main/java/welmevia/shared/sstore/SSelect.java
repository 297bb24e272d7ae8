/*
 * Builds a query over one SMappingGroup by passing fields, ordering, limits and conditions to an
 * SSelectDriver, then converts the driver's SNodeMap rows into result objects. By default each row
 * is copied into a new instance of the group's bean type. When another class is requested, a
 * Transform from the bean type to that class is looked up and applied. The class-based fetch, list
 * and listPage methods all end in listPage(rawQuery, converter), while listPageNodes and count
 * skip conversion.
 */
package welmevia.shared.sstore;

import welmevia.shared.collection.ResultPage;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.IdentityTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.transform.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SSelect {

    private final SNodeBuilder nodeBuilder;
    private final SMappingGroup mappingGroup;
    private final SSelectDriver driver;
    /**
     * Starts as a DefaultConverter with an identity transform. Replacing it affects only requests
     * for the group's own bean type, since any other type gets a fresh converter.
     */
    private Converter defaultConverter;

    public SSelect(SNodeBuilder nodeBuilder, SMappingGroup group, SSelectDriver driver) {
        this.nodeBuilder = nodeBuilder;
        this.mappingGroup = group;
        this.driver = driver;
        this.defaultConverter = new DefaultConverter<>(nodeBuilder.getTransformer(), group, new IdentityTransform<>(group.getBeanType()));
    }

    public SSelect defaultConverter(Converter converter) {
        this.defaultConverter = converter;
        return this;
    }

    public void addField(SMapping field) {
        driver.addField(field);
    }

    public void orderByAsc(SMapping field) {
        driver.orderByAsc(field);
    }

    public void orderByDesc(SMapping field) {
        driver.orderByDesc(field);
    }

    public void setLimits(int startAt, int pageSize) {
        driver.setLimits(startAt, pageSize);
    }

    /**
     * Page numbers start at 1: page 3 with size 20 gives startAt 40, and page 1 gives 0.
     */
    public void setPage(int pageNo, int pageSize) {
        driver.setLimits(pageSize * (pageNo - 1), pageSize);
    }

    public SCriteria orSubCriteria() {
        return driver.orSubCriteria();
    }

    public SCriteria andSubCriteria() {
        return driver.andSubCriteria();
    }

    public SSelect defaultFieldTextSearch(String value) throws DaoValueException {
        driver.defaultFieldTextSearch(value);
        return this;
    }

    public SSelect whereStartsWith(SMapping field, String value) throws DaoValueException {
        driver.whereStartsWith(field, value);
        return this;
    }

    public SSelect whereEquals(SMapping field, Object value) throws DaoValueException {
        driver.whereEquals(field, value);
        return this;
    }

    public SSelect whereIn(SMapping field, Collection<?> values) throws DaoValueException {
        // All values go into one OR sub-criteria, so a row matches if the field equals any of
        // them. With an empty collection the sub-criteria gets no condition.
        SCriteria nested = driver.orSubCriteria();
        for (Object value : values) {
            nested.whereEquals(field, value);
        }
        return this;
    }

    public SSelect whereNotEquals(SMapping field, Object value) throws DaoValueException {
        driver.whereNotEquals(field, value);
        return this;
    }

    public SSelect whereGreaterThanOrEqual(SMapping field, Object value) throws DaoValueException {
        driver.whereGreaterThanOrEqual(field, value);
        return this;
    }

    public SSelect whereLessThanOrEqual(SMapping field, Object value) throws DaoValueException {
        driver.whereLessThanOrEqual(field, value);
        return this;
    }

    public SSelect whereInRange(SMapping field, Object low, Object high) throws DaoValueException {
        // A null bound leaves that side open. If both bounds are null, this first branch passes
        // null as the upper bound.
        if (low == null) {
            whereLessThanOrEqual(field, high);
        } else if (high == null) {
            whereGreaterThanOrEqual(field, low);
        } else {
            whereBetween(field, low, high);
        }
        return this;
    }

    public SSelect whereBetween(SMapping field, Object low, Object high) throws DaoValueException {
        driver.whereBetween(field, low, high);
        return this;
    }

    public <T> T fetch(Class<T> type) throws DaoValueException, DaoIOException {
        // Lists every match and keeps the first; no limit is set here, so any limit must be set
        // beforehand.
        List<T> results = list(type);
        if (results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }

    public <T> T fetch(Converter<SNodeMap, T> converter) throws DaoValueException, DaoIOException {
        List<T> results = list(converter);
        if (results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }

    public <T> List<T> list(Class<T> type) throws DaoValueException, DaoIOException {
        return listPage(type).getElements();
    }

    public <T>List<T> list(String rawQuery, Class<T> type) throws DaoValueException, DaoIOException {
        return listPage(rawQuery, type).getElements();
    }

    public List<SNodeMap> listAsNodes() throws DaoValueException, DaoIOException {
        return listPageNodes().getElements();
    }

    public <T> List<T> list(Converter<SNodeMap, T> converter) throws DaoValueException, DaoIOException {
        return listPage(converter).getElements();
    }

    public <T> ResultPage<T> listPage(Class<T> type) throws DaoValueException, DaoIOException {
        Converter<SNodeMap, T> converter = buildDefaultConverter(type);
        return listPage(converter);
    }

    public <T> ResultPage<T> listPage(String rawQuery, Class<T> type) throws DaoValueException, DaoIOException {
        Converter<SNodeMap, T> converter = buildDefaultConverter(type);
        return listPage(rawQuery, converter);
    }

    public <T> ResultPage<T> listPage(Converter<SNodeMap, T> converter) throws DaoValueException, DaoIOException {
        return listPage(null, converter);
    }

    public <T> ResultPage<T> listPage(String rawQuery, Converter<SNodeMap, T> converter) throws DaoValueException, DaoIOException {
        ResultPage<SNodeMap> nodes;
        // A null rawQuery lets the driver build the query from the criteria added so far.
        if (rawQuery == null) {
            nodes = driver.list(nodeBuilder);
        } else {
            nodes = driver.list(nodeBuilder, rawQuery);
        }
        List<T> elements = new ArrayList<>(nodes.size());
        try {
            for (SNodeMap node : nodes) {
                T element = converter.fromSource(node);
                elements.add(element);
            }
            // The converted elements go back through nodes.convert, so the returned page is built
            // from the driver's page.
            return nodes.convert(elements);
        } catch (TransformException e) {
            // A conversion failure on any row aborts the whole list and is rethrown as
            // DaoValueException.
            throw new DaoValueException(e);
        }
    }

    public ResultPage<SNodeMap> listPageNodes() throws DaoValueException, DaoIOException {
        return driver.list(nodeBuilder);
    }

    public int count() throws DaoIOException, DaoValueException {
        return driver.count(nodeBuilder);
    }


    private <T> Converter<SNodeMap, T> buildDefaultConverter(Class<T> type) {
        Converter<SNodeMap, T> converter = defaultConverter;
        // When the requested type is the group's bean type, the current defaultConverter is reused
        // unchanged.
        if (!type.equals(mappingGroup.getBeanType())) {
            Transform<Object, T> transform = TransformUtil.findTransform(mappingGroup.getBeanType(), type);
            if (transform == null) {
                // An unconvertible target type fails with IllegalArgumentException before the
                // driver is queried.
                throw new IllegalArgumentException(String.format("Cannot find Transform(%s -> %s)", mappingGroup.getBeanType(), type));
            }
            converter = new SSelect.DefaultConverter<>(nodeBuilder.getTransformer(), mappingGroup, transform);
        }
        return converter;
    }

    /**
     * Converts one row by creating a fresh bean, copying the node's mapped values into it with
     * group.copyTo, then applying the transform to that bean.
     */
    public static class DefaultConverter<T> implements Converter<SNodeMap, T> {
        private final Transformer transformer;
        private final SMappingGroup group;
        private final Transform<Object, T> transform;

        public DefaultConverter(Transformer transformer, SMappingGroup group, Transform<Object, T> transform) {
            this.transformer = transformer;
            this.group = group;
            this.transform = transform;
        }

        @Override
        public T fromSource(SNodeMap node) throws TransformException {
            // The group's bean type must be instantiable through ReflectUtil.newInstance.
            Object element = ReflectUtil.newInstance(group.getBeanType());
            group.copyTo(transformer, node, element);
            return transform.fromSource(element);
        }
    }
}
