/*
 * Reads and writes one slot of a primitive array, storing strings as char arrays and dates as
 * epoch milliseconds, so a record can be held as parallel arrays indexed by pos.
 */
package welmevia.shared.util;

import java.util.Date;

public class PArrays {

	public static void setString(char[][] ca, int pos, Object value) {
		ca[pos] = (value == null) ? null : value.toString().toCharArray();
	}

	public static String getString(char[][] ca, int pos) {
		if (ca[pos] == null) {
			return null;
		}

		return new String(ca[pos]);
	}

	public static void setBoolean(boolean[] bs, int pos, boolean value) {
		bs[pos] = value;
	}

	public static boolean getBoolean(boolean[] bs, int pos) {
		return bs[pos];
	}

	public static void setInt(int[] ca, int pos, int value) {
		ca[pos] = value;
	}

	public static int getInt(int[] ca, int pos) {
		return ca[pos];
	}

	/**
	 * A stored 0 stands for a null date, so getDate returns null for any stored 0, including a
	 * Date at the epoch itself.
	 */
	public static void setDate(long[] dates, int pos, Date date) {
		dates[pos] = (date == null) ? 0L : date.getTime();
	}

	public static Date getDate(long[] dates, int pos) {
		long time = dates[pos];

		if (time == 0) {
			return null;
		}

		return new Date(time);
	}
}
