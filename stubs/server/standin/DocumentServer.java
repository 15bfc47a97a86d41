// Stand-in for the document server: download.jsp, upload.jsp and versioning.jsp on real files of a storage folder, plain JDK.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Usage: DocumentServer PORT STORAGE_FOLDER (binds 127.0.0.1)
 * GET  /download.jsp?link=L     answers the file STORAGE/L, 404 when it is missing
 * POST /upload.jsp?dir=D        stores each multipart file under STORAGE/D; a part named _REMOVED* deletes the files of STORAGE/D
 * POST /versioning.jsp?dir=D    stores the versioning.xml part as STORAGE/D/NAME/versioning.xml, NAME from its actualfile without extension
 */
public class DocumentServer {

	interface Action {
		String run(HttpExchange exchange) throws Exception;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Document server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ storing in " + args[1]);
	}

	public static HttpServer start(int port, File storage) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		context(server, "/download.jsp", exchange -> {
			File file = new File(storage, param(exchange, "link").replace('\\', '/'));
			if (!file.isFile()) {
				answer(exchange, 404, ("not found: " + param(exchange, "link")).getBytes(StandardCharsets.UTF_8));
			} else {
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			}
			return null;
		});
		context(server, "/upload.jsp", exchange -> {
			File dir = new File(storage, param(exchange, "dir"));
			StringBuilder result = new StringBuilder();
			for (Map.Entry<String, byte[]> part : parts(exchange).entrySet()) {
				if (part.getKey().startsWith("_REMOVED")) {
					File[] files = dir.listFiles();
					for (int i = 0; files != null && i < files.length; i++) {
						if (files[i].isFile() && files[i].delete()) result.append("removed ").append(files[i].getName()).append('\n');
					}
				} else {
					dir.mkdirs();
					Files.write(new File(dir, part.getKey()).toPath(), part.getValue());
					result.append("stored ").append(param(exchange, "dir")).append('/').append(part.getKey()).append('\n');
				}
			}
			return result.toString();
		});
		context(server, "/versioning.jsp", exchange -> {
			StringBuilder result = new StringBuilder();
			for (byte[] xml : parts(exchange).values()) {
				Element actualFile = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new java.io.ByteArrayInputStream(xml)).getElementsByTagName("actualfile").item(0);
				String name = actualFile.getAttribute("filename");
				String versionDir = param(exchange, "dir") + "/" + (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
				new File(storage, versionDir).mkdirs();
				Files.write(new File(storage, versionDir + "/versioning.xml").toPath(), xml);
				result.append("stored ").append(versionDir).append("/versioning.xml\n");
			}
			return result.toString();
		});
		server.start();
		return server;
	}

	private static void context(HttpServer server, String path, Action action) {
		server.createContext(path, exchange -> {
			try {
				String result = action.run(exchange);
				if (result != null) answer(exchange, 200, result.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				answer(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String param(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return "";
	}

	/**
	 * the files of a multipart/form-data body by their file names
	 */
	private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] content = exchange.getRequestBody().readAllBytes();
		byte[] body = new byte[content.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(content, 0, body, 2, content.length);
		Map<String, byte[]> parts = new LinkedHashMap<>();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0 && body[pos + delimiter.length] != '-') {
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int next = indexOf(body, delimiter, headerEnd + 4);
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8));
			if (name.find()) parts.put(new File(name.group(1)).getName(), Arrays.copyOfRange(body, headerEnd + 4, next));
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) return i;
		}
		return -1;
	}
}
