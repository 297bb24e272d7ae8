/*
 * Holds an immutable path string built by joining parts with "/", and its equality, hash and
 * ordering all rest on that one string. Appending a term makes a new Path from the current value
 * plus the term.
 */
package welmevia.shared.util;

import welmevia.shared.transform.Value;

import java.io.Serializable;

@Value
public class Path implements Serializable, Comparable<Path> {

	private final String value;

	public static Path newPath(String... parts) {
		return new Path(parts);
	}

	@Value
	public static Path deserialize(String value) {
		return new Path(value);
	}

	public Path(String... parts) {
		this.value = StringUtil.ifNull(StringUtil.combineMany("/", parts));
	}

	/**
	 * The existing value becomes the first part, so the original Path stays unchanged.
	 */
	public Path addTerm(String term) {
		return new Path(value, term);
	}

	public Path append(String term) {
		return addTerm(term);
	}

	@Override
	@Value
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Path path = (Path)o;

		if (!value.equals(path.value)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public int compareTo(Path o) {
		return value.compareTo(o == null ? null : o.value);
	}
}
