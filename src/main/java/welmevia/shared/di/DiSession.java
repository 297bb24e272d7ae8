/*
 * Resolves typed instances from a DiAdaptorStore by key and type, and tracks what it hands out so
 * it can be committed, rolled back or released as one unit. Each lookup prefixes the key with the
 * session's namespace, finds an adaptor (cached per session object in adaptorMap), asks it for an
 * instance through nextSession, then casts or converts the result. Builder methods such as inject,
 * args, optional, namespaced and override return derived sessions that share the same
 * DiManagedSet, so commit, rollback or release on any of them acts on every managed item. A
 * thread-local request stack records the chain of nested lookups for error reports.
 */
package welmevia.shared.di;

import welmevia.shared.collection.KeyTuple;
import welmevia.shared.collection.Ref;
import welmevia.shared.io.Deletable;
import welmevia.shared.reflect.CastException;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.Closable;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DiSession implements Closable {

    private static final Logger log= Logger.getLogger(DiSession.class);

    /**
     * Builds the usage label from the caller's simple class name and a detail, e.g. Foo.class with
     * "load" gives "Foo.load".
     */
    public static DiSession newSession(DiAdaptorStore store, Class from, String detailedUsage) {
        return new DiSession(store,from.getSimpleName()+"."+detailedUsage);
    }

    public static DiSession newSession(DiAdaptorStore store, String usage) {
        return new DiSession(store,usage);
    }
    /**
     * Runs fn with a fresh session and releases everything registered through it whether fn
     * returns or throws; nothing is committed here, so committing is left to fn.
     */
    public static <T> T use(DiAdaptorStore store, Class from, String details, DiSessionAction<T> fn) throws Exception {
        DiSession session =DiSession.newSession(store,from,details);
        try {
            return fn.invoke(session);
        } finally {
            session.release();
        }
    }
    /**
     * Per-thread stack of the lookups in progress, pushed and popped by _getInstance so a fatal
     * error can log the whole chain of nested requests; initialValue gives each thread its own
     * empty list.
     */
    private static final ThreadLocal<LinkedList<DiPathedTuple>> requestStack=new ThreadLocal<LinkedList<DiPathedTuple>>() {
        @Override
        protected LinkedList<DiPathedTuple> initialValue() {
            return new LinkedList<>();
        }
    };



    /**
     * Adaptors already found by this session object, keyed by the namespace-prefixed tuple; each
     * derived session starts with an empty map of its own.
     */
    private final Map<DiKeyTuple,DiPathedAdaptor> adaptorMap=new HashMap<>();
    private final String usage;
    private final DiAdaptorStore store;
    /**
     * Shared by the whole family of sessions derived from one root, so commit, rollback and
     * release reach items registered through any of them.
     */
    private final DiManagedSet managedSet;
    private DiAdaptorStore localStore;
    /**
     * Session handed to adaptors when they build an instance, and so used for their own nested
     * lookups; it is this session by default, but optional() and override() point it back at the
     * parent so nested dependencies stay required and resolve through the parent.
     */
    private DiSession nextSession;
    private final boolean optional;
    private final String namespace;
    /**
     * Nesting level, used only to indent debug log lines; namespaced and converter raise it by
     * one.
     */
    private final int depth;
    /**
     * Session this one was derived from; converter() leaves it unset.
     */
    private DiSession prev;
    /**
     * Package-visible and never assigned in this class; getThreadLocal throws unless it has been
     * set.
     */
    DiPathedAdaptor activeAdaptor;
    private DiConverterLocator converterLocator;


    private DiSession(DiAdaptorStore store,  String usage) {
        // A root session gets its own DiManagedSet, the converter locator found for the store,
        // optional off, no namespace and depth 0.
        this(store, usage, new DiManagedSet(usage),DiConverterLocators.lookupAndCache(store),false,null,0);
    }
    private DiSession(DiAdaptorStore store,  String usage, DiManagedSet managedSet, DiConverterLocator converterLocator, boolean optional, String namespace, int depth) {
        this.store=store;
        this.usage=usage;
        this.managedSet=managedSet;
        this.optional=optional;
        this.namespace=namespace;
        this.depth=depth;
        // By default nested lookups made by adaptors come back through this same session.
        this.nextSession=this;
        this.converterLocator=converterLocator;
    }

    public String toString() {
        // Shows the namespace with a colon and the local store when one is set, e.g. usage "job"
        // and namespace "db" give DiSession(job,db:<store>).
        return String.format("DiSession(%s,%s%s)",usage,namespace!=null?namespace+":":"", localStore!=null?localStore:store);
    }
    public String getNamePlus() {
        return String.format("%s(%s%s)",usage,namespace!=null?namespace+":":"", localStore!=null?localStore:store);
    }

    public String getName() {
        return usage;
    }

    public String getNamespace() {
        return namespace;
    }
    /**
     * Uses this session's namespace as the injection key.
     */
    public DiSession inject(Object instance) {
        return inject(namespace,instance);
    }
    public DiSession inject(KeyTuple tuple,Object instance) {
        return inject(tuple.key,instance);
    }

    /**
     * Returns a derived session over store.newMutable() with instance injected under key, leaving
     * this session as it was. The derived session is optional, so a lookup that finds no adaptor
     * returns null from _getInstance, and its label gains a "+".
     */
    public DiSession inject(String key, Object instance) {
        MutableDiAdaptorStore mutable = store.newMutable();
        mutable.inject(key, instance);
        DiSession session = new DiSession(mutable,usage+"+",managedSet,converterLocator,true,namespace,depth);
        session.prev=this;
        return session;
    }

    /**
     * Works like inject but places positional arguments in the new store for getArg to read; the
     * new session starts with argPos at -1.
     */
    public DiSession args(Object... args) {
        MutableDiAdaptorStore mutable = store.newMutable();
        mutable.args(args);
        DiSession session = new DiSession(mutable,usage+"+",managedSet,converterLocator,true,namespace,depth);
        session.prev=this;
        return session;
    }


    /**
     * Derived session whose lookups return null instead of throwing when no adaptor exists or the
     * adaptor yields null; nextSession points back here so the adaptor's own nested lookups are
     * still required.
     */
    public DiSession optional() {
        DiSession session = new DiSession(store,usage+"?",managedSet,converterLocator,true,namespace,depth);
        session.prev=this;
        session.nextSession=this;
        return session;
    }

    /**
     * Swaps in a different converter locator; unlike the other builders it does not record prev.
     */
    public DiSession converter(DiConverterLocator locator) {
        return new DiSession(store,usage,managedSet,locator,optional,namespace,depth+1);
    }
    public DiSession converter(DiConverter converter) {
        return converter(DiConverterLocators.wrap(converter));
    }

    /**
     * The given namespace replaces this session's namespace rather than nesting inside it; null
     * returns to the unprefixed key space.
     */
    public DiSession namespaced(String namespace) {
        DiSession session = new DiSession(store,usage,managedSet,converterLocator,optional,namespace,depth+1);
        session.prev=this;
        return session;
    }

    /**
     * Also records localStore, which override() later switches to and toString prints in place of
     * the main store.
     */
    public DiSession namespaced(String namespace, DiAdaptorStore localStore) {
        DiSession session = new DiSession(store,usage,managedSet,converterLocator,optional,namespace,depth+1);
        session.prev=this;
        session.localStore=localStore;
        return session;
    }
    /**
     * Only valid on a session made by namespaced(namespace, localStore); the result looks up in
     * that local store with no namespace, while adaptors' nested lookups go back through this
     * session.
     */
    public DiSession override() {
        if (localStore==null ) throw new IllegalStateException("Cannot call override when not in a factory method");
        DiSession session = new DiSession(localStore,usage,managedSet,converterLocator,optional,null,depth);
        session.prev=this;
        session.nextSession=this;
        return session;
    }

    public DiAdaptorStore getStore() {
        return store;
    }

    public <T> FactorySource<T> getFactorySource(Class<T> type) {
        return getFactorySource(null,type);
    }
    public <T> FactorySource<T> getFactorySource(String key, Class<T> type) {
        return getFactorySource(key,type,null);
    }

    /**
     * Joins key with the namespace and returns a source bound to the main store, not localStore;
     * defaultValue may be null.
     */
    public <T> FactorySource<T> getFactorySource(String key, Class<T> type, T defaultValue) {
        key= DiUtil.join(namespace,key);
        return new DiFactorySource<>(store,new DiKeyTuple(key,type),defaultValue);
    }
    public <T> FactorySource<T> getFactorySource(KeyTuple<T> tuple) {
        return getFactorySource(tuple.getKey(),tuple.getType());
    }

    /**
     * The DiRef is labelled with the usage argument, which shadows this session's own usage field.
     */
    public <T> Ref<T> getRef(Class<T> type,String usage) {
        return new DiRef<>(usage,getFactorySource(type));
    }


    public <T> Ref<T> getRef( String key, Class<T> type,  String usage) {
        return new DiRef<>(usage,getFactorySource(key,type));
    }
    public <T> Ref<T> getRef( String key, Class<T> type, T defaultValue, String usage) {
        return new DiRef<>(usage,getFactorySource(key,type,defaultValue));
    }

    public <T> Ref<T> getRef(KeyTuple<T> tuple, String usage) {
        return new DiRef<>(usage,getFactorySource(tuple.getKey(),tuple.getType()));
    }

    public <T> T tryInstance(Class<T> type) throws DiTransientException {
        return tryInstance(new KeyTuple<>(null,type),null);
    }


    /**
     * defValue also supplies the type through getClass(), so it must not be null, and the lookup
     * uses its runtime class, e.g. an ArrayList default asks for ArrayList rather than List.
     */
    public <T> T tryInstance(String key, T defValue) throws DiTransientException {
        return tryInstance(new KeyTuple<>(key, (Class<T>) defValue.getClass()),defValue);
    }
    public <T> T tryInstance(String key, Class<T> type) throws DiTransientException {
        return tryInstance(new KeyTuple<>(key, type),null);
    }

    public <T> T tryInstance(Class<T> type,T defValue) throws DiTransientException {
        return tryInstance(new KeyTuple<>(null,type),defValue);
    }

    public <T> T tryInstance(String key, Class<T> type, T defValue) throws DiTransientException {
        return tryInstance(new KeyTuple<>(key, type),defValue);
    }

    public <T> T tryInstance(KeyTuple<T> tuple) throws DiTransientException {
        return tryInstance(tuple,null);
    }

    /**
     * Goes through optional() so a missing adaptor or null result returns defValue instead of
     * throwing; other failures such as cast errors still propagate.
     */
    public <T> T tryInstance(KeyTuple<T> tuple,T defValue) throws DiTransientException {
        T value= this.optional()._getInstance(tuple);
        if (value==null) return defValue;
        return value;
    }
    @NotNull
    public <T> T getInstanceWithArgs(Class<T> type,Object... args) throws DiTransientException {
        return getInstanceWithArgs(null,type,args);
    }
    /**
     * Creates an args session only when there are arguments, so an empty or null args array
     * resolves in this session directly.
     */
    @NotNull
    public <T> T getInstanceWithArgs(String key, Class<T> type, Object... args) throws DiTransientException {
        DiSession session=this;
        if (args!=null && args.length > 0) {
            session=args(args);
        }
        return session.getInstance(key,type);
    }

    @NotNull
    public <T> T getInstance(Class<T> type) throws DiTransientException {
        return getInstance(new KeyTuple<>(null,type));
    }

    @NotNull
    public <T> T  getInstance(String key, Class<T> type) throws DiTransientException {
        return getInstance(new KeyTuple<>(key,type));
    }

    /**
     * A null can reach here only from an optional session, such as one made by inject or args, and
     * is reported as NullPointerException naming the tuple.
     */
    @NotNull
    public <T> T getInstance(KeyTuple<T> tuple) throws DiTransientException {
        T value=_getInstance(tuple);
        if (value==null)
            throw new NullPointerException(tuple+" returned null");
        return value;
    }
    /**
     * Returns one ThreadLocal per scope of the active adaptor, created on first request through
     * scope.getOr with ThreadLocal.class as the key; throws FatalException when no adaptor is
     * active.
     */
    public <T> ThreadLocal<T> getThreadLocal() {
        if (activeAdaptor==null) {
            throw new FatalException();
        }
        ThreadLocal<T> local = activeAdaptor.scope.getOr(ThreadLocal.class, () -> new ThreadLocal<>());
        return local;
    }

    /**
     * Checks the store directly with the tuple's key as given, without namespace prefixing or the
     * adaptorMap cache.
     */
    public  boolean hasAdaptor(KeyTuple tuple) throws DiTransientException {
         return store.findAdaptor(tuple.key,tuple.type,converterLocator)!=null;
    }
    /**
     * The request is pushed onto requestStack inside the try and popped in finally, so every exit
     * after the push, including the early null returns and exceptions, leaves the stack as it
     * found it. A newly found adaptor is cached and registered with managedSet before its first
     * instance is built, so it is released with the session even if building fails.
     */
    public <T> T _getInstance(KeyTuple<T> tuple) throws DiTransientException {
        DiKeyTuple origTuple = DiKeyTuple.from(tuple);
        if (log.isDebugEnabled())
            log.debug(String.format("%s%s: %s request",StringUtil.repeat("  ",depth),getNamePlus(),origTuple.toString(namespace)));
        // Lookup and cache key carry the namespace, while origTuple keeps the caller's view for
        // messages.
        DiKeyTuple keyTuple = origTuple.prefixNamespace(namespace);
        try {
            requestStack.get().add(new DiPathedTuple(namespace,tuple.key,tuple.type));
            DiPathedAdaptor adaptor = adaptorMap.get(keyTuple);
            if (adaptor == null) {
                adaptor = store.findAdaptor(keyTuple.key, keyTuple.type, converterLocator);
                if (adaptor == null) {
                    if (optional) {
                        return null;
                    }
                    throw new DiNotFoundException(namespace, origTuple);
                }
                adaptorMap.put(keyTuple, adaptor);
                managedSet.add(adaptor);
            }

            // Built through nextSession, so an optional session's adaptor still resolves its own
            // dependencies as required.
            Object instance = adaptor.getInstance(nextSession);
            if (instance == null) {
                if (optional) {
                    return null;
                }
                throw new DiReturnedNullException(namespace, origTuple);
            }
            T typedInstance = null;
            // When ReflectUtil.isSubType accepts the requested type against the instance's class
            // the instance is cast; otherwise the adaptor's converter must convert it, and with no
            // converter a DiCastException is raised.
            if (ReflectUtil.isSubType(keyTuple.type, instance.getClass())) {
                try {
                    typedInstance = ReflectUtil.cast(instance, tuple.getType());
                } catch (CastException ex) {
                    throw new DiCastException(String.format("%s: Cannot cast <%s> to <%s> for intance %s", origTuple.toString(namespace), instance.getClass().getSimpleName(), tuple.getType().getSimpleName(), instance));
                }
            } else {
                DiConverter converter = adaptor.getConverter();
                if (converter == null) {
                    throw new DiCastException(String.format("%s: Cannot cast <%s> to <%s> for intance %s", origTuple.toString(namespace), instance.getClass().getSimpleName(), tuple.getType().getSimpleName(), instance));
                }
                // The converter receives the namespace-prefixed key and the requested type.
                typedInstance = (T) converter.convert(keyTuple.key, instance, keyTuple.type);
            }
            return typedInstance;
        } catch (DiTransientException ex) {
            if (log.isDebugEnabled())
                log.debug(String.format("%s%s: %s %s:%s", StringUtil.repeat("  ",depth),getNamePlus(), origTuple.toString(namespace),ex.getClass().getSimpleName(),ex.getMessage()));
            throw ex;
        } catch (DiFatalException ex) {
            log.error(String.format("%s:%s%n%s",ex.getMessage(),getNamePlus(), DiPathedTuple.toStackTrace(requestStack.get())));
            throw ex;
        } finally {
            requestStack.get().removeLast();
        }
    }

    /**
     * Asks the adaptor for a fresh instance instead of the scoped one. Unlike _getInstance it
     * ignores the optional flag, does not cache or register the adaptor with managedSet, does not
     * touch requestStack and has no converter fallback, so a failed cast becomes DiCastException.
     */
    public <T> T getNewInstance(KeyTuple<T> tuple) throws DiTransientException {
        DiKeyTuple origTuple = DiKeyTuple.from(tuple);

        DiKeyTuple keyTuple = origTuple.prefixNamespace(namespace);
        DiPathedAdaptor adaptor = adaptorMap.get(keyTuple);
        if (adaptor==null) {
            adaptor=store.findAdaptor(keyTuple.key,keyTuple.type,converterLocator);
        }
        if (adaptor==null) {
            throw new DiNotFoundException(namespace,origTuple);
        }
        Object instance = adaptor.getNewInstance(nextSession);
        try {
            return ReflectUtil.cast(instance, tuple.getType());
        } catch (CastException ex) {
            throw new DiCastException(String.format("%s: Cannot cast <%s> to <%s> for intance %s",origTuple.toString(namespace),instance.getClass().getSimpleName(),tuple.getType().getSimpleName(),instance));
        }

    }
    /**
     * Index of the last argument consumed by getArg on this session object; -1 means none yet.
     */
    private int argPos = -1;

    /**
     * Consumes arguments in order, one per call, e.g. with args ("a", 5) getArg(String.class)
     * returns "a", getArg(Integer.class) returns 5 and a third call throws Missing. argPos
     * advances before the checks, so a failed call still uses up its position.
     */
    public <T> T getArg(Class<T> type) {
        argPos++;
        Object[] args = store.getArgs();
        if (args.length<=argPos)
            throw new IllegalArgumentException(String.format("Missing Argumnet #%d <%s>",argPos,type.getSimpleName()));
        if (!type.isInstance(args[argPos])) {
            throw new IllegalArgumentException(String.format("Wrong Argument Type #%d <%s> != %s",argPos,type.getSimpleName(),StringUtil.toStringAndType(args[argPos])));
        }
        return type.cast(args[argPos]);
    }

    /**
     * Collects an adaptor for each visited registration whose type is assignable to searchType,
     * then registers each with managedSet and builds its instance through this session, not
     * nextSession; elements are cast unchecked in visit order.
     */
    public <T> List<T> getAll(final Class<T> searchType) throws DiTransientException {
        final List<DiPathedAdaptor> adaptors=new LinkedList<>();
        store.visit(new DiAdaptorVisitor() {
            @Override
            public boolean visitAdaptor(String namespace, String key, Class type, DiScope scope, DiAdaptorStore localStore) {
                if (searchType.isAssignableFrom(type)) {
                    DiConverter converter = converterLocator.getConverter(type, searchType);
                    DiPathedAdaptor adaptor = new DiPathedAdaptor(new DiPathedTuple(namespace, key, searchType), scope,localStore,converter);
                    adaptors.add(adaptor);
                }
                return false;
            }
        });

        List<T> instances=new ArrayList<>(adaptors.size());
        for(DiPathedAdaptor adaptor:adaptors) {
            addManaged(adaptor);
            instances.add((T)adaptor.getInstance(this));

        }
        return instances;
    }

    public void addManaged(DiManaged managed) {
        managedSet.add(managed);
    }

    /**
     * Ties a Closable's close to session release; commit and rollback do nothing for it. A null
     * argument registers nothing and returns null.
     */
    public <T extends  Closable> T addManaged(final T closable) {
        if (closable==null)  return null;
        DiManaged managed = new DiManaged() {

            @Override
            public void commit() throws DiTransientException {

            }

            @Override
            public void rollback()  throws DiTransientException{

            }

            @Override
            public void release()  throws DiTransientException{
                closable.close();
            }

            @Override
            public String toString() {
                return closable.toString();
            }
        };
        addManaged(managed);
        return closable;
    }

    /**
     * Same for java.io.Closeable; an IOException on close is logged as a warning rather than
     * thrown.
     */
    public <T extends Closeable> T addManaged(final T closeable) {
        if (closeable==null)  return null;
        DiManaged managed = new DiManaged() {

            @Override
            public void commit() throws DiTransientException {

            }

            @Override
            public void rollback()  throws DiTransientException{

            }

            @Override
            public void release()  throws DiTransientException{
                try {
                    closeable.close();
                } catch (IOException ex) {
                    log.warn(ex);
                }
            }

            @Override
            public String toString() {
                return closeable.toString();
            }
        };
        addManaged(managed);
        return closeable;
    }

    /**
     * Deletes the object when the session is released, not on commit or rollback; null is ignored.
     */
    public <T extends Deletable> T deleteOnClose(final T deletable) {
        if (deletable==null)  return null;
        DiManaged managed = new DiManaged() {

            @Override
            public void commit() throws DiTransientException {

            }

            @Override
            public void rollback()  throws DiTransientException{

            }

            @Override
            public void release()  throws DiTransientException{
                deletable.delete();
            }

            @Override
            public String toString() {
                return deletable.toString();
            }
        };
        addManaged(managed);
        return deletable;
    }



    /**
     * Commit, rollback and release act on the DiManagedSet shared by every session derived from
     * the same root, not just on items found through this object.
     */
    public void commit() throws DiTransientException {
        managedSet.commit();

    }

    public void rollback() {
        managedSet.rollback();
    }

    public void release() {
        managedSet.release();
    }

    @Override
    public void close()  {
        release();
    }


    /**
     * Work run by use with a session that is released afterwards.
     */
    public interface DiSessionAction<T> {
        T invoke(@NotNull DiSession session) throws Exception;
    }
}
