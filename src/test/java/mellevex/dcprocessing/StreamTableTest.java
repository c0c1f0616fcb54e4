/*
 * Tests the table objects behind the image stream without a connection. Rows of an ImgStreamTable
 * read study files in chunks, a null last row finishes an ImageStreamer, and a RollingMaxMeter
 * keeps the highest value within its time window.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StreamTableTest {
	@Test
	public void rowsReadTheirFileInChunksAndReportAMissingOne() throws Exception {
		File study = new File(IMEnvBase.getEnv("MAIN_DATA") + "/studies/ST2");
		study.mkdirs();
		Files.write(new File(study, "f").toPath(), new byte[10]);
		StudyStreamTable studyTable = new StudyStreamTable(null, "ST2");
		// This is table 4 with rows 7, 8 and 9; row 9 names the same file through "..", yet reads
		// nothing.
		ImgStreamTable table = new ImgStreamTable(null, "4;7:f;8:gone;9:../ST2/f", null, studyTable);
		assertTrue(table.isValid());
		byte[] buf = new byte[100];
		ImgStreamTableRow row = table.rows[0];
		// A 10-byte file read 6 bytes at a time gives 6, then the last 4, and only then is the row
		// done.
		assertEquals(6, row.getChunk(6, buf));
		assertFalse(row.isDone());
		assertEquals(4, row.getChunk(6, buf));
		assertTrue(row.isDone());
		assertEquals(-1, table.rows[1].getChunk(6, buf));
		assertFalse(table.rows[1].isDone());
		assertEquals(-1, table.rows[2].getChunk(6, buf));

		// A table id that is not a number, a study named "..", and a study without a folder each
		// make a table invalid.
		assertFalse(new ImgStreamTable(null, "x;7:f", null, studyTable).isValid());
		assertFalse(new ImgStreamTable(null, "4;7:f", null, new StudyStreamTable(null, "..")).isValid());
		assertFalse(new StudyStreamTable(null, "NOSUCH").isValid());
	}

	@Test
	public void aDisabledLastRowEndsTheTable() {
		new File(IMEnvBase.getEnv("MAIN_DATA") + "/studies/ST2").mkdirs();
		ImageStreamer streamer = new ImageStreamer(null, "t");
		streamer.tables[0] = new ImgStreamTable(streamer, "4;7:f;8:gone", null, new StudyStreamTable(null, "ST2"));
		streamer.tables[0].rows[1] = null;
		streamer.currentRow = 1;
		assertEquals(0, streamer.nextChunk(6, new byte[100], null));
		assertTrue(streamer.isDone());
	}

	@Test
	public void theMeterKeepsTheHighestRateOfItsWindow() throws Exception {
		RollingMaxMeter meter = new RollingMaxMeter(null, 100 * 1000 * 1000L, 10);
		meter.initTo(50f);
		meter.addVal(System.nanoTime(), 100000);
		assertEquals(50f, meter.getMax(), 0.001);
		meter.initTo(1f);
		// After initTo(1) the reading is 10, no longer hidden by the 50; 150 ms later, past the
		// window of 100*1000*1000 ns, it reads 0.
		assertEquals(10f, meter.getMax(), 0.001);
		Thread.sleep(150);
		assertEquals(0f, meter.getMax(), 0.001);
	}
}
