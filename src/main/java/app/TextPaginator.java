package app;

import javax.microedition.lcdui.Graphics;

import unnamed.RpgCanvas;

/**
 * Text box of the activation prompt. The text is laid out with RpgCanvas.font in lines that fit the
 * width and pages that fit the height, and the page is typed out one character per drawText call.
 */
public class TextPaginator {
	private static boolean active;
	private static String[] lines;
	private static int linesPerPage;
	/**
	 * First line of the page on show, and how many of that page's characters are typed.
	 */
	private static int pageStart;
	private static int typed;
	private static boolean finished;

	/**
	 * After setActive(false) the next drawText starts its text afresh.
	 */
	public static void setActive(boolean value) {
		active = value;
	}

	public static void drawText(Graphics graphics, String text, int colour, int x, int y, int width, int height) {
		if (!active) {
			lines = RpgCanvas.wrapText(text, width, RpgCanvas.font, '\n');
			linesPerPage = Math.max(1, height / RpgCanvas.fontHeight);
			pageStart = 0;
			typed = 0;
			finished = false;
			active = true;
		}
		if (typed < pageLength()) {
			typed++;
		}
		graphics.setColor(colour);
		int left = typed;
		for (int row = 0; row < linesPerPage && pageStart + row < lines.length && left > 0; row++) {
			String line = lines[pageStart + row];
			graphics.drawString(line.substring(0, Math.min(left, line.length())), x, y + row * RpgCanvas.fontHeight, 20);
			left -= line.length();
		}
	}

	/**
	 * Shows the rest of the page at once; on a typed page turns to the next one, and on the last one
	 * marks the text finished.
	 */
	public static void advance() {
		if (typed < pageLength()) {
			typed = pageLength();
		} else if (!lastPage()) {
			pageStart += linesPerPage;
			typed = 0;
		} else {
			finished = true;
		}
	}

	/**
	 * The last page is typed out.
	 */
	public static boolean isDone() {
		return pageTyped() && lastPage();
	}

	/**
	 * A typed page waits for advance to turn to the next one.
	 */
	public static boolean isWaiting() {
		return pageTyped() && !lastPage();
	}

	/**
	 * The text was done and advance was called once more.
	 */
	public static boolean isFinished() {
		return finished;
	}

	private static boolean pageTyped() {
		return lines != null && typed >= pageLength();
	}

	private static boolean lastPage() {
		return pageStart + linesPerPage >= lines.length;
	}

	private static int pageLength() {
		int length = 0;
		for (int row = pageStart; row < pageStart + linesPerPage && row < lines.length; row++) {
			length += lines[row].length();
		}
		return length;
	}
}
