/*
 * Keeps a named registry of dependency adaptors, each a key, a class and a scope, and resolves
 * requests for them through sessions built on inner adaptor stores. Every registration method
 * passes through register, which files a handle under its string key and under each interface
 * returned for its class; alias, default and load-listener calls queue request modifiers instead.
 * Other contexts and config sets are attached as nested stores, which are searched after the local
 * entries. Startup must run before a store is handed out: it builds a modifier cache, runs
 * registration listeners in one session, then startup listeners in another. Shutdown runs
 * listeners, closes each scope, recurses into nested stores, and clears the flags and cache so
 * startup can run again.
 */
package welmevia.shared.di;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.KeyTuple;
import welmevia.shared.collection.MultiValueMap;
import welmevia.shared.collection.Pair;
import welmevia.shared.collection.Ref;
import welmevia.shared.concurrent.Cached;
import welmevia.shared.config.ConfigSet;
import welmevia.shared.functor.Fn1;
import welmevia.shared.predicate.Closure;
import welmevia.shared.predicate.Predicate;
import welmevia.shared.reflect.ClassFinder;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DiContext {

	private static final Logger log = Logger.getLogger(DiContext.class);
	/**
	 * Every context built through a Class-taking constructor is appended here; contexts built from
	 * a bare name, such as those made by newMutable, are not. A copy-on-write list lets getAll
	 * readers iterate while other threads add.
	 */
	private static final List<DiContext> masterContextList = new CopyOnWriteArrayList<>();

	public static List<DiContext> getAll() {
		return Collections.unmodifiableList(masterContextList);
	}

	/**
	 * Handles by key, several per key in registration order; used for key-based visits,
	 * whole-registry visits and closing scopes at shutdown.
	 */
	private final MultiValueMap<String, DiAdaptorHandle> adaptorKeys = new MultiValueMap<String, DiAdaptorHandle>() {
		@Override
		public List newList() {
			return new ArrayList<>();
		}
	};
	/**
	 * Handles by key plus interface type; only the first handle registered for a given pair is
	 * kept, so a later registration never replaces an earlier match here.
	 */
	private final Map<DiKeyTuple,DiAdaptorHandle> adaptorDirect = new HashMap<>();

	/**
	 * Request modifiers queued by alias, default and load-listener registration; _registration
	 * hands them to the cache when it builds one.
	 */
	private final List<DiRequestModifierFactory> modifierFactories = new LinkedList<>();
	private final List<NestedDiAdaptorStore> nestedList = new LinkedList<>();

	/**
	 * Receives registration, startup and shutdown callbacks in the order added; register and the
	 * handle's event methods append to it as well.
	 */
	private final List<DiEventListener> eventListeners = new LinkedList<>();
	private final String name;

	private static final int LEV_REG = 0;
	private static final int LEV_REG_SESSION = 1;
	private static final int LEV_STARTUP = 2;
	/**
	 * Three lifecycle flags indexed by LEV_REG, LEV_REG_SESSION and LEV_STARTUP; each guards one
	 * phase so it runs once until shutdown resets all three. The array reference is shared with
	 * contexts created by newMutable, so their phases are flagged together.
	 */
	private volatile boolean[] levelStarted;
	{
		levelStarted = new boolean[]{false,false,false};
	}
	/**
	 * Modifier cache built during registration; null means never started or already shut down, and
	 * findAdaptor refuses to resolve while it is null.
	 */
	private volatile DiCache cache;

	/**
	 * Each given context is attached as a nested store without namespace, in argument order, which
	 * is also the order nested stores are searched.
	 */
	public DiContext(Class where,String usage,DiContext... dependsOnArr) {
		this(where,usage);
		for (DiContext inner:dependsOnArr) {
			dependOn(inner);
		}
	}
	public DiContext(Class where,String usage) {
		// The name is the class's simple name plus ":usage" when usage is given, so Foo.class with
		// "web" gives "Foo:web" and with null just "Foo".
		this(where.getSimpleName() + (usage == null ? "" : ":" + usage));
		masterContextList.add(this);
		if (log.isDebugEnabled()) {
			log.debug(this + ".INIT");
		}
	}

	/**
	 * This constructor neither adds the context to the master list nor logs it.
	 */
	public DiContext(String fullName) {
		this.name = fullName;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return String.format("DiContxt(%s)",name);
	}

	public String toStringVerbose() {
		return newInnerStore().toStringVerbose(0);
	}

	public List<NestedDiAdaptorStore> getNested() {
		return nestedList;
	}

	public void visit(DiContextVisitor visitor) {
		// Visits from a null namespace over an inner store, which does not trigger startup.
		visitor.visitContext(null,newInnerStore());
	}

	public void registerEventListener(DiEventListener listener) {
		eventListeners.add(listener);
	}

	public void registerClasses(Class... types) {
		for (Class type:types) {
			// Each class gets a null key and an instance scope holding null rather than an
			// instance.
			register(null,type,new DiInstanceScope(null));
		}
	}

	public <T> DiAdaptorHandle<T> registerInstance(T value) {
		return registerInstance((String)null,value);
	}

	public <T> DiAdaptorHandle<T> registerInstance(String key,T value) {
		// Stores are rejected as values; the handle type is taken from the value's runtime class,
		// so a null value fails at getClass.
		if (value instanceof DiAdaptorStore) {
			throw new IllegalArgumentException("Value cannot be instance DiAdaptorStore");
		}
		return register(key,(Class<T>) value.getClass(),new DiInstanceScope(value));
	}

	public <T> DiAdaptorHandle<T> registerInstance(KeyTuple<T> tuple,T value) {
		// The value is checked against the tuple's declared type, but the handle registered below
		// still uses the value's runtime class.
		if (!ReflectUtil.isInstance(tuple.type,value)) {
			throw new IllegalArgumentException("Value is not instance");
		}
		return registerInstance(tuple.key, value);
	}

	public <T> DiAdaptorHandle<T> registerRequestAuto(Class<T> type) {
		return registerRequest(type,new DiFactoryAuto<>(type));
	}

	public <T> DiAdaptorHandle<T> registerRequest(Class<T> type,DiAdaptor<T> adaptor) {
		return register(null,type,new DiRequestScope(adaptor));
	}

	public <T> DiAdaptorHandle<T> registerRequest(String key,Class<T> type,DiAdaptor<T> adaptor) {
		return register(key,type,new DiRequestScope(adaptor));
	}

	public <T> DiAdaptorHandle<T> registerRequest(KeyTuple<T> tuple,DiAdaptor<T> adaptor) {
		return register(tuple.key, tuple.type, new DiRequestScope(adaptor));
	}

	public <T> DiAdaptorHandle<T> registerCachedAuto(TimeDelta reloadDelta,Class<T> type) {
		return registerCached(reloadDelta,type,new DiFactoryAuto<>(type));
	}

	public <T> DiAdaptorHandle<T> registerCached(TimeDelta reloadDelta,Class<T> type,DiAdaptor<T> adaptor) {
		return register(null,type,new DiCachedScope(reloadDelta,adaptor));
	}

	public <T> DiAdaptorHandle<T> registerCached(TimeDelta reloadDelta,String key,Class<T> type,DiAdaptor<T> adaptor) {
		return register(key, type, new DiCachedScope(reloadDelta,adaptor));
	}

	public <T> DiAdaptorHandle<T> registerCached(TimeDelta reloadDelta,KeyTuple<T> tuple,DiAdaptor<T> adaptor) {
		return register(tuple.key, tuple.type, new DiCachedScope(reloadDelta,adaptor));
	}

	public <T> DiAdaptorHandle<T> registerThreadAuto(Class<T> type) {
		return registerThread(type,new DiFactoryAuto<>(type));
	}

	public <T> DiAdaptorHandle<T> registerThread(Class<T> type,DiAdaptor<T> adaptor) {
		return register(null,type,new DiThreadScope<T>(adaptor));
	}

	public <T> DiAdaptorHandle<T> registerThread(String key,Class<T> type,DiAdaptor<T> adaptor) {
		return register(key,type,new DiThreadScope<>(adaptor));
	}

	public <T> DiAdaptorHandle<T> registerThread(KeyTuple<T> tuple,DiAdaptor<T> adaptor) {
		return register(tuple.key, tuple.type, new DiThreadScope<T>(adaptor));
	}

	public <T> DiAdaptorHandle<T> registerSessionAuto(String key,Class<T> type) {
		return registerSession(key,type,new DiFactoryAuto<>(type));
	}

	public <T> DiAdaptorHandle<T> registerSession(String key,Class<T> type,DiAdaptor<T> adaptor) {
		// The session scope receives the key as given, whereas registerUserSession substitutes the
		// class name when the key is null.
		return register(key,type,new DiUserSessionScope<>(key,adaptor));
	}

	public <T> DiAdaptorHandle<T> registerSession(KeyTuple<T> tuple,DiAdaptor<T> adaptor) {
		return register(tuple.key, tuple.type, new DiUserSessionScope<T>(tuple.key, adaptor));
	}

	public <T> DiAdaptorHandle<T> registerSingletonAuto(Class<T> type) {
		return registerSingleton(type,new DiFactoryAuto<>(type));
	}

	public <T> DiAdaptorHandle<T> registerSingleton(Class<T> type,DiAdaptor<T> adaptor) {
		return register(null,type,new DiSingletonScope<>(adaptor));
	}

	public <T> DiAdaptorHandle<T> registerSingleton(String key,Class<T> type,DiAdaptor<T> adaptor) {
		return register(key,type,new DiSingletonScope<>(adaptor));
	}

	public <T> DiAdaptorHandle<T> registerSingleton(KeyTuple<T> tuple,DiAdaptor<T> adaptor) {
		return register(tuple.key, tuple.type, new DiSingletonScope<>(adaptor));
	}

	public <T> void registerScopedSingleton(Class<T> type,DiInstanceFactory scopeFunction,DiAdaptor<T> adaptor) {
		registerScopedSingleton(null, type, scopeFunction, adaptor);
	}

	public <T> void registerScopedSingleton(String key,Class<T> type,DiInstanceFactory scopeFunction,DiAdaptor<T> adaptor) {
		register(key, type, new DiKeyedSingletonScope<>(scopeFunction,adaptor));
	}

	public <T> void registerUserSession(Class<T> type,DiAdaptor<T> adaptor) {
		// The result is discarded; the call only dereferences type, so a null type fails here with
		// NullPointerException before delegating.
		type.getName();
		registerUserSession(null, type, adaptor);
	}

	public <T> void registerUserSession(String key,Class<T> type,DiAdaptor<T> adaptor) {
		// A null key makes the session scope use the fully qualified class name, while the handle
		// itself keeps the null key.
		register(key,type,new DiUserSessionScope<>(key == null ? type.getName() : key,adaptor));
	}


	public <T> DiAdaptorHandle<T> register(String key, Class<T> type, DiScope scope) {
		DiAdaptorHandle<T> handle = new DiAdaptorHandle<>(key,type,scope);

		// The handle is stored under its key, even a null one, before the per-interface entries
		// are added.
		adaptorKeys.put(key,handle);
		//put in direct and registered by interface
		for (Class superType:ReflectUtil.getAllInterfaces(type)) {
			DiKeyTuple tuple = new DiKeyTuple(key,superType);
			CollectionUtil.putIfAbsent(adaptorDirect,tuple,handle);
		}
		// A startup-listening adaptor is wrapped as an event listener only when its scope allows
		// it; otherwise the error is logged and the handle is still returned.
		if (scope.getAdaptor() instanceof DiStartupListener) {
			if (!scope.isStartupListeningAllowed()) {
				log.error(handle + " Scope does not allow listening to startup/shutown events");
			} else {
				DiStartupListenerApplied applied = new DiStartupListenerApplied(handle,(DiStartupListener)scope.getAdaptor());
				eventListeners.add(applied);
				// After startup has run, registering a startup-listening adaptor raises
				// FatalException; the wrapper was already appended above.
				if (levelStarted[LEV_STARTUP]) {
					throw new FatalException("Already StartedUp! ");
				}
			}
		}
		return handle;
	}

	public <T> void registerLoadListener(Class<T> type,DiLoadListener<T> listener) {
		registerLoadListener(null,type,listener);
	}

	public <T> void registerLoadListener(String key,Class<T> type,DiLoadListener<T> listener) {
		// Load listeners become request modifiers bound to the exact key and type.
		modifierFactories.add(new DiLoadListenerRequestModifier(new DiKeyTuple(key,type),listener));
	}

	public void registerRegistrationListenerForType(Class type,DiRegistrationEventListener listener) {
		// The predicate matches classes of the given type; the listener fires for each matching
		// registered adaptor during the registration phase.
		Predicate<Class> predicate = new ClassFinder().whereIsA(type);
		registerRegistrationListenerFor(predicate, listener);
	}

	public void registerRegistrationListenerForAnnotation(Class<? extends Annotation> annType,DiRegistrationEventListener listener) {
		Predicate<Class> predicate = new ClassFinder().whereHasAnnotation(annType);
		registerRegistrationListenerFor(predicate, listener);
	}

	public void registerRegistrationListenerFor(Predicate<Class> predicate,DiRegistrationEventListener listener) {
		eventListeners.add(new RegistrationEventListenerApplied(predicate,listener));
	}

	public void registerAlias(String currentKey,Class type,String newKey) {
		// Only appends to the modifier list; the modifiers reach lookups through the cache that
		// _registration builds.
		modifierFactories.add(new DiAliasRequestModifierFactory(currentKey,type,newKey));
	}

	public void registerDefault(String key,String defKey,Class type) {
		// Queues a key-alternate modifier for key, defKey and type; findAdaptor follows the
		// alternate paths that modifiers supply.
		modifierFactories.add(new DiKeyAlternateRequestModifier(key,defKey,type));
	}

	public void alias(String currentKey,Class type,String newKey) {
		registerAlias(currentKey,type,newKey);
	}

	public void registerConfig(Ref<ConfigSet> configSet) {
		dependOn(configSet);
	}

	public void registerConfig(ConfigSet configSet) {
		dependOn(configSet);
	}

	public NestedDiAdaptorStore dependOn(DiContext context) {
		return dependOn(null,context);
	}

	public NestedDiAdaptorStore dependOn(String namespace,DiContext nextedContext) {
		// The nested context contributes its inner store, which does not start it; the containing
		// store forwards alias registrations from the nested side back to this context.
		NestedDiAdaptorStore nestedStore = new NestedDiAdaptorStore(namespace,new ContainingAdaptorStore(), nextedContext.newInnerStore());
		nestedList.add(nestedStore);
		return nestedStore;
	}

	public void dependOn(Ref<ConfigSet> configSet) {
		dependOn(null, configSet);
	}

	public void dependOn(ConfigSet configSet) {
		dependOn(null, configSet);
	}

	public void dependOn(String namespace, ConfigSet configSet) {
		// A plain config set is wrapped with Cached.value so both overloads share the Ref-based
		// path.
		dependOn(namespace,Cached.value(configSet));
	}

	public void dependOn(String namespace,Ref<ConfigSet> configSetCached) {
		// Config entries are served through a config-set store, nested the same way as a context.
		NestedDiAdaptorStore nestedStore = new NestedDiAdaptorStore(namespace,new ContainingAdaptorStore(),new ConfigSetDiAdaptorStore(configSetCached));
		nestedList.add( nestedStore);
	}

	/**
	 * Synchronized and idempotent: the first call sets LEV_REG and runs three phases in order on a
	 * fresh store, and later calls return at once until shutdown clears the flag. The cache is
	 * built first because findAdaptor refuses to run without it, and the two sessions that follow
	 * resolve adaptors.
	 */
	public synchronized void startup() {
		if (levelStarted[LEV_REG]) {
			return;
		}
		levelStarted[LEV_REG] = true;
		AdaptorStore base = new AdaptorStore();
		base._registration(null);

		// Each phase gets its own session, released in finally even when a listener throws a fatal
		// exception.
		DiSession session = DiSession.newSession(base,"registration");
		try {
			base._registrationWithSession(session, null);
		} finally {
			session.release();
		}
		DiSession startupSession = DiSession.newSession(base,"startup");
		try {
			base._startup(startupSession,null);
		} finally {
			startupSession.release();
		}
	}


	/**
	 * Does nothing unless startup ran; otherwise shuts down on a fresh store, which also resets
	 * every flag and the cache.
	 */
	public synchronized void shutdown() {
		if (!levelStarted[LEV_REG]) {
			return;
		}
		AdaptorStore root = new AdaptorStore();
		DiSession session = DiSession.newSession(root,"startup");
		try {
			root._shutdown(session,null);
		} finally {
			session.release();
		}
	}

	@NotNull
	public DiSession newSession(Class usage) {
		return newSession(usage,null);
	}

	@NotNull
	public DiSession newSession(Class usage,String name) {
		// The session name is ReflectUtil's string for the class, with ".name" appended when a
		// name is given.
		return newSession(ReflectUtil.toString(usage) + (name == null ? "" : "." + name));
	}

	@NotNull
	public DiSession newSession(String usage) {
		return DiSession.newSession(newStore(),usage);
	}

	@NotNull
	public DiAdaptorStore newStore() {
		// This check runs without the lock; startup repeats it under its lock, so concurrent first
		// calls start the context only once.
		if (!levelStarted[LEV_REG]) {
			startup();
		}
		return new AdaptorStore();
	}

	/**
	 * Handle adaptors resolve through stores like this, which skip the local direct map and search
	 * nested stores only.
	 */
	private DiAdaptorStore newStoreForOverride() {
		AdaptorStore store = new AdaptorStore();
		store.skipLocal = true;
		return store;
	}

	/**
	 * Unlike newStore, this never triggers startup, so nesting, visiting and printing can happen
	 * before the lifecycle runs.
	 */
	private InnerDiAdaptorStore newInnerStore() {
		return new AdaptorStore();
	}

	public <T> T get(KeyTuple<T> key) {
		return get(key.key,key.type);
	}

	public <T> T get(String name,Class<T> type) {
		// The session is named after this context's class and the key, and try-with-resources
		// closes it; transient resolution failures are rethrown unchecked.
		try (DiSession session = newSession(getClass(),name)) {
			return session.getInstance(name,type);
		} catch (DiTransientException e) {
			throw new RuntimeException(e);
		}
	}

	@NotNull
	public <T> Ref<T> ref(Class usage,Class<T> type) {
		return ref(usage,null,type);
	}

	@NotNull
	public <T> Ref<T> ref(Class usage,String name,Class<T> type) {
		return ref(usage,name,type,null);
	}

	@NotNull
	public <T> Ref<T> ref(Class usage,String name,Class<T> type,T defaultValue) {
		// The ref is named after the using class's simple name and resolves through a factory
		// source that creates a store on demand.
		return new DiRef<>(usage.getSimpleName(),getFactorySource(name,type,defaultValue));
	}

	public <T> T use(Class usingClass,String subName,DiSession.DiSessionAction<T> action) throws Exception {
		DiSession session = newSession(usingClass,subName);
		try {
			return action.invoke(session);
		} finally {
			session.release();
		}
	}

	public void withSession(Class usingClass,String subName,Closure<DiSession> action) throws Exception {
		DiSession session = newSession(usingClass,subName);
		try {
			action.execute(session);
		} finally {
			session.release();
		}
	}

	public <T> T useSession(Class usingClass,String subName,Fn1<DiSession,T> action) throws Exception {
		DiSession session = newSession(usingClass,subName);
		try {
			return action.invoke(session);
		} finally {
			session.release();
		}
	}

	public void withSessionRetry(Class usingClass,String subName,int retryCount,Closure<DiSession> action) throws Exception {
		Exception lastEx = null;
		// Each attempt opens a fresh session; the first success returns and only the last failure
		// is thrown. With retryCount zero or less the loop never runs, lastEx stays null and the
		// throw raises NullPointerException.
		for (int i=0; i<retryCount; ++i) {
			try {
				withSession(usingClass,subName,action);
				return;
			} catch (Exception ex) {
				lastEx = ex;
			}
		}
		throw lastEx;
	}

	public void withSessionRetryLogError(Class usingClass,String subName,int retryCount,Closure<DiSession> action) {
		try {
			withSessionRetry(usingClass,subName,retryCount,action);
		} catch (Exception ex) {
			// Every failure, including the final retry's, ends here as a logged error naming the
			// class and subName, so callers never receive the exception.
			log.error(String.format("Failed %s.%s",usingClass.getSimpleName(),subName),ex);
		}
	}


	public <T> FactorySource<T> getFactorySource(Class<T> type) {
		return getFactorySource(null,type);
	}

	public <T> FactorySource<T> getFactorySource(String key,Class<T> type) {
		return getFactorySource(key,type,null);
	}

	public <T> FactorySource<T> getFactorySource(String key,Class<T> type,T defaultValue) {
		// newStore is passed as a supplier, so startup is deferred until the source first needs a
		// store.
		return new DiFactorySource<>(this::newStore,new DiKeyTuple(key,type),defaultValue);
	}

	public DiPathedAdaptor getAdaptor(Class type) {
		return getAdaptor(null,type);
	}

	public DiPathedAdaptor getAdaptor(String key, Class type) {
		// With no converter locator, findAdaptor never tries the convert-by-key fallback for these
		// lookups.
		return newStore().findAdaptor(key,type,null);
	}

	public DiPathedAdaptor getAdaptor(KeyTuple tuple) {
		return getAdaptor(tuple.key,tuple.type);
	}

	/**
	 * Handed to nested stores so alias registrations they make land in this context's modifier
	 * list.
	 */
	private class ContainingAdaptorStore implements ContainingDiAdaptorStore {

		@Override
		public void registerAlias(String currentKey,Class type,String newKey) {
			DiContext.this.registerAlias(currentKey, type, newKey);
		}
	}


	/**
	 * Store view of this context; all state except args and skipLocal lives in the enclosing
	 * context, so every store of one context shares its registry, flags and cache.
	 */
	private class AdaptorStore implements MutableDiAdaptorStore,InnerDiAdaptorStore {

		private Object[] args = new Object[0];
		private boolean skipLocal = false;

		@Override
		public String toString() {
			return String.format("DiAdaptorStore(%s)",name);
		}

		@Override
		public MutableDiAdaptorStore newMutable() {
			// The child shares this context's flag array and current cache and nests this context,
			// so its own injected instances are found before this context's adaptors. Since the
			// flag array is shared, the child's newStore sees LEV_REG already set and does not
			// start again.
			DiContext context = new DiContext(name);
			context.levelStarted = DiContext.this.levelStarted;
			context.cache = DiContext.this.cache;
			context.dependOn(DiContext.this);
			return (MutableDiAdaptorStore)context.newStore();
		}

		@Override
		public void inject(String key, Object instance) {
			// Registers into the enclosing context, so every store of that context sees the
			// injected instance.
			registerInstance(key, instance);
		}

		@Override
		public void args(Object[] args) {
			this.args = args;
		}

		@Override
		public Object[] getArgs() {
			return args;
		}

		@Override
		public <T> DiPathedAdaptor<T> findAdaptor(String key, Class<T> type, DiConverterLocator castHandler) {
			if (cache == null) {
				throw new DiFatalException(name + ": Does not have startUpCache, was never started");
			}
			DiPathedTuple path = new DiPathedTuple(null,key,type);
			do {
				// The cache may rewrite the requested path and returns the modifiers that apply to
				// the resulting path.
				Pair<DiPathedTuple,List<DiRequestModifier>> pair = cache.getModifiersAndEffectPath(path);
				path = pair.first;
				List<DiRequestModifier> modifiers = pair.second;
				DiPathedAdaptor adaptor = _getByPathAndType(path);
				// Only keyed lookups given a converter locator fall back to any adaptor under the
				// same key whose type can be converted.
				if (adaptor == null && key != null && castHandler != null) {
					adaptor = findFirstByKey(path.getKey(),path.getType(),castHandler);
				}
				// Modifiers may wrap or supply the adaptor even when the plain lookup found none.
				adaptor = DiCache.effectAdaptor(modifiers,adaptor);
				if (adaptor != null) {
					return adaptor;
				}
				// A null alternate ends the search with no adaptor; otherwise the loop repeats
				// with the new path.
				path = DiCache.getAlternate(modifiers,path);
				if (path == null) {
					return null;
				}
			} while (true);
		}


		public DiPathedAdaptor findFirstByKey(String key,Class destType,DiConverterLocator converterLocator) {
			// A one-element array lets the lambda hand back its match; the visitor returns true on
			// the first convertible adaptor, which stops the visit.
			DiPathedAdaptor[] adaptorRef = {null};
			visitByKey(key,
						(namespace,visitedKey,sourceType,scope,localStore) -> {
							DiConverter converter = converterLocator.getConverter(sourceType,destType);
							if (converter != null) {
								// The resulting tuple takes the visited namespace and key but the
								// requested destination type, and carries the converter.
								adaptorRef[0] = new DiPathedAdaptor<>(new DiPathedTuple(namespace,visitedKey,destType),scope,localStore,converter);
								return true;
							}
							return false;
						});
			return adaptorRef[0];
		}

		@Override
		public void visitByKey(String key, DiAdaptorVisitor visitor) {
			_visitByKey(new DiPathedTuple(null,key,null),visitor);
		}

		@Override
		public void visit(DiAdaptorVisitor visitor) {
			_visitAll((String)null,visitor);
		}

		@Override
		public String getName() {
			return DiContext.this.getName();
		}

		@Override
		public String toStringVerbose(int depth) {
			StringBuilder b = new StringBuilder();
			b.append(name);
			// Nested stores are listed inside braces, indented two spaces per level; at depth 0
			// with one nested store this gives the name, "{", two spaces plus that store's depth-2
			// text, then "}".
			if (nestedList.isEmpty()) {
				b.append("\n");
			} else {
				b.append("{\n");
				for (NestedDiAdaptorStore nested:nestedList) {
					b.append(StringUtil.repeat("  ",depth+1)).append(nested.toStringVerbose(depth+2));
				}
				b.append(StringUtil.repeat("  ",depth)).append("}\n");
			}
			return b.toString();
		}

		@Override
		public void visitLocalAdaptors(String namespace, DiAdaptorVisitor visitor) {
			// Only this context's own handles are visited, and no local store is passed to the
			// visitor.
			for (String key : adaptorKeys.keySet()) {
				for (DiAdaptorHandle handle : adaptorKeys.getList(key)) {
					visitor.visitAdaptor(namespace,key,handle.type,handle.scope,null);
				}
			}
		}

		@Override
		public List<NestedDiAdaptorStore> getNested() {
			return DiContext.this.getNested();
		}

		@Override
		public DiCache _registration(String namespace) {
			// An existing cache is returned as is, so a context nested under several parents
			// builds its cache once.
			if (cache != null) {
				return cache;
			}
			cache = new DiCache();
			cache.registerModifiers(namespace, modifierFactories);
			// onRegistrationSelf runs before nested caches are merged; each listener class in this
			// file leaves it empty.
			for (DiEventListener listener:eventListeners) {
				listener.onRegistrationSelf();
			}


			for (NestedDiAdaptorStore nestedStore:nestedList) {
				DiCache nestedCached = nestedStore._registration(namespace);
				cache.merge(nestedCached);
			}
			return cache;
		}

		@Override
		public void _registrationWithSession(DiSession session, String namespace) {
			// Nested stores run their registration listeners before this context's own listeners.
			if (levelStarted[LEV_REG_SESSION]) {
				return;
			}
			levelStarted[LEV_REG_SESSION] = true;
			for (NestedDiAdaptorStore nestedStore:nestedList) {
				nestedStore._registrationWithSession(session,namespace);
			}
			DiSession sessionForNamespace = session.namespaced(namespace);
			for (DiEventListener listener:eventListeners) {
				// Only the two fatal exception types stop the phase; any other listener failure is
				// logged and the remaining listeners still run.
				try {
					listener.onRegistration(sessionForNamespace);
				} catch (DiFatalException ex) {
					throw ex;
				} catch (FatalException ex) {
					throw ex;
				} catch (Exception ex) {
					log.error("Error on registration of:" + listener,ex);
				}
			}
		}

		@Override
		public void _startup(DiSession session,String namespace) {
			if (levelStarted[LEV_STARTUP]) {
				return;
			}
			levelStarted[LEV_STARTUP] = true;
			// As with registration, nested stores start before this context's listeners.
			for (NestedDiAdaptorStore nestedStore:nestedList) {
				nestedStore._startup(session,namespace);
			}
			DiSession sessionForNamespace = session.namespaced(namespace);
			for (DiEventListener listener:eventListeners) {
				try {
					listener.onStartup(sessionForNamespace);
				} catch (DiFatalException ex) {
					throw ex;
				} catch (FatalException ex) {
					throw ex;
				} catch (Exception ex) {
					log.error("Error on startup of:" + listener,ex);
				}
			}
		}

		@Override
		public void _shutdown(DiSession session,String namespace) {
			// The order is the reverse of startup: this context's listeners first, then its
			// scopes, then nested stores.
			DiSession sessionForNamespace = session.namespaced(namespace);
			for (DiEventListener listener:eventListeners) {
				try {
					listener.onShutdown(sessionForNamespace);
				} catch (DiFatalException ex) {
					throw ex;
				} catch (FatalException ex) {
					throw ex;
				} catch (Exception ex) {
					log.error("Error on shutdown of:" + listener,ex);
				}
			}
			for (List<DiAdaptorHandle> adaptorList:adaptorKeys.valueList()) {
				for (DiAdaptorHandle handle:adaptorList) {
					DiPathedAdaptor adaptor = handle.toPathedAdaptor(namespace);
					// A transient failure closing one scope is logged as a warning and the
					// remaining scopes are still closed.
					try {
						adaptor.shutdownScope();
					} catch (DiTransientException ex) {
						log.warn("Error shutting down",ex);
					}
				}
			}
			for (NestedDiAdaptorStore nestedStore:nestedList) {
				nestedStore._shutdown(session,namespace);
			}

			// Clearing all flags and the cache lets startup run again from scratch; contexts
			// sharing this flag array are reset too.
			levelStarted[LEV_REG] = false;
			levelStarted[LEV_REG_SESSION] = false;
			levelStarted[LEV_STARTUP] = false;
			cache = null;
		}

		@Override
		public DiPathedAdaptor _getByPathAndType(DiPathedTuple path) {
			DiPathedAdaptor adaptor = null;
			// An override store skips the direct map and goes straight to nested stores, returning
			// the first hit in nesting order.
			if (!skipLocal) {
				DiAdaptorHandle handle = adaptorDirect.get(path);
				if (handle != null) {
					adaptor = handle.toPathedAdaptor(path);
				}
			}
			if (adaptor == null) {
				for (NestedDiAdaptorStore subStore:nestedList) {
					adaptor = subStore._getByPathAndType(path);
					if (adaptor != null) {
						break;
					}
				}
			}
			return adaptor;
		}

		@Override
		public boolean _visitByKey(DiPathedTuple path, DiAdaptorVisitor visitor) {
			// Local handles under the key are offered first with this store as the local store,
			// then nested stores; the first visitor returning true stops the whole walk.
			for (DiAdaptorHandle handle : adaptorKeys.getList(path.getKey())) {
				if (visitor.visitAdaptor(path.getNamespace(),handle.key,handle.type,handle.scope,this)) {
					return true;
				}
			}
			for (NestedDiAdaptorStore subStore:nestedList) {
				if (subStore._visitByKey(path,visitor)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean _visitAll(String namespace, DiAdaptorVisitor visitor) {
			// Same order as the keyed visit, but over every key; a true result from the visitor
			// stops the walk.
			for (List<DiAdaptorHandle> list : adaptorKeys.valueList()) {
				for (DiAdaptorHandle handle : list) {
					if (visitor.visitAdaptor(namespace,handle.key,handle.type,handle.scope,this)) {
						return true;
					}
				}
			}
			for (NestedDiAdaptorStore nestedStore:nestedList) {
				if (nestedStore._visitAll(namespace, visitor)) {
					return true;
				}
			}
			return false;
		}

	}


	/**
	 * Returned by every register call; its listener methods return the handle so calls can be
	 * chained.
	 */
	public final class DiAdaptorHandle<T> {
		private final String key;
		private final Class<T> type;
		private final DiScope scope;

		public DiAdaptorHandle(String key, Class<T> type, DiScope scope) {
			this.key = key;
			this.type = type;
			this.scope = scope;
		}

		@Override
		public String toString() {
			if (key != null) {
				// For example, key db, type DataSource and a singleton scope print as the quoted
				// key, then <DataSource>, then DiSingletonScope.
				return String.format("\"%s\"<%s> %s",key,type.getSimpleName(),scope.getClass().getSimpleName());
			}
			return String.format("<%s> %s",type.getSimpleName(),scope.getClass().getSimpleName());
		}

		public DiPathedAdaptor<T> toPathedAdaptor(DiPathedTuple path) {
			return toPathedAdaptor(path.getNamespace());
		}

		public DiPathedAdaptor<T> toPathedAdaptor(String namespace) {
			// The adaptor resolves its dependencies through an override store, which searches only
			// nested stores, and carries no converter.
			return new DiPathedAdaptor<T>(new DiPathedTuple(namespace,key,type),scope,newStoreForOverride(),null);
		}


		public <E> DiAdaptorHandle<T> forEachClass(Class<E> type,DiRegistrationListener<E,T> listener) {
			Predicate<Class> predicate = new ClassFinder().whereIsA(type);
			return forEach(predicate, listener);
		}

		public <E> DiAdaptorHandle<T> forEachAnnotation(Class<? extends Annotation> annotationType,DiRegistrationListener<E,T> listener) {
			Predicate<Class> predicate = new ClassFinder().whereHasAnnotation(annotationType);
			return forEach(predicate, listener);
		}

		public <E> DiAdaptorHandle<T> forEach(Predicate<Class> predicate,DiRegistrationListener<E,T> listener) {
			// The listener is bound to this handle's key and type; during registration the
			// handle's instance is resolved and told of each registered class matching the
			// predicate.
			eventListeners.add(new RegistrationListenerApplied(new DiKeyTuple(key,type),predicate,listener));
			return this;
		}

		public DiAdaptorHandle<T> onStartup(DiEventHandler<T> listener) {
			// Each event method adds a listener that fetches this handle's instance in the event
			// session; the listener's own callbacks dispatch only startup and shutdown.
			eventListeners.add(new DiEventHandlerAdaptor(this,listener,DiEventHandler.DiAction.STARTUP));
			return this;
		}

		public DiAdaptorHandle<T> onShutdown(DiEventHandler<T> listener) {
			eventListeners.add(new DiEventHandlerAdaptor(this,listener,DiEventHandler.DiAction.SHUTDOWN));
			return this;
		}

		public DiAdaptorHandle<T> onCommit(DiEventHandler<T> listener) {
			eventListeners.add(new DiEventHandlerAdaptor(this,listener,DiEventHandler.DiAction.COMMIT));
			return this;
		}
	}


	private static final class RegistrationListenerApplied implements DiEventListener {
		private final DiKeyTuple listenerTuple;
		private final Predicate<Class> predicate;
		private final DiRegistrationListener listener;

		private RegistrationListenerApplied(DiKeyTuple listenerTuple,Predicate<Class> predicate,DiRegistrationListener listener) {
			this.listenerTuple = listenerTuple;
			this.predicate = predicate;
			this.listener = listener;
		}

		@Override
		public String toString() {
			return listenerTuple.toString();
		}

		@Override
		public void onRegistrationSelf() {

		}

		@Override
		public void onRegistration(DiSession session) throws DiTransientException {
			// The handler is resolved before any class is visited, so a failure resolving it
			// propagates before the listener sees anything.
			Object handler = session.getInstance(listenerTuple.getKey(),listenerTuple.getType());
			// The visitor always returns false, so every adaptor in the store and its nested
			// stores is checked; each match gets a factory source for its namespace-joined key.
			DiAdaptorVisitor visitor = (namespace,key,type,scope,localStore) -> {
				if (predicate.matches(type)) {
					DiKeyTuple objectTuple = new DiKeyTuple(DiUtil.join(namespace,key),type);
					FactorySource source = new DiFactorySource(session.getStore(),objectTuple);
					listener.onDiRegistration(key,type,source,handler);
				}
				return false;
			};
			session.getStore().visit(visitor);
		}

		@Override
		public void onStartup(DiSession session) throws DiTransientException {

		}

		@Override
		public void onShutdown(DiSession session) throws DiTransientException {

		}
	}

	private static final class RegistrationEventListenerApplied implements DiEventListener {
		private final Predicate<Class> predicate;
		private final DiRegistrationEventListener listener;

		private RegistrationEventListenerApplied(Predicate<Class> predicate,DiRegistrationEventListener listener) {
			this.predicate = predicate;
			this.listener = listener;
		}


		@Override
		public void onRegistrationSelf() {

		}

		@Override
		public void onRegistration(DiSession session) throws DiTransientException {
			// Listeners get a session without namespace together with the namespace-joined key, so
			// they can look the adaptor up from the root.
			DiSession baseSession = session.namespaced(null);
			DiAdaptorVisitor visitor = (namespace,key,type,scope,localStore) -> {
				if (predicate.matches(type)) {
					String fullKey = DiUtil.join(namespace,key);
					listener.onDiRegistration(fullKey,type,baseSession);
				}
				return false;
			};
			session.getStore().visit(visitor);
		}

		@Override
		public void onStartup(DiSession session) throws DiTransientException {

		}

		@Override
		public void onShutdown(DiSession session) throws DiTransientException {

		}
	}

	private static final class DiStartupListenerApplied implements DiEventListener {
		private final DiAdaptorHandle handle;
		private final DiStartupListener listener;


		private DiStartupListenerApplied(DiAdaptorHandle handle,DiStartupListener listener) {
			this.handle = handle;
			this.listener = listener;
		}

		@Override
		public void onRegistrationSelf() {

		}

		@Override
		public void onRegistration(DiSession session) throws DiTransientException {
			// The instance comes through the handle's scope in the session's namespace; a
			// transient failure is logged as a warning and does not stop the phase.
			DiPathedAdaptor adaptor = handle.toPathedAdaptor(session.getNamespace());
			try {
				Object instance = adaptor.getInstance(session);
				listener.onRegistration(session,instance);
			} catch (DiTransientException ex) {
				log.warn("Error onRegistration",ex);
			}
		}

		@Override
		public void onStartup(DiSession session) throws DiTransientException {
			DiPathedAdaptor adaptor = handle.toPathedAdaptor(session.getNamespace());
			try {
				Object instance = adaptor.getInstance(session);
				listener.onStartup(session,instance);
			} catch (DiTransientException ex) {
				log.warn("Error onStartup",ex);
			}
		}

		@Override
		public void onShutdown(DiSession session) throws DiTransientException {
			DiPathedAdaptor adaptor = handle.toPathedAdaptor(session.getNamespace());
			try {
				// Every instance the scope currently holds is shut down, skipping nulls; any
				// exception is printed and rethrown, and _shutdown logs it there unless it is one
				// of the two fatal types.
				List<Object> instances = adaptor.getAllInstances();
				for (Object instance:instances) {
					if (instance != null) {
						System.err.println("Shutting down " + listener.toString());
						listener.onShutdown(instance);
					}
				}
			} catch (Exception e) {
				System.err.println("Error onShutdown");
				e.printStackTrace();
				throw e;
			}
		}
	}

	private static final class DiEventHandlerAdaptor implements DiEventListener {
		private final DiAdaptorHandle handle;
		private final DiEventHandler handler;
		private final DiEventHandler.DiAction action;

		private DiEventHandlerAdaptor(DiAdaptorHandle handle,DiEventHandler handler,DiEventHandler.DiAction action) {
			this.handle = handle;
			this.handler = handler;
			this.action = action;
		}

		@Override
		public void onRegistrationSelf() {

		}

		@Override
		public void onRegistration(DiSession session) throws DiTransientException {

		}

		@Override
		public void onStartup(DiSession session) throws DiTransientException {
			onEvent(session, DiEventHandler.DiAction.STARTUP);
		}

		@Override
		public void onShutdown(DiSession session) throws DiTransientException {
			onEvent(session, DiEventHandler.DiAction.SHUTDOWN);
		}

		public void onEvent(DiSession session,DiEventHandler.DiAction forAction) {
			// Only the action chosen at registration triggers the handler; a COMMIT handler runs
			// only when onEvent is called with COMMIT, which the startup and shutdown callbacks
			// never do.
			if (forAction == action) {
				DiPathedAdaptor adaptor = handle.toPathedAdaptor(session.getNamespace());
				try {
					Object instance = adaptor.getInstance(session);
					handler.onEvent(session,instance,forAction);
				} catch (DiTransientException ex) {
					log.error("Error " + forAction,ex);
				}
			}
		}
	}
}
