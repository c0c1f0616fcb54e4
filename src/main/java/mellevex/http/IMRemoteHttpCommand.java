package mellevex.http;

import mellevex.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** A POST to a page of another device. */
public class IMRemoteHttpCommand {
	private final URL m_url;

	public IMRemoteHttpCommand(String scheme, String host, int port, String path) throws IOException {
		m_url = new URL(scheme, host, port, path);
	}

	/**
	 * Sends the body with the headers, writes the answer to out and its headers to responseHeaders.
	 * @return true when the page answered with a 2xx status.
	 */
	public boolean getToStream(OutputStream out, byte[] body, Properties headers, Properties responseHeaders) {
		try {
			HttpURLConnection http = (HttpURLConnection) m_url.openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			for (String name : headers.stringPropertyNames()) {
				http.setRequestProperty(name, headers.getProperty(name));
			}
			http.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = http.getOutputStream()) {
				os.write(body);
			}
			int code = http.getResponseCode();
			for (Map.Entry<String, List<String>> header : http.getHeaderFields().entrySet()) {
				if (header.getKey() != null) {
					responseHeaders.setProperty(header.getKey(), header.getValue().get(0));
				}
			}
			if (code / 100 != 2) {
				Helper.ERRORLOG("IMRemoteHttpCommand", m_url + " returned " + code);
				return false;
			}
			try (InputStream is = http.getInputStream()) {
				byte[] buf = new byte[8192];
				for (int n; (n = is.read(buf)) != -1; ) {
					out.write(buf, 0, n);
				}
			}
			return true;
		} catch (IOException e) {
			Helper.ERRORLOG("IMRemoteHttpCommand", m_url + ": " + e);
			return false;
		}
	}
}
