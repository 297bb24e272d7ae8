/*
 * Wraps an inner adaptor store under a namespace inside a containing store and controls what
 * crosses that boundary. Extract calls record, in a private export map, an outer key and type that
 * should resolve to a namespaced inner key; inject calls instead register an alias on the
 * containing store. Lifecycle calls (registration, startup, shutdown, visit-all) join the caller's
 * namespace with this one and forward to the inner store, while per-request lookups translate the
 * requested path before descending into it.
 */
package welmevia.shared.di;

import welmevia.shared.collection.KeyTuple;

import java.util.HashMap;
import java.util.Map;

public final class NestedDiAdaptorStore {

  private final String namespace;
  private final ContainingDiAdaptorStore containingStore;
  private final InnerDiAdaptorStore store;
  /**
   * Keyed by outer key and type; a repeated extract for the same pair overwrites the earlier inner
   * key.
   */
  private Map<DiKeyTuple, DiKeyTuple> exportMap = new HashMap<DiKeyTuple, DiKeyTuple>();

  NestedDiAdaptorStore(String namespace, ContainingDiAdaptorStore containingStore, InnerDiAdaptorStore store) {
    this.namespace = namespace;
    this.containingStore = containingStore;
    this.store = store;
  }

  @Override
  public String toString() {
    return String.format("Nested(%s:%s)", store, namespace);
  }

  public String toStringVerbose(int depth) {
    // A null namespace prints the inner store bare; otherwise the namespace is quoted as a prefix.
    if (namespace == null)
      return store.toStringVerbose(depth);
    else
      return "\"" + namespace + "\":" + store.toStringVerbose(depth);
  }

  public String getNamespace() {
    return namespace;
  }

  public InnerDiAdaptorStore getInnerStore() {
    return store;
  }

  /*
   * EXPOSING INNER
   */

  public NestedDiAdaptorStore extract(Class type) {
    return extract(null, type, null);
  }

  public NestedDiAdaptorStore extractAs(Class type) {
    return extract(null, type, null);
  }

  public NestedDiAdaptorStore extract(Class type, String outerKey) {
    return extract(null, type, outerKey);
  }

  public NestedDiAdaptorStore extract(String innerKey, Class type) {
    return extract(innerKey, type, null);
  }

  public NestedDiAdaptorStore extractAs(String innerAndOuterKey, Class type) {
    return extract(innerAndOuterKey, type, innerAndOuterKey);
  }

  public NestedDiAdaptorStore extract(String innerKey, String outerKey, Class type) {
    return extract(innerKey, type, outerKey);
  }

  /**
   * The inner key is qualified with this namespace, e.g. namespace "db" and inner key "pool" give
   * "db.pool", and the mapping is stored under the outer key; returning this lets calls be
   * chained.
   */
  public NestedDiAdaptorStore extract(String innerKey, Class type, String outerKey) {
    innerKey = DiUtil.join(namespace, innerKey);
    exportMap.put(new DiKeyTuple(outerKey, type), new DiKeyTuple(innerKey, type));
    return this;
  }

  public <T> NestedDiAdaptorStore extract(KeyTuple<T> inner, KeyTuple<T> outer) {
    return extract(inner.key, inner.getType(), outer.key);
  }

  /*
   * INJECTING INNER
   */

  public NestedDiAdaptorStore inject(String outer, String inner, Class type) {
    return inject(outer, type, inner);
  }

  public NestedDiAdaptorStore inject(Class type) {
    return inject(null, type, null);
  }

  public NestedDiAdaptorStore injectAs(Class type) {
    return inject(null, type, null);
  }

  public NestedDiAdaptorStore inject(Class type, String innerKey) {
    return inject(null, type, innerKey);
  }


  public <T> NestedDiAdaptorStore inject(Class<T> type, KeyTuple<T> inner) {
    return inject(null, type, inner.key);
  }

  public <T> NestedDiAdaptorStore inject(String outer, KeyTuple<T> inner) {
    return inject(outer, inner.type, inner.key);
  }

  public <T> NestedDiAdaptorStore inject(KeyTuple<T> outer, String inner) {
    return inject(outer.key, outer.type, inner);
  }

  public NestedDiAdaptorStore inject(String outerKey, Class type) {
    return inject(outerKey, type, null);
  }

  public <T> NestedDiAdaptorStore inject(KeyTuple<T> outer, KeyTuple<T> inner) {
    return inject(outer.key, outer.type, inner.key);
  }

  public NestedDiAdaptorStore injectAs(String outerKeyAndInnerKey, Class type) {
    return inject(outerKeyAndInnerKey, type, outerKeyAndInnerKey);
  }

  /**
   * Unlike extract, nothing is kept here: the containing store receives an alias from the outer
   * key and type to the namespaced inner key, so lookups on the outer store reach into this nest.
   */
  public NestedDiAdaptorStore inject(String outerKey, Class type, String innerKey) {
    innerKey = DiUtil.join(namespace, innerKey);
    containingStore.registerAlias(outerKey, type, innerKey);
    return this;
  }

  /**
   * Each lifecycle step joins the caller's namespace with this one, e.g. "app" and "db" give
   * "app.db", so the inner store works with its full path.
   */
  DiCache _registration(String baseNamespace) {
    String newNamespace = DiUtil.join(baseNamespace, namespace);
    return store._registration(newNamespace);
  }

  void _registrationWithSession(DiSession session, String baseNamespace) {
    String newNamespace = DiUtil.join(baseNamespace, namespace);
    store._registrationWithSession(session, newNamespace);
  }

  void _startup(DiSession session, String baseNamespace) {
    String newNamespace = DiUtil.join(baseNamespace, namespace);
    store._startup(session, newNamespace);
  }

  void _shutdown(DiSession session, String baseNamespace) {
    String newNamespace = DiUtil.join(baseNamespace, namespace);
    store._shutdown(session, newNamespace);
  }

  /**
   * An exported mapping first swaps the requested key for the inner key, then the path enters this
   * namespace; when entering yields null the inner store is not consulted and null is returned.
   */
  DiPathedAdaptor _getByPathAndType(DiPathedTuple path) {
    DiKeyTuple innerTuple = exportMap.get(path);
    if (innerTuple != null) {
      path = path.newKey(innerTuple.getKey());
    }
    path = path.enterNamespace(namespace);

    if (path == null)
      return null;
    else
      return store._getByPathAndType(path);

  }

  /**
   * Visiting by key skips the export map and only enters the namespace; a null path returns false
   * without visiting anything.
   */
  boolean _visitByKey(DiPathedTuple path, DiAdaptorVisitor visitor) {
    path = path.enterNamespace(namespace);
    if (path == null)
      return false;
    else
      return store._visitByKey(path, visitor);
  }

  boolean _visitAll(String baseNamespace, DiAdaptorVisitor visitor) {
    String combineNamespace = DiUtil.join(baseNamespace, namespace);
    return store._visitAll(combineNamespace, visitor);
  }

}
