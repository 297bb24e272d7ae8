/*
 * Views the span [start, end) of a shared StringBuilder and reads, tests or edits just that span.
 * The offsets are fixed at construction, so after an edit that changes the length, this region and
 * any other over the same builder keep their old offsets.
 */
package welmevia.shared.util;

public class SRegion {

	private final StringBuilder builder;

	private final int start;

	private final int end;

	public SRegion(StringBuilder builder, int start, int end) {
		this.builder = builder;
		this.start = start;
		this.end = end;
	}

	public StringBuilder getBuilder() {
		return builder;
	}

	/**
	 * Returns the whole builder text, not just the region; toString gives the region.
	 */
	public String getString() {
		return builder.toString();
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void remove() {
		builder.delete(start, end);
	}

	/**
	 * Returns only the region's first character; matchesAnyChar compares it with each char of its
	 * argument.
	 */
	public char charAt() {
		return builder.charAt(start);
	}

	public boolean matches(String test) {
		String str = toString();

		return str.equals(test);
	}

	public boolean matchesIgnoreCase(String test) {
		String str = toString();

		return str.equalsIgnoreCase(test);
	}

	public boolean matchesAnyChar(String chars) {
		char current = charAt();

		for (char c: new CharIterable(chars)) {
			if (c == current) {
				return true;
			}
		}

		return false;
	}

	public void replace(String replacement) {
		builder.replace(start, end, replacement);
	}

	public void toLowerCase() {
		String temp = toString().toLowerCase();

		replace(temp);
	}

	public void toUpperCase() {
		String temp = toString().toUpperCase();

		replace(temp);
	}

	@Override
	public String toString() {
		return builder.substring(start, end);
	}
}
