/*
 * Builds one combined ConfigSet from an ordered chain of named LoaderNodes. addConfigSet appends
 * one node per new name, in call order, and a node may hold a set given directly, a placeholder
 * filled later, or a list of Callable loaders tried in turn. The first get() loads the head node,
 * which loads its successor and links it with setNext, and so on down the chain, so the result is
 * the head with every later set chained behind it. All nodes must be added before that load,
 * because appending behind a loaded tail is refused. reset drops the combined result and the
 * loader-built sets so the next get() rebuilds them.
 */
package welmevia.shared.config;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.Ref;
import welmevia.shared.collection.Resetable;
import welmevia.shared.collection.Result;
import welmevia.shared.concurrent.Cached;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConfigSetLoader implements Ref<ConfigSet>, Resetable {

    /**
     * Name index used both to reject duplicate names and for get(String) lookups; the chain order
     * itself is kept through first, last and LoaderNode.next.
     */
    private ConcurrentMap<String, LoaderNode> nameToNode = new ConcurrentHashMap<>();
    private volatile LoaderNode first;
    private volatile LoaderNode last;
    private volatile ConfigSet configSet; // the complete configset


    /**
     * When the name is already registered, the node held by the result is returned and the chain
     * is left untouched, so callers can use this as get-or-create. A new node is linked after
     * last; if last has already been loaded it would never link a successor, so the new node is
     * taken out of the index again and an IllegalStateException is thrown.
     */
    public synchronized LoaderNode addConfigSet(String name){
        LoaderNode node = new LoaderNode(name);
        Result<LoaderNode> result = CollectionUtil.putIfAbsentSuccess(nameToNode,name,node);
        node = result.get();
        if(result.isSuccessful()) {
            if(first == null){
                first = node;
            }
            // link to previous
            if (last != null) {
                if (last.isLoaded()) {
                    nameToNode.remove(name, node);
                    throw new IllegalStateException("Last configSet is already loaded");
                }
                last.next = node;
            }
            last = node;
        }
        return node;
    }
    

    /**
     * Creates and appends a node when the name is unknown, exactly like addConfigSet.
     */
    public LoaderNode getConfigSetLoader(String name){
        return addConfigSet(name);
    }
    
    public void setConfigSet(String name, ConfigSet config){
        addConfigSet(name).setConfigSet(config);
    }

    /**
     * Resets every node from the head down; nodes without loaders keep their set, nodes with
     * loaders drop it.
     */
    @Override
    public void reset() {
        if (first != null){
            first.reset();
        }
        configSet = null;
    }

    /**
     * Double-checked locking on the volatile field; the head's get() also loads and links every
     * node after it.
     */
    @Override
    public ConfigSet get(){
        if(configSet == null){
            synchronized (this){
                if (configSet == null){
                    if (first == null) {
                        throw new IllegalStateException("No loaders defined");
                    }
                    configSet = first.get(); // will initialize all sets in chain
                }
            }
        }
        return configSet;
    }


   

    @SuppressWarnings("unchecked")
    public ConfigSet get(String name){
        return get(name, ConfigSet.class);
    }

    /**
     * Returns null both for an unknown name and for a set that is not of the requested type.
     * Looking up a node loads it and all nodes after it, but not the nodes before it.
     */
    public <T extends ConfigSet> T get(String name, Class<T> type){
        LoaderNode loaderNode = nameToNode.get(name);
        if (loaderNode == null){
            return null;
        }
        ConfigSet configSet = loaderNode.get();
        if(!type.isInstance(configSet)){
            return null;
        }
        return type.cast(configSet);
    }


    /**
     * The key is read only inside load(), from the full combined set, so the chain is loaded when
     * that load runs and not when the Ref is made.
     */
    public Ref<String> getRefString(final String key, final String defValue){
        return new Cached<String>(){
            @Override
            protected String load() { return ConfigSetLoader.this.get().getString(key, defValue);}
        };
    }
    public Ref<Boolean> getRefBoolean(final String key,final Boolean defValue){
        return new Cached<Boolean>(){
            @Override
            protected Boolean  load() { return ConfigSetLoader.this.get().getBoolean(key, defValue);}
        };
    }
    public Ref<Integer> getRefInteger(final String key,final Integer defValue){
        return new Cached<Integer>(){
            @Override
            protected Integer  load() { return ConfigSetLoader.this.get().getInt(key, defValue);}
        };
    }



    @Override
    public String toString(){
        if (first == null){
            return "ConfigSetLoader[]";
        }
        // For example nodes temp and then file give "ConfigSetLoader[temp->file]".
        return String.format("ConfigSetLoader[%s]", first.toStringFull());
    }


    /**
     * One link of the chain: the set for a single name plus the loaders that can produce it.
     */
    public static class LoaderNode {

        private final List<Callable<ConfigSet>> loaderList = new LinkedList<Callable<ConfigSet>>();
        private final String name;
        private volatile ConfigSet configSet;
        private volatile LoaderNode next;
        /**
         * Set once this node has linked its successor; addConfigSet checks it on the tail before
         * appending.
         */
        private volatile boolean loaded = false;

        private LoaderNode(String name) {
            this.name = name;
        }

        public String toString(){
            return String.format("ConfigLoader(%s)", name);
        }

        public String toStringFull(){
            if (next == null) {
                return name;
            }
            return name + "->" + next.toStringFull();
        }

        /** A place holder that gets filled with actual configSet at a later date */
        public void definePlaceHolder(){
            // With the holder in place, later setConfigSet calls fill it rather than replacing it,
            // so the object already linked into the chain stays the same.
            configSet = new ConfigSetHolder(name);
        }

        /**
         * A null or ordinary current set is simply replaced; only a holder is filled in place.
         */
        public synchronized void setConfigSet(ConfigSet newConfigSet) {
            if(configSet != null){
                if(configSet instanceof ConfigSetHolder){
                    ((ConfigSetHolder)configSet).setConfigSet(newConfigSet);
                    return;
                }
            }
            configSet = newConfigSet;
        }

        /**
         * Returns this so several loaders can be chained, as ConfigSets does; they are tried in
         * the order added.
         */
        public synchronized LoaderNode addLoader(Callable<ConfigSet> loader){
            loaderList.add(loader);
            return this;
        }

        public boolean isLoaded() {
            return loaded;
        }

        /**
         * loaded goes back to false so the next get() links the successor again.
         */
        public synchronized void reset() {
            loaded = false;
            if (!loaderList.isEmpty()){ // only sets created by loaders can be recreated
                configSet = null;
            }
            if(next != null){
                next.reset();
            }
        }

        /**
         * Loaders run in list order and the first non-null result wins; a loader that throws or
         * returns null lets the next one run. If none succeeds, including an empty list, a
         * RuntimeException wrapping the last exception is thrown, with a null cause when no loader
         * threw.
         */
        private ConfigSet get(){
            if(configSet == null){
                synchronized (this){
                    if (configSet == null){
                        // from list of loader create config
                        Exception lastEx = null;
                        for (Callable<ConfigSet> loader : loaderList) {
                            try {
                                configSet = loader.call();
                                if (configSet != null) {
                                    break;
                                }
                            } catch (Exception ex) {
                                lastEx = ex;
                            }
                        }
                        if(configSet == null){
                            throw new RuntimeException(lastEx);
                        }
                    }
                }
            }
            if(!loaded){
                // initialize next loader if needed
                synchronized (this){
                    if (!loaded){
                        loaded = true;
                        if(next != null){
                            ConfigSet nextConfig = next.get();
                            if (nextConfig != null){
                                // Attaches the successor's set to this node's set, so the chain of
                                // ConfigSets follows the chain of nodes.
                                configSet.setNext(nextConfig);
                            }
                        }
                    }
                }
            }
            return configSet;
        }
    }

}
