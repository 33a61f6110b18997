/*
 * Reads line-based text tables from resources, caches them by path, and turns text into glyph
 * frame arrays that are measured and drawn with GameData.font. loadTable(path) builds each table
 * once through toFrames, while digitFrames and joinFrames build numbers and compound lines on the
 * fly. loadTable(text, width) wraps a line using measure. drawText centres or left-aligns through
 * measure and drawFrame, and drawFrame draws one character at a time through drawChar.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text tables and glyph text. A table is a UTF-8 file with one entry per line. An entry is kept as
 * glyph frames: the digits 0 to 9 are frames 0 to 9, '+' is frame 10, and any other character is
 * its own code. Frames are drawn with GameData.font.
 */
public class ResourceLoader {
	/**
	 * Path to table; a table stays cached for the life of the loader, including the empty one left
	 * by a missing file.
	 */
	private Hashtable tables = new Hashtable();

	/** The table at path, read once and kept; an empty table when the file is missing. */
	public int[][] loadTable(String path) {
		int[][] table = (int[][]) tables.get(path);
		if (table != null) {
			return table;
		}
		Vector rows = new Vector();
		try {
			InputStream in = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			// in is null for a missing resource, and then the table stays empty.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			if (in != null) {
				in.close();
			}
			byte[] data = out.toByteArray();
			String text = new String(data, "UTF-8");
			int start = 0;
			// A trailing newline yields no empty last row, but a blank line in the middle yields
			// an empty entry.
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String row = text.substring(start, end);
				// Lines ending in CRLF lose the carriage return.
				if (row.endsWith("\r")) {
					row = row.substring(0, row.length() - 1);
				}
				rows.addElement(toFrames(row));
				start = end + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		table = new int[rows.size()][];
		rows.copyInto(table);
		tables.put(path, table);
		return table;
	}

	public int[] entry(String path, int index) {
		// An index past the end of the table throws.
		return loadTable(path)[index];
	}

	public int count(String path) {
		return loadTable(path).length;
	}

	/** Wraps a text into rows no wider than width pixels. */
	public int[][] loadTable(int[] text, int width) {
		Vector rows = new Vector();
		int start = 0;
		while (start < text.length) {
			// Every row takes at least one frame, even a frame wider than width, so the loop
			// always moves on.
			int end = start + 1;
			// Greedy and with no word breaks: a row grows while the next frame still fits; e.g.
			// width 20 with 8-pixel glyphs gives rows of 2.
			while (end < text.length && measure(text, start, end + 1) <= width) {
				end++;
			}
			int[] row = new int[end - start];
			System.arraycopy(text, start, row, 0, row.length);
			rows.addElement(row);
			start = end;
		}
		int[][] table = new int[rows.size()][];
		rows.copyInto(table);
		return table;
	}

	static int[] toFrames(String text) {
		int[] frames = new int[text.length()];
		for (int i = 0; i < frames.length; i++) {
			char c = text.charAt(i);
			// Digits map to frames 0 to 9 and '+' maps to 10; other characters keep their code, so
			// printable letters sit above 10.
			frames[i] = c >= '0' && c <= '9' ? c - '0' : c == '+' ? 10 : c;
		}
		return frames;
	}

	static char toChar(int frame) {
		// The inverse of toFrames: frames 0 to 10 become digits and '+', and anything else becomes
		// its own char.
		return frame <= 9 ? (char) ('0' + frame) : frame == 10 ? '+' : (char) frame;
	}

	/** Width in pixels of frames start to end - 1. */
	public int measure(int[] text, int start, int end) {
		int width = 0;
		for (int i = start; i < end; i++) {
			// Measured with the same font that drawChar uses, so a measured row matches what is
			// drawn.
			width += GameData.font.charWidth(toChar(text[i]));
		}
		return width;
	}

	public int[] digitFrames(int value) {
		return toFrames(String.valueOf(value));
	}

	public int[] joinFrames(int[] first, int[] second) {
		int[] joined = new int[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	public void drawChar(int frame, int x, int y, int color) {
		Graphics g = GameState.graphics;
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		g.setFont(GameData.font);
		g.setColor(color);
		// TOP | LEFT anchors each glyph at its top-left corner, so y is the top of the text.
		g.drawChar(toChar(frame), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the frames from x to the right. */
	public void drawFrame(int[] text, int x, int y, int color) {
		for (int i = 0; text != null && i < text.length; i++) {
			drawChar(text[i], x, y, color);
			// Each glyph advances x by its own width, which adds up to the sum that measure
			// returns.
			x += GameData.font.charWidth(toChar(text[i]));
		}
	}

	/** Anchor 2 centres the text on x; any other anchor draws it from x. */
	public void drawText(int[] text, int x, int y, int color, int anchor) {
		if (text == null) {
			return;
		}
		// Centring subtracts half the measured width; e.g. 60 pixels centred on 120 start at 90.
		drawFrame(text, anchor == 2 ? x - measure(text, 0, text.length) / 2 : x, y, color);
	}
}
