package welmevia.shared.keyserver;

import welmevia.shared.aws.AwsCheckFailedException;
import welmevia.shared.aws.AwsNotFoundException;
import welmevia.shared.aws.AwsSimpleDb;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.concurrent.ScheduledExecutor;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class KeyService {
    private static final Logger log = Logger.getLogger(KeyService.class);


    private final ConcurrentMap<String, KeySet> keyCache;
    private final KeySet.KeySetDb db;
    protected final ScheduledExecutor executor;

    /**
     * Constructor
     *
     * @param factory
     * @param awsAccessKey
     * @param awsPrivateKey
     *
     * @throws IOException
     */
    public KeyService(HttpRequestFactory factory, String awsAccessKey,
            String awsPrivateKey, String dbname) throws IOException {
        this(new AwsSimpleDb(factory, awsAccessKey, awsPrivateKey), dbname);
    }

    public KeyService(AwsSimpleDb simpleDb, String dbname) throws IOException {
        this.keyCache = new ConcurrentHashMap<String, KeySet>();
        this.db = new KeySet.KeySetDb(simpleDb, dbname);
        this.executor = new ScheduledExecutor("keyupdater-" + dbname);
        simpleDb.createDomain(dbname);
    }

    /**
     *
     * @return the usages currently held in the local cache
     */
    public Set<String> usageSet() {
        return keyCache.keySet();
    }

    /**
     *
     * @param usage
     * @return the cached KeySet for the usage, or null
     * @throws TransformException
     */
    public KeySet get(String usage) throws TransformException {
        String label = KeySet.toUsage(usage);
        return keyCache.get(label);
    }

    /**
     * Retrieves existing KeySet from local cache, or if not present gets from
     * DB (possibly generating a new entry and updating)
     *
     * @param keySet
     *
     * @throws IOException
     */
    public KeySet getOrCreate(KeySet keySet) throws IOException {
        // Local Cache
        keySet = CollectionUtil.putIfAbsent(keyCache, keySet.getUsage(), keySet);

        if (!keySet.isPersisted()) {
            try {
                db.fetchInfo(keySet);

            } catch (AwsNotFoundException e) {
                // wont find
            }

            while (keySet.isMissingKeys()) {
                keySet.generateKey();
            }

            if (!keySet.isPersisted()) {
                try {
                    if (keySet.isNew()) {
                        db.insert(keySet);
                    } else {
                        db.update(keySet);
                    }

                } catch (AwsCheckFailedException ex) {
                    // conflict, so we'll fetch again
                    db.fetchInfo(keySet);

                }
            }
        }

        synchronized (keySet) {
            if (keySet.isScheduled == false) {
                executor.executeEvery(
                        keySet.getCycleDelta(),
                        new KeyUpdateRunner(db, keySet));
                keySet.isScheduled = true;
            }
        }


        return keySet;
    }


    /**
     *
     *
     * @param usageAndDef
     * @throws TransformException
     * @throws IOException
     */
    public void resetForTesting(String usageAndDef) throws TransformException, IOException {

        KeySet keySet = getOrCreate(
                KeySet.fromStringSpec(usageAndDef));

        db.fetchInfo(keySet);
        keySet.keys.clear();
        while (keySet.isMissingKeys()) {
            keySet.generateKey();
        }
        db.update(keySet);
    }

    /**
     * Returns the HASH for the text, using the keys currently in memory
     *
     * @param usage
     * @param cycleDelta
     * @param exprieDelta
     * @param keylen
     * @param input
     * @return
     */
    public String hash(String usage, TimeDelta cycleDelta,
            TimeDelta exprieDelta, int keylen,
            String input) throws IOException {
        return getOrCreate(new KeySet(usage, cycleDelta, exprieDelta, keylen))
                .hash(input);
    }

    /**
     * Returns the HASH for the text, using the keys currently in memory
     *
     * @param usageAndDef
     * @param input
     * @return
     * @throws TransformException
     */
    public String hash(String usageAndDef, String input) throws IOException, TransformException {
        KeySet keySet = KeySet.fromStringSpec(usageAndDef);
        return getOrCreate(keySet).hash(input);
    }

    /**
     * Validates the HASH for the text, using the keys currently in memory or
     * (after refetch) in the DB
     *
     * @param usage
     * @param cycleDelta
     * @param exprieDelta
     * @param keylen
     * @param input
     * @param hash
     * @return
     * @throws IOException
     */
    public boolean validate(String usage, TimeDelta cycleDelta,
            TimeDelta exprieDelta, int keylen,
            String input, String hash) throws IOException {
        return validate(new KeySet(usage, cycleDelta, exprieDelta, keylen), input, hash);
    }

    /**
     * Validates the HASH for the text, using the keys currently in memory or
     * (after refetch) in the DB
     *
     * @param usageAndDef
     * @param input
     * @param hash
     * @return
     * @throws IOException
     * @throws TransformException
     */
    public boolean validate(String usageAndDef, String input, String hash)
            throws IOException, TransformException {
        KeySet keySet = KeySet.fromStringSpec(usageAndDef);
        return validate(keySet, input, hash);
    }

    /**
     * Validates the HASH for the text, using the keys currently in memory or
     * (after refetch) in the DB
     *
     * @param usageCheckSet
     * @param input
     * @param hash
     * @return
     * @throws IOException
     */
    public boolean validate(KeySet usageCheckSet, String input, String hash) throws IOException {
        KeySet keySet = getOrCreate(usageCheckSet);
        boolean valid = keySet.validateHash(input, hash);
        if (valid) {
            return valid;
        }

        db.fetchInfo(keySet);
        return keySet.validateHash(input, hash);
    }


    public static class KeyUpdateRunner implements Runnable {
        private final KeySet.KeySetDb db;
        private final KeySet keySet;

        public KeyUpdateRunner(KeySet.KeySetDb db, KeySet keySet) {
            this.db = db;
            this.keySet = keySet;
        }

        @Override
        public void run() {
            keySet.generateKey();

            boolean current = false;
            try {
                db.update(keySet);
                current = true;
                db.simpleDb.disableFailureLogging();

            } catch (AwsCheckFailedException e) {
                // Dont log concurrent updates

            } catch (IOException ex) {
                log.error("Updating keyset:" + keySet, ex);
                db.simpleDb.enableFailureLogging();
            }

            if (!current) {
                try {
                    db.fetchInfo(keySet);
                } catch (IOException ex2) {
                    log.error("Unabled to fetch new record", ex2);
                }
            }

            return;
        }

        @Override
        public String toString() {
            return String.format("UpdateRunner(%s)", keySet);
        }
    }
}
