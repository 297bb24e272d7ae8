/*
 * Describes how one named bean property maps between a bean, an SMap and stored form. Its flags
 * mark roles such as key, required, read-only, version, multi-valued and serialized, and it gives
 * the property's type and component type. Its operations read or write the property on a bean,
 * move it between a bean and a map, or copy it between two objects. Overloads either take an
 * explicit Transformer with a general SMap or work on an SNodeMap without one.
 */
package welmevia.shared.sstore;

import welmevia.shared.collection.Keyed;
import welmevia.shared.collection.SMap;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;

import java.util.List;

public interface SMapping extends Keyed {
    boolean isKey();

    boolean isRequired();

    boolean isReadOnly();

    boolean isExtended();

    boolean isVersion();

    boolean isMultiValued();

    boolean isSerialized();

    List<Object> getAnnotations();

    String getName();

    Class getType();
    Class getComponentType();

    Transform toTransform(Transformer transformer);

    Object getProperty(Object bean);
    <T> T getProperty(Object bean, T defaultValue);
    SNode getPropertyForMap(Transformer transformer, Object bean) throws TransformException;
    void setProperty(Object bean, Object value);

    <T> T getElement(SMap map, Class<T> type) throws TransformException;
    void setElement(SNodeMap map, Object value) throws TransformException;
    void setElement(Transformer transformer, SMap map, Object value) throws TransformException;

    SNodeMap beanToMap(Object bean, SNodeMap map) throws TransformException;
    <M extends SMap> M beanToMap(Transformer transformer, Object bean, M map) throws TransformException;

    <B>B mapToBean(SNodeMap map, B bean) throws TransformException;
    <B>B mapToBean(Transformer transformer, SMap map, B bean) throws TransformException;

    void copyTo(Transformer transformer, Object source, Object target) throws TransformException;
    void copyToSkipNull(Transformer transformer, Object source, Object target) throws TransformException;

    <T>T get(Transformer transformer, Object bean, Class<T> type) throws TransformException;
    <T>T get(Transformer transformer, Object bean, T defaultValue) throws TransformException;
    void set(Transformer transformer, Object bean, Object value) throws TransformException;

    void addSpec(SMap spec) throws TransformException;

    String getActionResultName();
}
