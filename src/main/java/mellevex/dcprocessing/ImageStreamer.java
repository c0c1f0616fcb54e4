/*
 * Pushes image file data to a connector from a background thread and tunes packet size and send
 * delay from round-trip pings. newTable builds an ImgStreamTable from the previous one, makes it
 * current in a two-slot buffer and starts the thread; run then calls nextChunk every D ms, which
 * sends an "R" header and up to B bytes of the current row until all rows are done, then sends
 * "D". startMetric seeds a bandwidth estimate from sixteen pongs, after which each pong raises or
 * lowers it. "BENCHMARK" instead runs a loop of padded pings only.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Random;

/**
 * this is probably better off as a queue of objects and an operation object
 * so that we don't need to couple it to the db ops at all
 */
public class ImageStreamer implements Runnable {
	
	// retrieval table information
	StudyStreamTable studyTable = null;

	// stream connectors
	static int maxConnectors = 8;
	/**
	 * Only slot 0 is filled: addConnector replaces it and sets numConnectors to 1, so
	 * nextConnector keeps the index at 0.
	 */
	ImageStreamConnector[]	connectors = new ImageStreamConnector[maxConnectors];
	int numConnectors = 0;
	
	// keeps track of position in streamer table so we know if we're in the
	// correct table and the last image we pushed
	ImageStreamConnector controllerConnector = null;
	/**
	 * Index into the current table's rows; reset to 0 on each swap and compared with numRows to
	 * detect the end.
	 */
	int	currentRow = 0;

	// double buffered table
	ImgStreamTable[] tables = new ImgStreamTable[2];
	/**
	 * The other slot keeps the replaced table, already cleaned up, until the next newTable
	 * overwrites it.
	 */
	int currentTableIdx = 0;


	// local buffer
	static final int maxbuffer = 1024 * 1024;
	/**
	 * Filled by each chunk; SetBW_Bpms never sets B above maxbuffer.
	 */
	byte buffer[] = new byte[maxbuffer];

	// thread running state
	Thread		runner = null;
	/**
	 * Volatile because isDone and isRunning read these without the lock.
	 */
	volatile boolean	done = false;
	volatile boolean	running = false;
	String		streamerId = "EMPTY";
	int			currentConnectorIdx = 0;

	private static final String CFG_FILE = IMEnvBase.getEnv("CONF") + "/stream.cfg";
	private static final String BW_INCREMENT_NAME			= "bwIncrement";
	private static final String BW_AGRESSIVE_INCREMENT_NAME = "bwAgIncrement";
	private static final String BW_DECREMENT_NAME = "bwDecrement";
	private static final String BW_THRESHOLDINCREMENT_NAME = "bwThresholdIncrement";
	private static final String BW_THRESHOLDDECREMENT_NAME = "bwThresholdDecrement";
	private static final String BW_AVGWEIGHT_NAME = "bwAvgWeight";
	/**
	 * Thresholds are fractions of metricBW_KBpms: bwAcc below 80% of it cuts the rate, at or above
	 * 90% raises it.
	 */
	private float bwIncrement = 1.002f, bwDecrement = 0.9f, bwThresholdIncrement = 0.90f, bwThresholdDecrement = 0.80f;

	private float bwAvgWeight = 0.98f;
	private float bwAgIncrement = 0.01f;


	// Dynamic BW estimation
	float metricPing_us = 0.f;
	/**
	 * Current bandwidth target in KB per ms, which equals bytes per µs; SetBW_Bpms turns it into
	 * B.
	 */
	float metricBW_KBpms = 0.f;
	/**
	 * Moving average of measured throughput, weighted by bwAvgWeight.
	 */
	float bwAcc = 0.f;
	/**
	 * Sums of delta/8 over each half of the seeding pongs, in µs.
	 */
	float ping0Time = 0.f;
	float ping1Time = 0.f;
	final int metric_pongs = 16;
	/**
	 * Seeding pongs still expected; PingReturned counts it down from metric_pongs to 0.
	 */
	int needPongs = 0;
	boolean metrics = true;
	boolean bBenchmarkMode = false;
	
