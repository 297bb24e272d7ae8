/*
 * Keeps a rolling list of random keys for one usage name, newest first, so callers can hash text
 * with one key and check a hash against all of them. generateKey puts a fresh key in front and
 * drops the oldest beyond a cap derived from the expire and cycle periods. The nested KeySetDb
 * stores the list in a SimpleDb item named by the usage, with a sequence attribute that guards
 * conditional writes. The persisted flag records whether memory matches the last write or read,
 * and key lists are replaced whole rather than edited, so readers of the volatile field see one
 * complete list.
 */
package welmevia.shared.keyserver;

import welmevia.shared.aws.AwsNotFoundException;
import welmevia.shared.aws.AwsSimpleDb;
import welmevia.shared.concurrent.AtomicIntegerCycle;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.MathUtil;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class KeySet {
    private static final String SEPARATOR = ";";
    private static final int MIN_SIZE = 4;
    private static final int KEY_HEAD = 2;


    /**
     * Returns the text before the first separator, so "login;a;b;c" gives "login", and text with
     * no separator comes back whole; a null input throws NullPointerException.
     */
    public static String toUsage(String input) {
        if (input.contains(KeySet.SEPARATOR)) {
            return input.split(KeySet.SEPARATOR)[0];
        } else {
            return input;
        }
    }

    public static KeySet fromStringSpec(String input) throws TransformException {
        // Blank input yields null rather than an error, so callers must be ready for a null
        // KeySet.
        if (StringUtil.isEmptyTrim(input)) {
            return null;
        }

        String[] parts = input.split(KeySet.SEPARATOR);
        // Exactly four fields are required. split drops trailing empty strings, so "u;a;b;" counts
        // as three and is rejected.
        if (parts.length != 4) {
            throw new TransformException("Format not valid:" + input);
        }

        try {
            String usage = parts[0];
            TimeDelta cycleDelta = TimeDelta.fromString(parts[1]);
            TimeDelta expireDelta = TimeDelta.fromString(parts[2]);
            // A non-numeric key length such as "x" is turned into a TransformException.
            Integer keyLen = Integer.parseInt(parts[3]);

            return new KeySet(usage, cycleDelta, expireDelta, keyLen);
        } catch (NumberFormatException ex) {
            throw new TransformException(ex);
        }
    }

    public String serialize() {
        // Fields are joined in the order fromStringSpec reads them: usage, cycle, expire, key
        // length.
        return StringUtil.join(
                KeySet.SEPARATOR,
                usage, keyCycleDelta, keyExpireDelta, keyLen);
    }

    private final String usage;
    private final TimeDelta keyCycleDelta;
    private final TimeDelta keyExpireDelta;
    private final int maxKeys;
    private final AtomicIntegerCycle sequenceNumber;
    protected volatile List<String> keys;

    private volatile boolean persisted = false;
    protected final int keyLen;

    volatile boolean isScheduled;

    /**
     * Constructor
     *
     * @param usage
     * @param cycleDelta
     * @param keyExpireDelta
     * @param keyLen
     */
    public KeySet(String usage, TimeDelta cycleDelta, TimeDelta keyExpireDelta, int keyLen) {
        this.usage = usage;
        this.keyCycleDelta = cycleDelta;
        this.keyExpireDelta = keyExpireDelta;
        // The cap comes from MathUtil.divideAndRoundUp of expire millis by cycle millis and never
        // drops below MIN_SIZE. For example, expire 24h with cycle 1h gives 24, while an expire
        // equal to the cycle gives 1, which is raised to 4.
        this.maxKeys = Math.max(
                MathUtil.divideAndRoundUp(
                        keyExpireDelta.getMillsInt(),
                        cycleDelta.getMillsInt()),
                KeySet.MIN_SIZE);
        this.sequenceNumber = new AtomicIntegerCycle(0, 9999);
        this.keys = new ArrayList<String>(maxKeys);
        this.keyLen = keyLen;

    }


    public synchronized void generateKey() {
        String key = StringUtil.random(keyLen);
        List<String> newKeys = new ArrayList<String>(maxKeys);
        newKeys.add(key);
        // The new key goes first and at most maxKeys - 1 older ones follow. With maxKeys 4 and
        // four held keys, the oldest is dropped and the size stays 4.
        if (keys.size() >= maxKeys) {
            newKeys.addAll(keys.subList(0, maxKeys - 1));

        } else {
            newKeys.addAll(keys);

        }
        // Swapping in a new list leaves any list a reader is iterating untouched. Clearing
        // persisted tells getOrCreate that the change still has to be written.
        persisted = false;
        keys = newKeys;
    }


    /**
     * @return the usage
     */
    public String getUsage() {
        return usage;
    }

    /**
     * @return the cycleDelta
     */
    public TimeDelta getCycleDelta() {
        return keyCycleDelta;
    }

    /**
     * @return the keyExpireDelta
     */
    public TimeDelta getExpireDelta() {
        return keyExpireDelta;
    }

    /**
     * @return the number of keys
     */
    public int size() {
        return keys.size();
    }

    /**
     * @return true if fewer than MIN_SIZE keys are held
     */
    public boolean isMissingKeys() {
        return keys.size() < KeySet.MIN_SIZE;
    }


    /**
     * @return the keys
     */
    public List<String> getKeys() {
        return Collections.unmodifiableList(keys);
    }

    /**
     * @return the persisted
     */
    public boolean isPersisted() {
        return persisted;
    }



    /**
     * @return true if the sequence number is still new
     */
    public boolean isNew() {
        return sequenceNumber.isNew();
    }

    /**
     * @param input
     * @return the hash of the input using the key at KEY_HEAD
     */
    public String hash(String input) {
        // Hashing uses the third-newest key, at index 2, not the newest one. With fewer than three
        // keys this throws IndexOutOfBoundsException, which is why getOrCreate fills the set to
        // MIN_SIZE first.
        return hash(input, keys.get(KEY_HEAD));
    }

    /**
     * @param input
     * @param key
     * @return the hash of the input combined with the key
     */
    private String hash(String input, String key) {
        // The key is appended to the input before hashing, so the same input gives a different
        // hash under each key.
        return StringUtil.hashShaW64(input + key);
    }

    /**
     * @param input
     * @param hash
     * @return true if the hash matches the input under any of the keys
     */
    public boolean validateHash(String input, String hash) {
        // Each held key is tried, so a hash made with any key still in the list validates. The
        // loop reads the keys reference once, so a concurrent generateKey does not disturb it.
        for (String key : keys) {
            String test = hash(input, key);
            if (test.equals(hash)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return String.format("KeySet(%s)", usage);
    }


    public static class KeySetDb {
        public final AwsSimpleDb simpleDb;
        private final String dbname;

        public static final class Mapping {
            public static final String SEQUENCE = "sequence";
            public static final String KEYS = "keys";
        }

        /**
         * Constructor
         *
         * @param simpleDb
         */
        public KeySetDb(AwsSimpleDb simpleDb, String dbname) {
            this.simpleDb = simpleDb;
            this.dbname = dbname;
        }


        public void insert(KeySet keySet) throws IOException {
            AwsSimpleDb.PutBuilder put = simpleDb.newPut(dbname, keySet.usage);
            put.setValue(KeySetDb.Mapping.SEQUENCE, 4, keySet.sequenceNumber.get());
            put.setValue(KeySetDb.Mapping.KEYS, keySet.keys);

            // The condition lets this put succeed only while the item has no sequence attribute
            // yet.
            put.whereNotExists(KeySetDb.Mapping.SEQUENCE);

            put.execute();
            // persisted is set only after execute returns, so a write that throws leaves the set
            // marked unsaved.
            keySet.persisted = true;
        }

        public void update(KeySet keySet) throws IOException {
            AwsSimpleDb.PutBuilder put = simpleDb.newPut(dbname, keySet.usage);
            // The item is written with the next sequence only if the stored sequence still equals
            // the one read here. So when two writers start from the same sequence, only one write
            // applies.
            int seq = keySet.sequenceNumber.get();
            put.setValue(KeySetDb.Mapping.SEQUENCE, 4, keySet.sequenceNumber.next());
            put.setValue(KeySetDb.Mapping.KEYS, keySet.keys);
            put.whereEquals(KeySetDb.Mapping.SEQUENCE, 4, seq);
            put.execute();
            keySet.persisted = true;
        }


        /**
         * @param keySet
         * @throws IOException
         */
        public void fetchInfo(KeySet keySet) throws IOException {
            Map<String, String[]> record = simpleDb.getAttributes(
                    dbname, keySet.usage);
            // An item with no attributes means the usage was never stored, which is reported as
            // AwsNotFoundException.
            if (record.isEmpty()) {
                throw new AwsNotFoundException(
                        "KeySet not found:" + keySet.usage);
            }

            String[] seqData = record.get(KeySetDb.Mapping.SEQUENCE);
            // The sequence is taken only when exactly one value is stored.
            if (seqData != null && seqData.length == 1) {
                int currentSeq = Integer.parseInt(seqData[0]);
                keySet.sequenceNumber.set(currentSeq);
            }
            String[] keyData = record.get(KeySetDb.Mapping.KEYS);
            // Stored keys replace the local list only when present and the first one is not blank;
            // otherwise the local keys are kept, and persisted is still set below.
            if (keyData != null
                    && keyData.length > 0
                    && StringUtil.isNotEmptyTrim(keyData[0])) {
                List<String> newKeys = new ArrayList<String>(Arrays.asList(keyData));
                // Locking the KeySet matches the synchronized generateKey, so this swap cannot
                // interleave with a key being generated.
                synchronized (keySet) {
                    keySet.keys = newKeys;
                }

            }
            keySet.persisted = true;
        }
    }
}
