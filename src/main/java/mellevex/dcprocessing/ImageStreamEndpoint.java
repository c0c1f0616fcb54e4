package mellevex.dcprocessing;

import mellevex.util.Helper;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * A viewer's connection to its ImageStreamer. The viewer's messages: "S" + study (answered "S" +
 * true|false), "T" + table, the echoed ping "A...", "P" + parameters (answered "P" + settings),
 * "M" to start the metric, "G" for the statistics (answered "G" + them), "X" to stop.
 */
@ServerEndpoint("/imagestream")
public class ImageStreamEndpoint implements ImageStreamConnector {
	private Session m_session;
	private ImageStreamer m_streamer;

	@OnOpen
	public void open(Session session) {
		m_session = session;
		m_streamer = new ImageStreamer(this, session.getId());
		m_streamer.addConnector(this);
	}

	@OnMessage
	public void message(String message) {
		String arg = message.substring(1);
		switch (message.charAt(0)) {
		case 'S': send("S" + m_streamer.initStudyTable(arg)); break;
		case 'T': m_streamer.newTable(arg); break;
		case 'A': m_streamer.PingReturned(message); break;
		case 'P': send("P" + m_streamer.SetParameters(arg)); break;
		case 'M': m_streamer.startMetric(); break;
		case 'G': send("G" + m_streamer.GetStatistics()); break;
		case 'X': m_streamer.setDone(); break;
		default: Helper.ERRORLOG("ImageStreamEndpoint", "unknown message " + message);
		}
	}

	@OnClose
	public void close() {
		m_streamer.setDone();
	}

	public synchronized void send(String message) {
		try {
			m_session.getBasicRemote().sendText(message);
		} catch (IOException e) {
			Helper.ERRORLOG("ImageStreamEndpoint", e.toString());
		}
	}

	public synchronized void send(byte[] buffer, int offset, int length) {
		try {
			m_session.getBasicRemote().sendBinary(ByteBuffer.wrap(buffer, offset, length));
		} catch (IOException e) {
			Helper.ERRORLOG("ImageStreamEndpoint", e.toString());
		}
	}
}
