package javax.microedition.io;

import java.io.IOException;

/**
 * Thrown when the target of a link or connection cannot be reached.
 */
public class ConnectionNotFoundException extends IOException {
	public ConnectionNotFoundException(String s) {
		super(s);
	}
}
