/*
 * Applies one precompiled regex replacement to input strings. The chainable onNoMatch methods
 * choose whether an input with no match comes back as is, which is the default, or as null.
 */
package welmevia.shared.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpReplacer {

	private final Pattern matchPattern;

	private final String replacePatternStr;

	private boolean onNoMatchReturnInput = true;

	public RegexpReplacer(String matchPatternStr, String replacePatternStr) {
		this.matchPattern = Pattern.compile(matchPatternStr);

		this.replacePatternStr = replacePatternStr;
	}

	public RegexpReplacer onNoMatchReturnInput() {
		this.onNoMatchReturnInput = true;

		return this;
	}

	public RegexpReplacer onNoMatchReturnNull() {
		this.onNoMatchReturnInput = false;

		return this;
	}

	public String apply(String input) {
		Matcher matcher = matchPattern.matcher(input);

		if (matcher.find()) {
			// replaceAll resets the matcher, so the earlier find does not cause the first match to
			// be skipped.
			return matcher.replaceAll(replacePatternStr);
		}

		if (onNoMatchReturnInput) {
			return input;
		}

		return null;
	}
}
