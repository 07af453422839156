// A stand-in for the TeamBase memory server, which can't be had here: it answers the HTTP
// commands list, createdb, OmegaT-tm and dropdb that the TeamBase window sends, on 127.0.0.1,
// with the memories held in memory and lost when it stops. The caller owns the memories it
// creates; those named at the start belong to someone else. Names compare without regard to case.
//
// Start: java stubs/TeamBaseStub.java PORT [NAME...]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TeamBaseStub {
	// Upper-cased name to the name as created
	private static final Map<String, String> memories = new TreeMap<>();
	private static final Set<String> owned = new HashSet<>();

	public static void main(String[] args) throws IOException {
		for (int i = 1; i < args.length; i++) memories.put(args[i].toUpperCase(), args[i]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", TeamBaseStub::handle);
		server.start();
		System.out.println("TeamBase stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String cmd = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = new HashMap<>();
		if (ex.getRequestURI().getRawQuery() != null) {
			for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String name = query.getOrDefault("name", "");
		String key = name.toUpperCase();
		StringBuilder out = new StringBuilder();
		switch (cmd.toLowerCase()) {
			case "list":
				for (Map.Entry<String, String> mem : memories.entrySet()) {
					out.append("<memory name='").append(mem.getValue()).append("'")
						.append(owned.contains(mem.getKey()) ? " is-owner='true'" : "").append("/>\n");
				}
				break;
			case "createdb":
				if (memories.containsKey(key)) {
					out.append(failed("memory " + name + " already exists"));
				} else {
					memories.put(key, name);
					owned.add(key);
					out.append("<result status='created' name='").append(name).append("'/>\n");
				}
				break;
			case "omegat-tm":
				if (!memories.containsKey(key)) {
					out.append("failed: project not found\n");
				} else {
					out.append("name=").append(memories.get(key)).append("\n")
						.append("source=").append(query.get("src")).append("\n")
						.append("target=").append(query.get("tra")).append("\n")
						.append("url=http://").append(ex.getRequestHeaders().getFirst("Host")).append("/tm/").append(memories.get(key)).append("\n")
						.append("update=").append(query.get("update")).append("\n");
				}
				break;
			case "dropdb":
				if (!memories.containsKey(key)) {
					out.append(failed("no memory " + name));
				} else if (!owned.remove(key)) {
					out.append(failed("memory " + name + " belongs to another user"));
				} else {
					memories.remove(key);
					out.append("<result status='dropped' name='").append(name).append("'/>\n");
				}
				break;
			default:
				out.append(failed("unknown command " + cmd));
		}
		System.out.println(cmd + " " + name + ": " + out.toString().split("\n", 2)[0]);
		byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static String failed(String cause) {
		return "<result status='failed' cause='" + cause + "'/>\n";
	}
}
