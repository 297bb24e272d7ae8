/*
 * Set of SMappings for one bean type, iterable one mapping at a time, that serializes beans to
 * node maps, builds beans from maps, copies values between objects and finds the key mapping.
 * SSelect relies on getBeanType and copyTo to turn each fetched node into a bean.
 */
package welmevia.shared.sstore;

import welmevia.shared.collection.SMap;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;

import java.util.List;

public interface SMappingGroup extends Iterable<SMapping> {

    Class getBeanType();

    SNodeMap serialize(SNodeBuilder factory, Object bean) throws TransformException;

    <T>T deserialize(Transformer transformer, SMap map, Class<T> type) throws TransformException;

    SNodeMap beanToMap(Object bean, SNodeMap map) throws TransformException;
    <M extends SMap> M beanToMap(Transformer transformer, Object bean, M map) throws TransformException;

    <B>B mapToBean(SNodeMap map, B bean) throws TransformException;
    <B>B mapToBean(Transformer transformer, SMap map, B bean) throws TransformException;

    void copyTo(Transformer transformer, Object source, Object target) throws TransformException;
    void copyToSkipNull(Transformer transformer, Object source, Object target) throws TransformException;

    List<SNode> extract(SNodeBuilder nodeBuilder, List beans) throws TransformException;

    <T extends SMap> T appendSpec(T spec) throws TransformException;
    <T extends SMap> T appendSpecSkipReadOnly(T spec) throws TransformException;

    SMapping getKeyMapping();
    SMapping requireKeyMapping();
    SMapping requireMapping(String name);
}
