package bytes.errors;

import java.io.IOException;

/**
 * Thrown by ByteUtils.readIntFrom when the underlying read fails; it carries the IOException.
 */
public class ReadException extends Exception {

    public ReadException(IOException cause) {
        super(cause);
    }
}
