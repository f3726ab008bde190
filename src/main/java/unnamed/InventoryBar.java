/*
 * Keeps one shared row of entries and paints it on a panel, as text tabs in mode 0 or otherwise as
 * sprite-sheet icons with the selected entry shown as text. setItems must run first, because paint
 * and moveSelection both read the array it stores, and moveSelection moves the index that paint
 * highlights.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class InventoryBar implements UiConstants {
	private static String[] items;
	private static int[] itemIcons;
	public static int selected;
	private static int mode;
	private static int slotWidth;
	private static int firstX;

	/**
	 * Slots are spaced from the first entry's width alone: with panelWidth 170, a 30-pixel label
	 * and 3 items, spacing is (170 - 6 - 90) / 4 = 18, giving firstX 21 and slotWidth 48.
	 */
	public static void setItems(int mode, String[] items, int[] itemIcons, int width) {
		InventoryBar.mode = mode;
		InventoryBar.items = items;
		InventoryBar.itemIcons = itemIcons;
		selected = 0;
		int textWidth = RpgCanvas.font.stringWidth(items[0]);
		int spacing = (RpgCanvas.panelWidth - 6 - textWidth * items.length) / (items.length + 1);
		firstX = spacing + 3;
		slotWidth = textWidth + spacing;
	}

	public static void paint(Graphics graphics, boolean largeMode) {
		if (largeMode) {
			// These writes stay in the fields, so later non-large paints keep them until setItems
			// runs again.
			firstX = 15;
			slotWidth = 60;
		}
		graphics.drawImage(RpgCanvas.panelBackground, 0, 0, 20);
		RpgCanvas.drawText("\u7269\u54c1\u680f", 62, 8, 13222820, 7297864, 20, graphics);
		graphics.setColor(10916736);
		graphics.drawRect(8, 43, 154, 88);
		graphics.setColor(16777215);
		graphics.drawRect(9, 44, 152, 86);
		graphics.setColor(13222820);
		graphics.fillRect(10, 45, 150, 84);
		for (int index = 0; index < items.length; ++index) {
			if (mode == 0) {
				int y = 28;
				int textColor = 7297864;
				if (selected == index) {
					graphics.drawImage(RpgCanvas.tabSelector, firstX - 2 + index * slotWidth, y - 2, 20);
				}
				graphics.setColor(textColor);
				graphics.drawString(items[index], firstX + index * slotWidth, y - 2, 20);
				continue;
			}
			if (selected == index) {
				graphics.drawString(items[index], firstX + index * slotWidth, 6, 20);
				continue;
			}
			RpgCanvas.spriteSheet.drawFrameSafely(graphics, itemIcons[index], firstX + index * slotWidth, 5);
		}
	}

	/**
	 * Steps one slot without wrapping and returns true only when the selection changed.
	 */
	public static boolean moveSelection(int keyCode) {
		if (keyCode == 2 && selected > 0) {
			--selected;
			return true;
		}
		if (keyCode == 5 && selected < items.length - 1) {
			++selected;
			return true;
		}
		return false;
	}
}
