/*
 * Draws random ints, list or array elements and strings from one shared SecureRandom.
 */
package welmevia.shared.util;

import java.security.SecureRandom;
import java.util.List;

public class RandomUtil {

	public static final SecureRandom RNG = new SecureRandom();

	/**
	 * Both ends are inclusive. For low 2 and high 5, r*3 lies in [0,3) and rounds to 0..3, giving
	 * 2..5. Each end value is reached from only a half-width slice of r.
	 */
	public static int random(int low, int high) {
		int range = high - low;
		double r = RNG.nextDouble();
		double mid = r * range;

		return (int)Math.round(mid) + low;
	}

	/**
	 * The deviation is truncated to an int: target 100 with 0.1 gives halfRange 10 and a result in
	 * 90..110.
	 */
	public static int randomDeviation(int target, float variabilty) {
		int halfRange = (int)(target * variabilty);
		int high = target + halfRange;
		int low = target - halfRange;

		return random(low, high);
	}

	public static <T> T random(List<T> items) {
		if (items.isEmpty()) {
			return null;
		}

		return items.get(random(0, items.size() - 1));
	}

	public static <T> T random(T[] items) {
		if (items.length == 0) {
			return null;
		}

		return items[random(0, items.length - 1)];
	}

	public static char random(char[] chars) {
		if (chars.length == 0) {
			throw new IllegalArgumentException("Empty char array");
		}

		return chars[random(0, chars.length - 1)];
	}

	public static String randomString(int length, char[] charSet) {
		if (length <= 0 || charSet == null || charSet.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		RNG.ints(length, 0, charSet.length).forEach(it -> sb.append(charSet[it]));

		return sb.toString();
	}

	/**
	 * Draws size values in [0, base) and writes each one with Integer.toString in that base, so
	 * base 16 yields hex characters.
	 */
	public static String randomString(int base, int size) {
		StringBuilder sb = new StringBuilder();
		RNG.ints(size, 0, base).forEach(it -> sb.append(Integer.toString(it, base)));

		return sb.toString();
	}

	private static final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	public static String randomDigits(int size) {
		return randomString(size, digits);
	}
}
