// Stand-in for the old socket.io Java client's callback, which no registry serves.
package io.socket;

import org.json.JSONObject;

/**
 * What a SocketIO reports to, on the socket's own thread.
 */
public interface IOCallback {
	void onDisconnect();

	void onConnect();

	void onMessage(String data, IOAcknowledge ack);

	void onMessage(JSONObject json, IOAcknowledge ack);

	void on(String event, IOAcknowledge ack, Object... args);

	void onError(SocketIOException socketIOException);
}
