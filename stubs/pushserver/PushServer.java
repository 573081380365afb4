// Stand-in for the app's push server, on netty-socketio. It knows the user keys it is given,
// answers `login` and `UUL` as CoreService expects, and pushes JSON arrays of events to a
// logged-in key's connection.
package pushserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
	/** The event name under which pushes go out. */
	public static final String PUSH_EVENT = "push";

	private final SocketIOServer server;
	private final Set<String> keys;
	private final Map<String, SocketIOClient> clients = new ConcurrentHashMap<>();
	/** Each event received, as "event data", in order. */
	public final List<String> received = new CopyOnWriteArrayList<>();

	public PushServer(int port, String... keys) {
		this.keys = new HashSet<>(Arrays.asList(keys));
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(port);
		server = new SocketIOServer(config);
		server.addEventListener("login", Map.class, (client, data, ack) -> {
			received.add("login " + data);
			String key = String.valueOf(data.get("key"));
			if (this.keys.contains(key)) {
				clients.put(key, client);
				reply(client, "loginCallBack", "global.success");
			} else {
				reply(client, "loginCallBack", "global.key.invalid");
			}
		});
		server.addEventListener("UUL", Map.class, (client, data, ack) -> {
			received.add("UUL " + data);
			if (!this.keys.contains(String.valueOf(data.get("key")))) {
				reply(client, "UUL_CB", "global.key.invalid");
			} else if (isNumber(data.get("latitude")) && isNumber(data.get("longitude"))) {
				reply(client, "UUL_CB", "1");
			} else {
				reply(client, "UUL_CB", "global.param.invalid");
			}
		});
	}

	private static void reply(SocketIOClient client, String event, String message) {
		client.sendEvent(event, "{\"message\":\"" + message + "\"}");
	}

	private static boolean isNumber(Object value) {
		try {
			Double.parseDouble(String.valueOf(value));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop();
	}

	/** Sends a JSON array of events, as text, to the connection the key logged in on. */
	public boolean push(String key, String jsonArray) {
		SocketIOClient client = clients.get(key);
		if (client == null || !client.isChannelOpen()) {
			return false;
		}
		client.sendEvent(PUSH_EVENT, jsonArray);
		return true;
	}

	/** Arguments: the port, then the user keys. Each input line `KEY JSON-ARRAY` is pushed. */
	public static void main(String[] args) throws Exception {
		PushServer pushServer = new PushServer(Integer.parseInt(args[0]),
				Arrays.copyOfRange(args, 1, args.length));
		pushServer.start();
		System.out.println("push server on 127.0.0.1:" + args[0] + ", type KEY JSON-ARRAY");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2) {
				System.out.println(pushServer.push(parts[0], parts[1]) ? "pushed" : "not logged in: " + parts[0]);
			}
		}
		pushServer.stop();
	}
}
