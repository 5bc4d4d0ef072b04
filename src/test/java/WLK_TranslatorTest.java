/*
 * Tests WLK_Translator by writing a small binary .wlk file into a temporary folder, handing it to
 * the translator as its open step does, then clicking the work button with dispatched AWT events
 * and reading back the text files it writes. The put helpers fill the byte layout, day builds
 * three consecutive records, and open builds the whole file. Each test calls open first, which
 * sets the shared fields w and name. The line and assertRow helpers then find tab-separated rows
 * and compare them.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WLK_TranslatorTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	WLK_Translator w;
	String name;

	// little-endian shorts from byte at
	static void put(byte[] b, int at, int... values)
	{
		// Each value takes two bytes, so at advances by two per value; for example 1440 (0x05A0)
		// is written as 0xA0 then 0x05.
		for (int v : values) { b[at++] = (byte) v; b[at++] = (byte) (v >> 8); }
	}

	// 12-bit value k of the 3-byte groups from base: even k byte 0 and low nibble of byte 2,
	// odd k byte 1 and high nibble of byte 2
	static void put12(byte[] b, int base, int k, int v)
	{
		// Two values share a three-byte group, so k=3 goes to group base+3, with its low byte at
		// base+4 and its high nibble in the top of base+5.
		int g = base + k / 2 * 3;
		b[g + k % 2] = (byte) v;
		// The OR keeps the neighbour's nibble, so both values of a group can be written in either
		// order, provided the byte started at zero.
		b[g + 2] |= (byte) (k % 2 == 0 ? v >> 8 : (v >> 8) << 4);
	}

	// a type 1, 2 and 3 record from byte r
	static void day(byte[] f, int r, int time, int rain, int rainByte)
	{
		f[r] = 1; f[r + 1] = 30;
		put(f, r + 4, time, 680, 860, 500);
		put(f, r + 14, 29921, 655);
		f[r + 20] = (byte) rain; f[r + 21] = (byte) rainByte;
		put(f, r + 22, 12, 100, 200);
		f[r + 28] = 4; f[r + 29] = (byte) 255;
		put(f, r + 32, 500, 800);
		// Records are 88 bytes long, so the type 2 record sits at r+88 and the type 3 record at
		// r+176.
		r += 88;
		f[r] = 2;
		put(f, r + 2, 1440, 860, 500);
		put(f, r + 12, 680);
		put(f, r + 28, 900, 400);
		put(f, r + 36, 655, 29921, 29900, 29950, 200, 50);
		put(f, r + 50, 150); f[r + 52] = 6; put(f, r + 54, 100);
		int[] times = {840, 300, 0, 0, 0, 0, 0, 0, 600, 960, 0, 0, 120, 1320, 1000};
		// Fifteen packed times start at r+61; the zeros fill slots the summary assertions skip.
		for (int k = 0; k < times.length; k++) put12(f, r + 61, k, times[k]);
		r += 88;
		f[r] = 3;
		put(f, r + 6, 850, 123, 480);
		// Sixteen values 10 to 25, which the summaries test expects back unchanged.
		for (int k = 0; k < 16; k++) put12(f, r + 36, k, 10 + k);
		put12(f, r + 60, 0, 725);
	}

	// writes x.wlk with three records on days 5 and 12 and gives it to the program as main does
	void open(int totalRecords) throws IOException
	{
		// A 212-byte header, then room for six 88-byte records: three for each of two days.
		byte[] f = new byte[212 + 6 * 88];
		// The count is split into low and high shorts; 10000 fits in the low one.
		put(f, 16, totalRecords & 0xffff, totalRecords >> 16);
		// The day index entry sits at 20 + 6 * day: three records from record 0 for day 5, and
		// from record 3 for day 12.
		put(f, 20 + 5 * 6, 3, 0);
		put(f, 20 + 12 * 6, 3, 3);
		day(f, 212, 725, 44, 0x21);
		day(f, 212 + 3 * 88, 30, 100, 0x10);
		name = new File(tmp.getRoot(), "x.wlk").getPath();
		Files.write(Paths.get(name), f);
		w = new WLK_Translator();
		w.theFile = name;
		w.openingdetails(name);
	}

	static void set(Checkbox c, boolean on)
	{
		c.setState(on);
		// setState alone notifies no listeners, so the ItemEvent is dispatched to reach them.
		c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getLabel(),
			on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	static void click(java.awt.Button b)
	{
		// dispatchEvent runs the button's mouse listeners on this thread, so translation has
		// finished when it returns.
		b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
	}

	void translate()
	{
		click(w.btnWork);
		assertEquals("done", w.myText.getText());
	}

	String line(String suffix, String start) throws IOException
	{
		for (String l : Files.readAllLines(Paths.get(name + suffix)))
			if (l.startsWith(start)) return l;
		throw new AssertionError("no line " + start + " in " + suffix);
	}

	// compares the first columns; a Double within 0.001, read with comma or point
	static void assertRow(String line, Object... want)
	{
		// A limit of -1 keeps trailing empty columns, so indices stay aligned with want.
		String[] got = line.split("\t", -1);
		for (int i = 0; i < want.length; i++)
		{
			// Commas become points so the row parses under either decimal setting.
			if (want[i] instanceof Double)
				assertEquals(line, (Double) want[i], Double.parseDouble(got[i].replace(',', '.')), 0.001);
			else
				assertEquals(line, want[i].toString(), got[i]);
		}
	}

	@Test
	public void startShowsTheWindow()
	{
		// Every frame is disposed, whether or not it matched, so no window outlives this test.
		WLK_Translator.main(new String[0]);
		boolean shown = false;
		for (Frame f : Frame.getFrames())
		{
			if (f.isShowing() && f.getTitle().equals("Interpreter for Davis wlk-Files")) shown = true;
			f.dispose();
		}
		assertTrue(shown);
	}

	@Test
	public void openingChecksTheName() throws IOException
	{
		open(6);
		assertEquals("opened: " + name, w.label2.getText());
		assertTrue(w.btnWork.isEnabled());
		// open again and cancel: the file opened before is still translated. The dialog is closed
		// once this thread waits in its modal loop; closed before, the loop would never end.
		Thread test = Thread.currentThread();
		new Thread(() -> {
			// Polls the test thread's stack until it shows the modal wait.
			while (!java.util.Arrays.toString(test.getStackTrace()).contains("WaitDispatchSupport.enter"))
				Thread.yield();
			for (java.awt.Window d : w.getOwnedWindows()) d.dispose();
		}).start();
		click(w.btnOpen);
		translate();
		line("_summaries.txt", "5\t");
		// The name "ab" is rejected, which leaves the work button disabled.
		w.theFile = "ab";
		w.openingdetails(w.theFile);
		assertEquals("not a wlk file!", w.myText.getText());
		assertFalse(w.btnWork.isEnabled());
	}

	@Test
	public void translateWritesRecalculatedSummaries() throws IOException
	{
		open(6);
		translate();
		// With only summaries selected, no detail file is written.
		assertFalse(new File(name + ".txt").exists());
		java.util.List<String> lines = Files.readAllLines(Paths.get(name + "_summaries.txt"));
		// The row after the header starts with 0, and the rows count up through 31.
		for (int d = 0; d < 32; d++) assertTrue(lines.get(d + 1).startsWith(d + ""));
		String day = line("_summaries.txt", "5\t");
		// The default setting writes decimal commas, so no point appears.
		assertFalse(day.contains("."));
		assertRow(day, 5, 1440, 30.0, 10.0, 20.0, 90.0, 40.0, 65.5, 759.993, 759.46, 760.73,
			32.186, 8.047, 6, 24.140, 2.54, "'14:0", "'5:0", "'10:0", "'16:0", "'2:0", "'22:0", "'16:40",
			850, 12.3, 480, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, "'12:5");
	}

	@Test
	public void decimalPointThenCommaAgain() throws IOException
	{
		open(6);
		// Component 5 is the panel of decimal radio boxes: box 1 gives a point and box 0 gives a
		// comma.
		java.awt.Panel radios = (java.awt.Panel) w.getComponent(5);
		set((Checkbox) radios.getComponent(1), true);
		translate();
		assertRow(line("_summaries.txt", "5\t"), 5, 1440, "30.0");
		set((Checkbox) radios.getComponent(0), true);
		translate();
		assertRow(line("_summaries.txt", "5\t"), 5, 1440, "30,0");
	}

	@Test
	public void detailRecordsWhenNotOnlySummaries() throws IOException
	{
		open(6);
		set(w.chkSummaries, false);
		translate();
		assertTrue(line(".txt", " iDay: 12").contains("recordsInDay: 3 startPos: 3"));
		assertRow(line(".txt", "30\t12:5"), 30, "12:5", 20.0, 30.0, 10.0, 759.993, 65.5, 2, 60.0, 12,
			16.093, 32.186, "E", "-", 500, 800);
		assertRow(line(".txt", "30\t0:30"), 30, "0:30", 20.0, 30.0, 10.0, 759.993, 65.5, 1, 25.4, 12);
		line("_summaries.txt", "12\t1440");
	}

	@Test
	public void oneFileADayFrom10000Records() throws IOException
	{
		// At 10000 records, output goes to one file per day, named with a two-digit day.
		open(10000);
		set(w.chkSummaries, false);
		translate();
		assertFalse(new File(name + ".txt").exists());
		assertTrue(new File(name + "00.txt").exists());
		String day5 = line("05.txt", "30\t12:5");
		line("12.txt", "30\t0:30");
		assertFalse(Files.readAllLines(Paths.get(name + "12.txt")).contains(day5));
	}

	@Test
	public void rawNumbersWithoutRecalculate() throws IOException
	{
		// Without recalculation, the rows repeat the numbers day wrote.
		open(6);
		set(w.chkRecalculate, false);
		set(w.chkSummaries, false);
		translate();
		assertRow(line(".txt", "30\t725"), 30, 725, 680, 860, 500, 29921, 655, 2, 300, 12, 100, 200, 4, 255, 500, 800);
		assertRow(line("_summaries.txt", "5\t"), 5, 1440, 860, 500, 680, 900, 400, 655, 29921, 29900, 29950,
			200, 50, 6, 150, 100, 840, 300, 600, 960, 120, 1320, 1000, 850, 123, 480);
	}
}