	/**
	 * Random bytes used as ping padding; padding never exceeds B or 1024 or 64 KB, all within this
	 * size.
	 */
	public static byte[] rndBuff = new byte[maxbuffer];
	static {
		new Random().nextBytes(rndBuff);
	}

	/**
	 * B is bytes per chunk or ping, D the loop delay in ms; SetBW_Bpms derives B from D.
	 */
	public volatile int B = 4096; // tx'ed packet size;
	public volatile int D = 20; // sender loop delay in ms

	RollingMaxMeter maxBW_KBpms = new RollingMaxMeter(this,5 * 1000 * 1000*1000L,10 );
	volatile long lastReportMsg = 0L;
	/**
	 * Stays 0 until the first pong arrives.
	 */
	volatile long lastPong = 0L;
	volatile long lastDelta = 0L;

	public synchronized int addConnector( ImageStreamConnector conn ) {
		if( numConnectors == maxConnectors ) 
			return -1;
		// Each call replaces the single connector and returns index 0.
		connectors[0] = conn;
		numConnectors = 1; // always 1
		return numConnectors - 1;
	}
	
	ImgStreamTableRow currentRow() {
		return tables[currentTableIdx].rows[currentRow];
	}
	
	ImgStreamTable currentTable() {
		return tables[currentTableIdx];
	}
	
	ImgStreamTable otherTable() {
		return tables[(currentTableIdx+1) % 2 ];
	}
	void setOtherTable(ImgStreamTable table) {
		tables[(currentTableIdx+1)%2] = table;
	}
	
	/**
	 * The replaced table becomes the other slot and is cleaned up; the new one starts at row 0.
	 */
	void swapTables() {
		currentTableIdx = (currentTableIdx + 1) % 2;
		if( otherTable() != null) otherTable().cleanUp();
		if( currentTable() != null) currentTable().clearCopiedFlag();
		currentRow = 0;
	}
	
	public boolean isValid() {
		return studyTable.isValid();
	}
	
	public String id() {
		return streamerId;
	}
	
	public ImageStreamer( ImageStreamConnector conn, String id ) {
		streamerId = id;
		controllerConnector = conn;
	}
	
	// init the streamer, which begins streaming:
	public boolean initStudyTable( String accid ) {
		// Benchmark mode starts the thread at once; no study table is built.
		if ( accid.equals("BENCHMARK") ) {
			bBenchmarkMode = true;
			done = false;
			this.startStream();
			return true;
		} else {
			bBenchmarkMode = false;
			// Streaming does not start here but on the first newTable call.
			studyTable = new StudyStreamTable( this, accid );
		return studyTable.isValid();
		}
	}
	
	// requests a new image stream table from the controller
	public synchronized void newTable( String table ) {
		long nTime = System.nanoTime();
		// Built before the swap so currentTable() still returns the table being replaced, which
		// the new table receives.
		ImgStreamTable newTable = new ImgStreamTable( this, table, currentTable(), studyTable );
		newTable.creationTime = nTime;
		synchronized( this ) {
			setOtherTable( newTable );
			swapTables();
			// Cleared so run streams the new table instead of stopping.
			done = false;
			
			// ensure that streaming is running
			startStream();
		}
	}
	
	public boolean isDone() {
		return done;
	}
	
