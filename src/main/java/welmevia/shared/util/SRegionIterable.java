/*
 * Yields one-character SRegion windows over a StringBuilder, each step worked out from the
 * previous region kept in current.
 */
package welmevia.shared.util;

import welmevia.shared.collection.AbstractGeneratorIterable;

public class SRegionIterable extends AbstractGeneratorIterable<SRegion> {

	private final StringBuilder builder;

	private SRegion current = null;

	public SRegionIterable(String str) {
		this(new StringBuilder(str));
	}

	public SRegionIterable(StringBuilder builder) {
		super(SRegion.class);

		this.builder = builder;
	}

	public String getString() {
		return builder.toString();
	}

	public StringBuilder getBuilder() {
		return builder;
	}

	@Override
	public SRegion next() {
		SRegion last = current;
		current = getNext(builder, last);

		return current;
	}

	public SRegion getNext(StringBuilder builder, SRegion last) {
		if (last == null) {
			last = new SRegion(builder, -1, 0);
		}

		// Shifts the last region by one, so the seed (-1, 0) becomes (0, 1). For "ab" the steps
		// are (0,1), then (1,2), then end 3 exceeds length 2 and null ends the walk.
		int start = last.getStart() + 1;
		int end = last.getEnd() + 1;

		if (end > builder.length()) {
			return null;
		}

		return new SRegion(builder, start, end);
	}
}
