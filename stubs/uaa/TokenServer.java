/*
 * Stand-in for the device's cloud token server, a UAA-style OAuth2 sign-in service that cannot be had here.
 * On 127.0.0.1 it issues random bearer tokens at /oauth/token and guards every other path with them.
 */
package uaa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class TokenServer {

	private final String expectedAuthorization;
	private final int expiresIn;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private HttpServer server;

	public TokenServer(String clientId, String clientSecret, int expiresIn) {
		this.expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString((clientId + ':' + clientSecret).getBytes(StandardCharsets.UTF_8));
		this.expiresIn = expiresIn;
	}

	public void start() throws IOException {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public void stop() {
		this.server.stop(0);
	}

	public URL getTokenURL() throws IOException {
		return new URL("http", "127.0.0.1", this.server.getAddress().getPort(), "/oauth/token");
	}

	private void handle(HttpExchange exchange) throws IOException {
		if ("/oauth/token".equals(exchange.getRequestURI().getPath())) {
			Map<String,String> form = new HashMap<>();
			for (String pair : IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
			String grantType = form.get("grant_type");
			boolean clientCredentials = "client_credentials".equals(grantType)
					&& this.expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			// Any non-empty assertion earns a token in this stub, whereas a UAA server checks the
			// assertion's signature and claims before it grants jwt-bearer.
			boolean jwtBearer = "urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grantType)
					&& form.get("assertion") != null && !form.get("assertion").isEmpty();
			if (!clientCredentials && !jwtBearer) {
				answer(exchange, 401, "{\"error\":\"unauthorized\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			// Issued tokens stay valid here until the server stops, whatever expires_in says,
			// unlike UAA tokens, which are rejected once they expire.
			this.tokens.add(token);
			answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + this.expiresIn + "}");
			return;
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
		if (token == null || !this.tokens.contains(token)) {
			answer(exchange, 401, "unauthorized");
			return;
		}
		answer(exchange, 200, "token=" + token + " pin=" + exchange.getRequestHeaders().getFirst("predix-machine-pin-id"));
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
