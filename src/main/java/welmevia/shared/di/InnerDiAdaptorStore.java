/*
 * Internal contract for an adaptor store that can be nested: it is filled during registration,
 * started and shut down with a session, then queried per request by path and type, or visited by
 * key or as a whole.
 */
package welmevia.shared.di;

import java.util.List;

/**
 * Internal Interface ONLY
 */
public interface InnerDiAdaptorStore {

  String getName();

  /*
  Visit
   */

  String toStringVerbose(int i);

  void visitLocalAdaptors(final String namespace, final DiAdaptorVisitor visitor);

  List<NestedDiAdaptorStore> getNested();

  /*
  Cache Update Phase
   */

  DiCache _registration(String namespace);

  void _registrationWithSession(DiSession parentSession, String namespace);

  /*
  Startup Phase
   */
  void _startup(DiSession session, String namespace);

  void _shutdown(DiSession session, String namespace);


  /*
  per request
   */

  DiPathedAdaptor _getByPathAndType(DiPathedTuple path);

  boolean _visitByKey(DiPathedTuple path, DiAdaptorVisitor visitor);

  boolean _visitAll(String namespace, DiAdaptorVisitor visitor);

}
