/*
 * Abstract Generator base that holds a StringBuilder for producing SRegion values. As written,
 * both next methods return null and close does nothing.
 */
package welmevia.shared.util;

import welmevia.shared.collection.Generator;

public abstract class SRegionGenerator implements Generator<SRegion> {

	private final StringBuilder builder;

	private int start;

	protected SRegionGenerator(StringBuilder builder) {
		this.builder = builder;
	}

	@Override
	public SRegion next() {
		return null;
	}

	@Override
	public void close() {
	}

	public SRegion next(StringBuilder builder, int lastStart, int lastEnd) {
		return null;
	}
}
