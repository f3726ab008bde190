/*
 * Holds a packed frame archive read fully into memory and rebuilds each frame as a PNG image on
 * demand. Byte 0 is the frame count, then 12-byte records from index 1, then a two-byte palette
 * length and the shared palette. In cache mode 0, loadFrame and unloadFrame keep or free decoded
 * frames in images, and any other mode decodes on every draw.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private static final int RECORD_SIZE = 12;
	private static final byte[] PNG_HEADER = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
	private static final byte[] PNG_TRAILER = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	private int cacheMode;
	private int paletteLength;
	private byte[] data;
	public Image[] images;
	/**
	 * Bounds of the drawing area; drawFrame skips frames lying wholly outside them.
	 */
	private int width;
	private int height;
	public static SpriteSheet instance;

	public SpriteSheet(int cacheMode, InputStream input, int width, int height) throws IOException {
		this.cacheMode = cacheMode;
		this.width = width;
		this.height = height;
		this.data = readStream(input);
		// With zero frames no palette length is read and images stays null.
		if (this.data[0] > 0) {
			// Length of the shared palette block that follows the frame records
			this.paletteLength = ((this.data[RECORD_SIZE * this.data[0] + 1] << 8) | (this.data[RECORD_SIZE * this.data[0] + 2] & 0xFF));
			if (cacheMode == 0) {
				this.images = new Image[this.data[0]];
			}
		}
		instance = this;
	}

	public int getCount() {
		return this.data[0];
	}

	public int getFrameWidth(int frame) {
		if (this.images == null || this.images[frame] == null) {
			return this.data[RECORD_SIZE * frame + 1] & 0xFF;
		} else {
			return this.images[frame].getWidth();
		}
	}

	public int getFrameHeight(int frame) {
		if (this.images == null || this.images[frame] == null) {
			return this.data[RECORD_SIZE * frame + 2] & 0xFF;
		} else {
			return this.images[frame].getHeight();
		}
	}

	public void unloadFrame(int frame) {
		if (this.cacheMode == 0) {
			this.images[frame] = null;
		}
	}

	public void loadFrame(int frame) {
		if (this.cacheMode == 0) {
			this.images[frame] = this.createFrameImage(frame);
		}
	}

	public Image createFrameImage(int frame) {
		// Assembles a PNG file from the fixed header, the frame's size, the shared palette and the frame's pixel data
		int frameRecord = RECORD_SIZE * frame + 1;
		int dstPos = 0;
		// Record fields relative to frameRecord: +0 width, +1 height, +2..+3 absolute pixel-data
		// index, +4..+5 pixel length, +6 and +7 signed draw offsets, +8..+11 the four bytes copied
		// after the header.
		int pixelLength = (this.data[frameRecord + 4] << 8) | (this.data[frameRecord + 5] & 0xFF);
		byte[] pngData = new byte[PNG_HEADER.length + 4 + this.paletteLength + pixelLength + PNG_TRAILER.length];
		System.arraycopy(PNG_HEADER, 0, pngData, dstPos, PNG_HEADER.length);
		dstPos = PNG_HEADER.length;
		System.arraycopy(this.data, frameRecord + 8, pngData, dstPos, 4);
		dstPos += 4;
		System.arraycopy(this.data, RECORD_SIZE * this.data[0] + 3, pngData, dstPos, this.paletteLength);
		dstPos += this.paletteLength;
		// The source index comes from the record, so pixel data may sit anywhere in data.
		System.arraycopy(this.data, (this.data[frameRecord + 2] << 8) | (this.data[frameRecord + 3] & 0xFF), pngData, dstPos, pixelLength);
		System.arraycopy(PNG_TRAILER, 0, pngData, dstPos + pixelLength, PNG_TRAILER.length);
		// These patches must follow the header copy, which would otherwise overwrite them with the
		// template bytes.
		pngData[19] = this.data[frameRecord];
		pngData[23] = this.data[frameRecord + 1];
		return Image.createImage(pngData, 0, pngData.length);
	}

	/**
	 * The frame, shifted by its offsets, must overlap the area, with clipWidth and clipHeight used
	 * as right and bottom edges: x 100, offsetX -4 and width 10 span 96 to 106, overlapping when
	 * clipX is below 106 and clipWidth is at least 96.
	 */
	public boolean intersectsRect(int frame, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (frame >= this.data[0]) {
			return false;
		}
		int frameRecord = RECORD_SIZE * frame;
		byte offsetX = this.data[frameRecord + 7];
		byte offsetY = this.data[frameRecord + 8];
		return x + offsetX <= clipWidth && y + offsetY <= clipHeight && x + offsetX + (this.data[frameRecord + 1] & 0xFF) > clipX && y + offsetY + (this.data[frameRecord + 2] & 0xFF) > clipY;
	}

	/**
	 * The shifted frame must instead lie fully inside, strictly beyond clipX and clipY.
	 */
	public boolean isInsideRect(int frame, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		int frameRecord = RECORD_SIZE * frame;
		byte offsetX = this.data[frameRecord + 7];
		byte offsetY = this.data[frameRecord + 8];
		return x + offsetX > clipX && y + offsetY > clipY && x + offsetX + (this.data[frameRecord + 1] & 0xFF) <= clipWidth && y + offsetY + (this.data[frameRecord + 2] & 0xFF) <= clipHeight;
	}

	/**
	 * With useFrameOffset false neither culling nor offsets apply, so the image lands at x, y.
	 */
	public void drawFrame(Graphics graphics, int frame, int x, int y, int anchor, boolean useFrameOffset) {
		if (useFrameOffset && !this.intersectsRect(frame, x, y, 0, 0, this.width, this.height)) {
			return;
		}
		Image image;
		// An unloaded frame in mode 0 is decoded temporarily and not stored.
		if (this.cacheMode == 0 && this.images[frame] != null) {
			image = this.images[frame];
		} else {
			image = this.createFrameImage(frame);
		}
		if (useFrameOffset) {
			int frameRecord = RECORD_SIZE * frame;
			graphics.drawImage(image, x + this.data[frameRecord + 7], y + this.data[frameRecord + 8], anchor);
		} else {
			graphics.drawImage(image, x, y, anchor);
		}
	}

	/**
	 * Reuses an image the caller already decoded, with the frame's culling and offsets.
	 */
	public void drawFrameImage(Image image, Graphics graphics, int frame, int x, int y, int anchor) {
		if (!this.intersectsRect(frame, x, y, 0, 0, this.width, this.height)) {
			return;
		}
		int frameRecord = RECORD_SIZE * frame;
		graphics.drawImage(image, x + this.data[frameRecord + 7], y + this.data[frameRecord + 8], anchor);
	}

	/**
	 * Exceptions from decoding or drawing are swallowed, so a failure draws nothing.
	 */
	public void drawFrameSafely(Graphics graphics, int frame, int x, int y) {
		try {
			this.drawFrame(graphics, frame, x, y, 20, true);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Counts two bytes per pixel: a 16 by 8 frame gives 16 * 8 << 1 = 256.
	 */
	public int getFrameMemory(byte frame) {
		return ((this.data[RECORD_SIZE * frame + 1] & 0xFF) * (this.data[RECORD_SIZE * frame + 2] & 0xFF)) << 1;
	}

	/**
	 * Starts with available() + 1 bytes and grows by 4096 whenever the buffer fills, so every read
	 * has room; the result is trimmed to the bytes actually read.
	 */
	private static byte[] readStream(InputStream input) throws IOException {
		int readLength = 0;
		int blockSize = 4096;
		byte[] buffer = new byte[input.available() + 1];
		int bytesRead;
		while ((bytesRead = input.read(buffer, readLength, buffer.length - readLength)) != -1) {
			readLength += bytesRead;
			if (readLength == buffer.length) {
				byte[] expanded = new byte[buffer.length + blockSize];
				System.arraycopy(buffer, 0, expanded, 0, readLength);
				buffer = expanded;
			}
		}
		byte[] result = new byte[readLength];
		System.arraycopy(buffer, 0, result, 0, readLength);
		return result;
	}
}
