/*
 * Manipulates bit flags packed into a long, and grows or shrinks Object arrays by copying them.
 * Each method is static and returns a new value or array instead of changing its argument, so
 * callers must keep the result.
 */
package welmevia.shared.util;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

public class Options {

	private static Logger log = Logger.getLogger(Options.class);

	public static boolean hasAll(long data, long options) {
		if ((data & options) == options) {
			return true;
		}

		return false;
	}

	public static boolean hasAny(long data, long options) {
		if ((data & options) > 0L) {
			return true;
		}

		return false;
	}

	public static long setOption(long data, long option) {
		return setOptionBits(data, option, option);
	}

	/**
	 * Clears every bit in mask, then ORs in options. For data 1100, mask 0110 and options 0010
	 * this gives 1000 | 0010 = 1010. Any bit of options outside mask is set as well.
	 */
	public static long setOptionBits(long data, long options, long mask) {
		return (data & ~mask) | options;
	}

	public static long clearOptionBits(long data, long mask) {
		return (data & ~mask);
	}

	public static Object[] appendArray(Object[] a, Object o) {
		if (a == null) {
			return new Object[] { o };
		}

		Object[] n = (Object[]) Array.newInstance(o.getClass(), a.length + 1);

		System.arraycopy(a, 0, n, 0, a.length);

		n[a.length] = o;

		return n;
	}

	/**
	 * An index outside 0..length-1 returns the same array unchanged. For length 4 and index 1,
	 * a[0] is copied to n[0], then a[2] and a[3] go to n[1] and n[2].
	 */
	public static Object[] removeArray(Object[] a, int index) {
		if (index < 0 || index >= a.length) {
			return a;
		}

		Object[] n = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length - 1);

		System.arraycopy(a, 0, n, 0, index);

		if (index + 1 < a.length) {
			System.arraycopy(a, index + 1, n, index, n.length - index);
		}

		return n;
	}

	/**
	 * A negative mask returns value untouched, and enabling first resets a negative value to 0.
	 * Disabling subtracts value & mask, which clears only those bits: 11 with mask 3 gives 11 - 3
	 * = 8.
	 */
	public static long setOption(long value, long mask, boolean enable) {
		if (enable) {
			if (value < 0L) {
				value = 0L;
			}

			if (mask < 0L) {
				return value;
			}

			value |= mask;
		} else {
			if (mask < 0L) {
				return value;
			}

			value -= (value & mask);
		}

		return value;
	}

	public static long enableOption(long value, long mask) {
		return setOption(value, mask, true);
	}

	public static long disableOption(long value, long mask) {
		return setOption(value, mask, false);
	}
}
