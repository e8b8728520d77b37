/*
 * A byte stream over a string's UTF-8 encoding, read like any ByteArrayInputStream.
 */
package quamelor.utils.helpers.stream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class StringInputStream extends ByteArrayInputStream {
    public StringInputStream(String source) {
        super(source.getBytes(StandardCharsets.UTF_8));
    }
}
