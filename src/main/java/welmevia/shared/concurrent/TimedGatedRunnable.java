/*
 * Builds a gate key from the current time truncated by a DateTrunc, so runs within the same
 * truncated period produce the same key.
 */
package welmevia.shared.concurrent;

import welmevia.shared.util.DateTrunc;

import java.util.Date;

public abstract class TimedGatedRunnable extends GatedRunnable {
    private String prefix;
    private DateTrunc trunc;

    public TimedGatedRunnable(Gate gate, DateTrunc trunc) {
        this(gate, null, trunc);
    }

    public TimedGatedRunnable(Gate gate, String prefix, DateTrunc trunc) {
        super(gate);
        this.prefix = prefix;
        this.trunc = trunc;
    }

    public String getKey() {
        // A prefix "job" gives "job:" plus the truncated date; a null or empty prefix gives the
        // date alone.
        if (prefix != null && prefix.length() > 0) {
            return prefix + ":" + trunc.toString(new Date());
        }

        return trunc.toString(new Date());

    }
}
