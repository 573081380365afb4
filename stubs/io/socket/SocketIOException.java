// Stand-in for the old socket.io Java client's error, which no registry serves.
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
