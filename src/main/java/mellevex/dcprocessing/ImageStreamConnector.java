package mellevex.dcprocessing;

/** Where an ImageStreamer sends its messages: text, and the bytes of chunks and pings. */
public interface ImageStreamConnector {
	void send(String message);

	void send(byte[] buffer, int offset, int length);
}
