/*
 * Bundles the collaborators that JDBC result handling needs: an id, the value adaptor manager, the
 * exception translator, a serializer and a transform locator. All fields are final. The copy
 * constructor reuses every collaborator of an existing context but swaps in a different exception
 * translator.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorManager;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.transform.TransformLocator;
import welmevia.shared.util.AssertUtil;

public class JdbcContext {

    private final String id;
    private final JdbcValueAdaptorManager manager;
    private final JdbcExceptionTranslator translator;

    private final Serializer serializer;
    private final TransformLocator transformLocator;


    /**
     * Delegates to the full constructor, so the replacement translator is still checked for null.
     * The id, serializer and transform locator are copied from the given context.
     */
    public JdbcContext(JdbcContext context, JdbcExceptionTranslator translator){
        this(context.getId(), context.getAdaptorManager(),
                translator, context.getSerializer(), context.getTransformLocator());
    }

    public JdbcContext(String id, JdbcValueAdaptorManager manager, JdbcExceptionTranslator translator,
                       Serializer serializer, TransformLocator transformLocator) {
        // Only the adaptor manager and translator are checked; id, serializer and transformLocator
        // may be null. JdbcResultSet calls getAdaptorManager and getTranslator without checking
        // them again.
        AssertUtil.assertNotNull(manager,"JdbcValueAdaptorManager is null");
        AssertUtil.assertNotNull(translator, "JdbcExcetpionTranslator is null");
        this.id = id;
        this.manager = manager;
        this.translator = translator;
        this.serializer = serializer;
        this.transformLocator = transformLocator;
    }

    public String getId() {
        return id;
    }

    public JdbcValueAdaptorManager getAdaptorManager() {
        return manager;
    }

    public JdbcExceptionTranslator getTranslator() {
        return translator;
    }

    public Serializer getSerializer() {
        return serializer;
    }

    public TransformLocator getTransformLocator() {
        return transformLocator;
    }
}
