// Stand-in for the bot service, which can't be reached from here: a small HTTP server that answers
// the talk-xml form (botid, input, custid) with an XML result whose <that> says back what it heard.
// Clients reach it through the JVM's http.proxyHost / http.proxyPort settings.
package botservice;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BotServer {
	/** The forms received, oldest first. */
	public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	public BotServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/pandora/talk-xml", exchange -> {
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String field : body.split("&")) {
				String[] pair = field.split("=", 2);
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			received.add(form);
			String reply = form.get("botid") + " heard: " + form.get("input");
			byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result status=\"0\" botid=\""
					+ escape(form.get("botid")) + "\">\n<input>" + escape(form.get("input"))
					+ "</input>\n<that>" + escape(reply) + "</that>\n</result>\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, xml.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(xml);
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
