// Stand-in for a peer device: answers /dotcom/queryDotcom.jsp, the table query that
// RemoteLimitedResult sends, from a data file. Run: java stubs/PeerDevice.java HOST PORT DATAFILE
// The data file holds tables: a line "[name]", a tab-separated line of field ids, then a row a line.
// The query: table (or afmMode), cFields (field ids a line), sort (a field, "-" before it for
// descending), f_FIELD=pattern filters ("*" any characters, "?" one, case ignored) and limit.
// The answer: "&ISCOMPLETE=true|false", then a row a line of "&FIELD=value", values URL-encoded.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PeerDevice {
	static final Map<String, List<String[]>> TABLES = new HashMap<>();

	public static void main(String[] args) throws Exception {
		List<String[]> table = null;
		for (String line : Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8)) {
			if (line.startsWith("[")) {
				TABLES.put(line.substring(1, line.length() - 1), table = new ArrayList<>());
			} else if (!line.isEmpty()) {
				table.add(line.split("\t", -1));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
		server.createContext("/dotcom/queryDotcom.jsp", PeerDevice::query);
		server.start();
	}

	static void query(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		List<String[]> table = TABLES.get(params.getOrDefault("table", params.get("afmMode")));
		if (table == null || !params.containsKey("cFields")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		List<String> header = Arrays.asList(table.get(0));
		List<String[]> rows = new ArrayList<>();
		for (String[] row : table.subList(1, table.size())) {
			boolean matches = true;
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getKey().startsWith("f_")) {
					int col = header.indexOf(p.getKey().substring(2));
					matches &= col >= 0 && glob(p.getValue()).matcher(row[col]).matches();
				}
			}
			if (matches) {
				rows.add(row);
			}
		}
		String sort = params.get("sort");
		if (sort != null) {
			int col = header.indexOf(sort.replaceFirst("^-", ""));
			Comparator<String[]> order = Comparator.comparing(row -> row[col]);
			rows.sort(sort.startsWith("-") ? order.reversed() : order);
		}
		int limit = Integer.parseInt(params.getOrDefault("limit", "0"));
		boolean complete = limit <= 0 || rows.size() <= limit;
		StringBuilder answer = new StringBuilder("&ISCOMPLETE=" + complete + "\n");
		for (String[] row : complete ? rows : rows.subList(0, limit)) {
			for (String field : params.get("cFields").split("\n")) {
				int col = header.indexOf(field);
				if (col >= 0) {
					answer.append('&').append(field).append('=').append(URLEncoder.encode(row[col], "UTF-8"));
				}
			}
			answer.append('\n');
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Pattern glob(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("(?<=[*?])|(?=[*?])")) {
			regex.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}
}
