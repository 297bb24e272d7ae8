/*
 * Turns \xHH escapes in text into the characters they encode and copies every other character
 * unchanged. main applies this line by line, reading the file named by the first argument and
 * writing the file named by the second; any exception is printed rather than thrown.
 */
package welmevia.shared.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class HexStringDecoder {
    private static Logger log = Logger.getLogger(HexStringDecoder.class);

    public static String decode(String in) {
        int encodedLength = 4;
        StringBuilder result = new StringBuilder();
        StringBuilder buffer = new StringBuilder();
        boolean buffering = false;
        int count = 0;

        char[] chars = in.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            log.debug("char is: " + chars[i]);
            // An escape starts at a backslash followed by x with at least four characters left
            // from here, which also keeps chars[i + 1] in range. Skipping the x leaves count at 2,
            // so two more characters complete the escape.
            if (chars[i] == 92 && i <= chars.length - encodedLength && chars[i + 1] == 'x') {
                log.debug("starting buffer");
                buffer = new StringBuilder();
                buffering = true;
                count = 2;
                i++;
            } else {
                if (buffering) {
                    log.debug("count is: "+count);
                    log.debug("appending "+chars[i]+" to buffer");
                    buffer.append(chars[i]);
                    if (++count == encodedLength) {
                        try {
                            log.debug("flushing buffer");
                            // For example, "a\x41b" buffers "41", which parses as hex 65 and
                            // yields "aAb". An escape too near the end, such as a trailing "\x4",
                            // is copied unchanged.
                            result.append((char) Integer.parseInt(buffer.toString(), 16));
                        } catch (Exception e) {
                            log.debug("Error: "+e.getMessage());
                            // Not two hex digits: the escape is copied as it stands.
                            result.append("\\x").append(buffer);
                        }
                        buffering = false;
                    }
                } else {
                    result.append(chars[i]);
                }
            }
        }
        return result.toString();
    }

    public static void main(String[] args) {
		try {
			List<String> lines = FileUtils.readLines(new File(args[0]), StandardCharsets.UTF_8);
			List<String> newLines = new ArrayList<>(lines.size());
			for(String line : lines) {
				newLines.add(HexStringDecoder.decode(line));
			}
			FileUtils.writeLines(new File(args[1]),null,newLines);
        } catch(Exception e) {
			e.printStackTrace();
		}
    }

}