	public synchronized void setDone() {
		done = true;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	// called by streamer object. tells the streamer to read data for the next
	// row in the stream table.
	synchronized int nextChunk( int server_maxsize, byte buffer[], ImageStreamConnector conn ) {
		// Returns 0 without advancing, so run retries on its next pass.
		if( currentTable().isValid() == false ) 
			return 0;
		// A disabled row is skipped; past the last row the table is done.
		if( currentTable().rows[currentRow] == null ) {
			// row was disabled for this connector
			currentRow++;
			if( currentRow == currentTable().numRows )
				done = true;
			return 0;
		}
		// A positive count was read into buffer; a negative one returns to run, which reports and
		// disables the row.
		int sent = currentTable().rows[currentRow].getChunk( server_maxsize, buffer );
		
		if( sent > 0 ) {
			
			String tid	= Long.toString( currentTable().tableId);
			String rid  = Long.toString( currentRow().id );
			String fleng = Long.toString( currentRow().flength );
			// Chunk start offset, taken as from minus sent; e.g. from 8192 after a 4096-byte chunk
			// gives 4096.
			String from	= Long.toString( currentRow().from - sent );
			String len	= Integer.toString( sent );
			long timestamp = System.nanoTime();
			
			// E.g. "R3;7;50000;4096;4096;<nanoTime>" for table 3, row 7 of 50000 bytes; the data
			// bytes follow as a separate send.
			String header = "R" + tid + ";" + rid + ";" + fleng +";" + from + ";" + len +";"+ timestamp;
			conn.send( header );
			conn.send( buffer, 0, sent );

		}
		// A partly sent row stays current for the next pass.
		if( currentRow().isDone() ) {
			currentRow++;
			if( currentRow == currentTable().numRows ) {
				done = true;
			}
			
		}
		return sent;
	}
	
	public synchronized void startStream() {
		// A finished thread sets running false under this lock, so a stopped streamer always gets
		// a new thread.
		if( runner == null || !running )
		{
			runner = new Thread( this, "imgstream" );
			running = true;
			runner.start();
		}
	}

	ImageStreamConnector currentConnector() {
		return connectors[currentConnectorIdx];
	}
	
	public void nextConnector() {
		currentConnectorIdx = (currentConnectorIdx+1) % numConnectors;
	}
	
	// Parses name=value pairs separated by ';' and returns the current settings
	public String SetParameters(String parameters )
	{
		// Expects name=value pairs; an empty string yields one empty part that matches nothing.
		String[] params = parameters.split(";");
		for( int cnt=0; cnt < params.length;cnt++ )
		{
		try
		{
			// substring skips the one character after the name; an unparsable value is caught and
			// the old value kept.
			if( params[cnt].startsWith(BW_INCREMENT_NAME) )
				bwIncrement = Float.valueOf( params[cnt].substring(BW_INCREMENT_NAME.length()+1) );

			else
			if( params[cnt].startsWith(BW_AGRESSIVE_INCREMENT_NAME) )
				bwAgIncrement = Float.valueOf( params[cnt].substring(BW_AGRESSIVE_INCREMENT_NAME.length()+1) );
			else

			if( params[cnt].startsWith(BW_DECREMENT_NAME) )
				bwDecrement = Float.valueOf( params[cnt].substring(BW_DECREMENT_NAME.length()+1) );
			else
			if( params[cnt].startsWith(BW_THRESHOLDINCREMENT_NAME) )
				bwThresholdIncrement = Float.valueOf( params[cnt].substring(BW_THRESHOLDINCREMENT_NAME.length()+1) );
			else
			if( params[cnt].startsWith(BW_THRESHOLDDECREMENT_NAME) )
				bwThresholdDecrement = Float.valueOf( params[cnt].substring(BW_THRESHOLDDECREMENT_NAME.length()+1) );
			else
			if( params[cnt].startsWith(BW_AVGWEIGHT_NAME) )
				bwAvgWeight = Float.valueOf( params[cnt].substring(BW_AVGWEIGHT_NAME.length()+1) );
			
		}
		catch( Throwable t )
		{}
		}
		// Reports all six settings in the same name=value format it accepts.
		return BW_INCREMENT_NAME + "=" + Float.toString( bwIncrement ) + ";" +
					BW_AGRESSIVE_INCREMENT_NAME + "=" + Float.toString( bwAgIncrement ) + ";" +

					BW_DECREMENT_NAME + "=" + Float.toString( bwDecrement ) + ";" + 
					BW_THRESHOLDINCREMENT_NAME + "=" + Float.toString( bwThresholdIncrement ) + ";" +
					BW_THRESHOLDDECREMENT_NAME + "=" + Float.toString( bwThresholdDecrement ) + ";" +
					BW_AVGWEIGHT_NAME + "=" + Float.toString( bwAvgWeight );
	}
	
	/**
	 * Resets the seeding sums and restarts the sixteen-pong count, optionally loading the same six
	 * settings from stream.cfg.
	 */
	public void startMetric() {
		ping0Time = 0.f;
		ping1Time = 0.f;
		metrics = true;
		needPongs = metric_pongs;
		
		// Read the properties from the server conf folder
		if (new File(CFG_FILE).exists()) {
			IMProperties props = new IMProperties();
			// Unlike SetParameters, an unparsable value here throws out of startMetric.
			props.recRead(CFG_FILE);
			
			String prop = props.getProperty(BW_INCREMENT_NAME);
			bwIncrement = ( (prop != null) ? Float.parseFloat(prop) : bwIncrement );
					
			prop = props.getProperty(BW_AGRESSIVE_INCREMENT_NAME);
			bwAgIncrement = (prop!=null) ? Float.parseFloat(prop) : bwAgIncrement;
					
			prop = props.getProperty(BW_DECREMENT_NAME);
			bwDecrement = (prop!=null) ? Float.parseFloat(prop) : bwDecrement;
					
			prop = props.getProperty(BW_THRESHOLDINCREMENT_NAME);
			bwThresholdIncrement = (prop!=null) ? Float.parseFloat(prop) : bwThresholdIncrement;
					
			prop = props.getProperty(BW_THRESHOLDDECREMENT_NAME);
			bwThresholdDecrement = (prop!=null) ? Float.parseFloat(prop) : bwThresholdDecrement;
				
			prop = props.getProperty(BW_AVGWEIGHT_NAME);
			bwAvgWeight =  (prop!=null) ? Float.parseFloat(prop) : bwAvgWeight;
		}
		
		// The first ping carries 1024 bytes of padding.
		Ping(needPongs,1024);
	}
	
	public void initMetric(float im_bw_KBpms) {
		// Starts the moving average at 70% of the given rate.
		bwAcc = im_bw_KBpms*0.7f;
		maxBW_KBpms.initTo(im_bw_KBpms);
	}
	
	public synchronized void SetD(int val) {D = val;}
	public synchronized int GetD(){return D;}

	public synchronized void SetBW_Bpms(float val) {
		int p = GetD();
		double dval = val * p; // Bpms
		int nMinPacket = 128;
		int nMaxPacket = maxbuffer;
		if( dval < nMinPacket ) dval = nMinPacket;
		if( dval > nMaxPacket ) dval = nMaxPacket;
		// Rounds up to a multiple of 128 within 128..maxbuffer; e.g. val 5600 and D 5 give 28000,
		// so B = (218+1)*128 = 28032.
		B = ((int)Math.floor((dval-1)/nMinPacket)+1)*nMinPacket;
	}

	public synchronized int GetPacketSizeB() {return B;}

	public void Ping(long val, int padding) {
		long pingTs = System.nanoTime();
		if( padding > 0 ) {
			// Padding goes first, then the text message whose timestamp PingReturned uses.
			controllerConnector.send(rndBuff,0,padding);
		}
		// The peer must echo this text; PingReturned reads padding from field 1 and the send time
		// from field 2.
		String msg = "A"+val+";"+padding+";"+Long.toString(pingTs);
		controllerConnector.send(msg);
	}
	
	public void increaseBW()
	{
		// Takes the larger of a 0.2% step and 1% of the gap to the rolling max; e.g. 5.6 with max
		// 8 gives 0.0112 vs 0.024, so +0.024.
		float inc_i = metricBW_KBpms*(bwIncrement - 1.f);
		float inc_a = (maxBW_KBpms.getMax() - metricBW_KBpms)*bwAgIncrement;
		inc_i = Math.max(inc_i,inc_a);
		metricBW_KBpms += inc_i;
	}

	public void PingReturned(String val) {

		long pongTs = System.nanoTime();
		lastPong = pongTs;

		// The same format as in Ping()
		String[] args = val.split(";");
		int psize = Integer.valueOf(args[1]);
		long pingTs = Long.valueOf(args[2]);
		// Round trip in µs.
		long delta = (pongTs - pingTs)/1000; // us
		lastDelta = delta;

		// Pongs counted 16 down to 9 feed ping0Time, the next eight ping1Time; each adds delta/8
		// in long division, e.g. 1234 adds 154. Later pings carry 64 KB.
		if( needPongs > metric_pongs/2 ) {
			ping0Time += delta/(metric_pongs/2);
			--needPongs;
			if( needPongs >= metric_pongs/2 )
				Ping(needPongs,1024);
			return;
		}
		
		if( needPongs > 0 ) {
			ping1Time += delta/(metric_pongs/2);
			--needPongs;
			if( needPongs >= 0 )
				Ping(needPongs,64*1024);
			return;
		}
		
		if( metrics ) {
			metrics = false;
			// Estimates for the ping time (us), link bandwidth (KBpms)
			metricPing_us = ping0Time;
			// E.g. ping0 2000 and ping1 10000 µs give 64/8 = 8 KB/ms; a gap under 1 ms gives 64.
			if( ping0Time+1000.0 > ping1Time ) // ping time difference is smaller than 1ms
				metricBW_KBpms = 64;
			else
				metricBW_KBpms = 64f/((ping1Time-ping0Time)/1000f);
			
			metricBW_KBpms *= 0.7f; // scale down lowering the link expectations
			bwAcc = metricBW_KBpms; // Set the initial moving avg to an estimated value
			
			// With D 5 and 5.6 KB/ms, B becomes 28032 bytes.
			SetD(5); // ms

			SetBW_Bpms(metricBW_KBpms*1000);
			
			// Reports both ping sums and the seeded estimate to the controller.
			String msg = "M"+ping0Time+";"+ping1Time+";"+metricBW_KBpms;
			controllerConnector.send(msg);
		}
		else
		{
		// Steady state: subtracts the base ping to get this packet's transfer time, compared with
		// the value of GetD().
		float transfer_us = delta - metricPing_us;
		if( transfer_us < GetD() ) {
			increaseBW();
			bwAcc=metricBW_KBpms;
			SetBW_Bpms(metricBW_KBpms*1000);
			return;
		}
		
		// E.g. weight 0.98, bwAcc 5.6 and 28032 bytes in 7000 µs: 0.98*5.6 + 0.02*4.0 = 5.568.
		bwAcc = bwAvgWeight*bwAcc + (1-bwAvgWeight)*( psize/transfer_us );
		maxBW_KBpms.addVal(pongTs,psize);

		// Below the decrement threshold. Throttle the link
		if( bwAcc < metricBW_KBpms*bwThresholdDecrement ) {
			// E.g. at 5.6 cuts below 4.48; 5.568 is at least 5.04, so the rate rises instead.
			ScaleBandwidth(bwDecrement);
		}
		else // Above the increment threshold. Increase the link bw
		if( bwAcc >= metricBW_KBpms*bwThresholdIncrement ) {			
			increaseBW();
			SetBW_Bpms(metricBW_KBpms*1000);
		}
		}
	}

	public String GetStatistics() {
		return "bwAcc="+ Float.toString(bwAcc) + ";" +
				"bwMax=" + Float.toString(maxBW_KBpms.getMax()) ;
	}
	
	public void ScaleBandwidth(float factor)
	{
		// Scales target and average together, so their ratio and the threshold tests keep their
		// state.
		metricBW_KBpms *= factor;
		bwAcc *= factor;
		SetBW_Bpms(metricBW_KBpms*1000);
	}

	// will stream using this thread until there is nothing left to do
	public void run() {
		
		if( bBenchmarkMode ) {
			runBenchmarkMode();
			return;
		}
		
		while( true ) {
			// Read before the lock, so a change applies from the next pass.
			int d = GetD();
			int maxSize = GetPacketSizeB();
			// Under the lock newTable can come neither between the done check and running = false
			// nor between a chunk's error and the disabling of its row.
			synchronized( this ) {
				if( isDone() ) {
					running = false;
					currentConnector().send( "D" + currentTable().tableId );
					return;
				}
				int chunkSize = nextChunk( maxSize, buffer,  currentConnector() );
				if( chunkSize < 0 ) { // disable row
					// "E" message gives table, row, negative code and file name; the row is closed
					// and set null so later passes skip it.
					String header = "E" + currentTable().tableId + ";"+currentRow().id + ";"+chunkSize + ";"+currentRow().fileName;
					currentConnector().send( header );
					Helper.ERRORLOG( "IMGSTREAM error streaming file " + chunkSize + " for file " + currentRow().id );
					currentTable().rows[currentRow].Close();
					currentTable().rows[currentRow] = null; // disable the row
					currentRow++;
					if( currentRow == currentTable().numRows )
						done = true;
				}
			}
			
			// The sleep runs outside the lock so newTable and setDone can get in between chunks.
			nextConnector();
			try {
					Thread.sleep(d);
					
			} catch ( InterruptedException ie ) {
			}
		}
	}
	
	void runBenchmarkMode() {
		int ping = 0;
		currentConnector().send("START BENCHMARK");

		long nLoopTime_prev = -1;
		// Average loop period in µs, seeded from D.
		float fLoopTime_avg_us = GetD()*1000;
		while( !isDone() ) {
			int d = GetD();
			int maxSize = GetPacketSizeB();
			long nLoopTime = System.nanoTime();
			if( nLoopTime_prev > 0 ) {
				// Each pass moves the average 2% toward the measured period.
				fLoopTime_avg_us = 0.98f*fLoopTime_avg_us + 0.02f*((nLoopTime - nLoopTime_prev)/1000L);
			}
			nLoopTime_prev = nLoopTime;
			Ping(ping,maxSize);
			
			// The counter wraps to 0 past 100,000,000.
			if( ++ping > 100000000 )
				ping = 0;
			
			try {
					if( d > 0 ) Thread.sleep(d);
			} catch ( Throwable e ) {}
			
			// Until the first pong lastPong is 0, so latency is huge and each pass cuts the rate;
			// e.g. with a 5000 µs average, no pong for over 10 ms cuts by bwDecrement.
			long latency_us = (nLoopTime - lastPong)/1000L;
			if( latency_us > 2*fLoopTime_avg_us ) {
				// Decrease the BW due to network fluctations
				ScaleBandwidth(bwDecrement);
				controllerConnector.send("------------ BW CUT IN PUSH LOOP ------------");
			}
			
			// Reports at most every 0.9 s.
			if( bBenchmarkMode && nLoopTime - lastReportMsg >= 900 * 1000*1000L ) {
				controllerConnector.send(
						"ping: "+lastDelta 
						+ "  lastPong: " + lastPong
						+ "  bwAcc: " + bwAcc
						+ "  bw: " + metricBW_KBpms
						+ "  bwMax: " + maxBW_KBpms.getMax()
						+ "  loopDelay: " +GetD()
						+ "  packetSize: " + GetPacketSizeB()
						);
				lastReportMsg = nLoopTime;
			}
		}
		
		// Set without the lock, after setDone ends the loop.
		running = false;
		currentConnector().send( "END BENCHMARK" );
	}
}
