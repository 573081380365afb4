// Stand-in for the old socket.io Java client (io.socket.SocketIO), which no registry serves. It
// hands the work on to io.socket:socket.io-client and reports to an IOCallback; it never
// reconnects by itself, which is left to its caller.
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

public class SocketIO {
	private final Socket socket;

	public SocketIO(String url) throws MalformedURLException {
		IO.Options options = new IO.Options();
		options.reconnection = false;
		options.forceNew = true;
		try {
			socket = IO.socket(new URI(url), options);
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
	}

	public void connect(final IOCallback callback) {
		// In this stub, onMessage is never called, because every incoming event goes to on(); the
		// old client passed plain and JSON messages to onMessage.
		socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
		socket.on(Socket.EVENT_DISCONNECT, args -> callback.onDisconnect());
		socket.on(Socket.EVENT_CONNECT_ERROR, args -> callback.onError(new SocketIOException(
				"connect error", args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null)));
		// The first argument is the event's name; no event of this app asks for an acknowledgement.
		socket.onAnyIncoming(args -> callback.on((String) args[0], null,
				Arrays.copyOfRange(args, 1, args.length)));
		socket.connect();
	}

	/** Closes the connection; the callback hears nothing more from this socket. */
	public void disconnect() {
		socket.off();
		socket.offAnyIncoming();
		socket.disconnect();
	}

	public boolean isConnected() {
		return socket.connected();
	}

	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}
}
