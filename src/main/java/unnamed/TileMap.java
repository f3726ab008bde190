/*
 * Holds one floor of an isometric tile map, with its objects, event tables, text strings and
 * encounter table, and draws it. load must run first: it reads every table from the stream in a
 * fixed order. drawAction is the per-frame entry. Unless the current event step is a full-screen
 * text action, it calls drawMapView, which builds the view in RpgCanvas.backBuffer and reuses the
 * previous frame cached in backBuffer2 when the scroll moved by at most one step. drawMapView then
 * draws the player and the objects in front of it. The static debug strings record the time spent
 * in each drawing phase.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

    /**
     * originX and originY are where the tile at the scroll position lands on screen. Each x step
     * moves a tile by (+16, +8) and each y step by (-16, +8).
     */
    private static final int originX = 105;
    private static final int originY = 109;
    private static final int stepShift = 4;
    /**
     * This evaluates to -17; added to originY it gives 92, the top edge of the clip rectangle set
     * around the player sprite.
     */
    private static final int baseOffset = 24 - 1 - 40;
    private static final int clipWidth = 22;
    private static final int clipHeight = 31;

    public static SpriteSheet tileRenderer;
    public byte width, height;
    public byte objectCount;
    private byte floorId;
    /**
     * Indexed [x][y] with values 0 to 15. Values below 7 are passable, and drawing uses the value
     * & 7 and skips 7. For example, 9 is drawn as frame 1 but cannot be walked on.
     */
    public byte[][] tileGrid;
    /**
     * Parallel per-object arrays; an object is drawn only while its objActive byte is above 0.
     */
    public byte[] objTileX, objTileY, objSprite, objActive;
    public byte scrollX, scrollY;
    public byte eventCount;
    private byte conditionCount, actionCount, stringCount;
    public byte[][] eventConditions;
    public byte[][] eventActions;
    public byte[] eventCodes;
    public byte[] conditionType;
    public byte[] actionType;
    public byte[] conditionArg1;
    public byte[] conditionArg2;
    public byte[] conditionArg3;
    public byte[] conditionArg4;
    public byte[] actionSubtype;
    public byte[] actionTextIndex;
    public byte[] extraA;
    public byte[] extraB;
    public String text;
    public short[] stringStart;
    public short[] stringEnd;
    public byte encounterCount;
    public byte battleBackground;
    public byte[] encounterEnemies;
    public byte[] encounterTypes;
    static String debugBufTime = "0";
    static String debugTiledTime = "0";
    static String debugObjectTime = "0";
    static String debugSaveTime = "0";
    static String debugPeopleTime = "0";
    static String debugScreenTime = "0";

    public void load(InputStream stream, byte floor) throws IOException {
        floorId = floor;
        DataInputStream data = new DataInputStream(stream);

        width = data.readByte();
        height = data.readByte();
        tileGrid = new byte[width][height];

        // Tiles are packed two per byte, high nibble first
        byte[] packed = new byte[width * height + 1 >> 1];
        // The array size rounds up, so a 5x3 map reads 8 bytes and leaves the last low nibble
        // unused.
        data.readFully(packed);

        // highNibble toggles after every cell, and byteIndex moves on after each low nibble: cell
        // 0 is the high half of byte 0, cell 1 the low half, and cell 2 the high half of byte 1. x
        // runs fastest, so the file order is row by row although the array is indexed by x first.
        int byteIndex = 0, highNibble = 1;
        for (byte y = 0; y < height; y++) {
            for (byte x = 0; x < width; x++) {
                tileGrid[x][y] = highNibble != 0
                        ? (byte) (packed[byteIndex] >>> 4 & 15)
                        : (byte) (packed[byteIndex] & 15);
                if ((highNibble ^= 1) != 0) byteIndex++;
            }
        }

        objectCount = data.readByte();
        objTileX = new byte[objectCount];
        objTileY = new byte[objectCount];
        objSprite = new byte[objectCount];
        objActive = new byte[objectCount];

        // Each object record is four bytes: tile x, tile y, sprite frame and active flag.
        for (int objIndex = 0; objIndex < objectCount; objIndex++) {
            objTileX[objIndex] = data.readByte();
            objTileY[objIndex] = data.readByte();
            objSprite[objIndex] = data.readByte();
            objActive[objIndex] = data.readByte();
        }

        // The argument arrays are only filled up to conditionCount, so entries past it stay zero.
        conditionCount = data.readByte();
        // Each condition record has a variable byte count: the type, arg1 unless the type is 1,
        // and one byte for each of arg2 to arg4 whose size exceeds the record index. For example,
        // with sizes 2, 0, 0, record 0 of type 3 reads three bytes.
        byte conditionArg2Size = data.readByte();
        byte conditionArg3Size = data.readByte();
        byte conditionArg4Size = data.readByte();

        conditionType = new byte[conditionCount];
        conditionArg1 = new byte[conditionCount];
        conditionArg2 = new byte[conditionArg2Size];
        conditionArg3 = new byte[conditionArg3Size];
        conditionArg4 = new byte[conditionArg4Size];

        for (byte index = 0; index < conditionCount; index++) {
            conditionType[index] = data.readByte();
            // A type of 1 has no second byte in the file, and conditionArg1 stays 0 for it.
            if (conditionType[index] != 1)
                conditionArg1[index] = data.readByte();
            if (index < conditionArg2Size) conditionArg2[index] = data.readByte();
            if (index < conditionArg3Size) conditionArg3[index] = data.readByte();
            if (index < conditionArg4Size) conditionArg4[index] = data.readByte();
        }

        actionCount = data.readByte();
        byte textIndexSize = data.readByte();
        byte extraASize = data.readByte();
        byte extraBSize = data.readByte();

        actionType = new byte[actionCount];
        actionSubtype = new byte[actionCount];
        actionTextIndex = new byte[textIndexSize];
        extraA = new byte[extraASize];
        extraB = new byte[extraBSize];

        for (byte actionIndex = 0; actionIndex < actionCount; actionIndex++) {
            actionType[actionIndex] = data.readByte();
            // Action types 1 and 16 have no subtype byte in the file, so their subtype stays 0.
            if (actionType[actionIndex] != 1 && actionType[actionIndex] != 16)
                actionSubtype[actionIndex] = data.readByte();
            if (actionIndex < textIndexSize) actionTextIndex[actionIndex] = data.readByte();
            if (actionIndex < extraASize) extraA[actionIndex] = data.readByte();
            if (actionIndex < extraBSize) extraB[actionIndex] = data.readByte();
        }

        // eventActions holds action indices, one per event step, which drawAction looks up in
        // actionType.
        eventCount = data.readByte();
        eventConditions = new byte[eventCount][];
        eventActions = new byte[eventCount][];
        eventCodes = new byte[eventCount];

        for (byte eventIndex = 0; eventIndex < eventCount; eventIndex++) {
            eventCodes[eventIndex] = data.readByte();
            // Each event has a variable-length list of condition bytes preceded by its own count,
            // then a variable-length list of action indices.
            byte argCount = data.readByte();
            eventConditions[eventIndex] = new byte[argCount];
            for (byte argIndex = 0; argIndex < argCount; argIndex++)
                eventConditions[eventIndex][argIndex] = data.readByte();

            byte extraCount = data.readByte();
            eventActions[eventIndex] = new byte[extraCount];
            for (byte extraIndex = 0; extraIndex < extraCount; extraIndex++)
                eventActions[eventIndex][extraIndex] = data.readByte();
        }

        stringCount = data.readByte();
        // The text length is a big-endian 16-bit unsigned byte count.
        int textLength = (data.readUnsignedByte() << 8) + data.readUnsignedByte();

        // There is one more slot than stringCount because the text after the last '|' is also
        // recorded as a string.
        stringStart = new short[stringCount + 1];
        stringEnd = new short[stringCount + 1];

        byte[] textBytes = new byte[textLength];
        data.readFully(textBytes);

        StringBuffer buffer = new StringBuffer();
        for (int byteOffset = 0; byteOffset < textLength; byteOffset += 2)
            buffer.append((char) ((textBytes[byteOffset] << 8) + (textBytes[byteOffset + 1] & 255)));
        text = new String(buffer);

        // Strings are separated by '|'; record start and end of each
        byte stringIndex = 0;
        short lastBar = -1;
        // pos counts characters, which is half the byte length, and stringEnd is inclusive. For
        // example, "AB|C" gives string 0 as 0..1 and string 1 as 3..3.
        for (short pos = 0; pos < textLength >> 1; pos++) {
            if (buffer.charAt(pos) == '|') {
                stringStart[stringIndex] = (short) (lastBar + 1);
                stringEnd[stringIndex] = (short) (pos - 1);
                stringIndex++;
                lastBar = pos;
            }
        }
        stringStart[stringIndex] = (short) (lastBar + 1);
        stringEnd[stringIndex] = (short) ((textLength >> 1) - 1);

        // The high nibble holds the battle background frame and the low nibble the pair count. A
        // zero or negative byte skips the tables, leaving whatever a previous load set.
        encounterCount = data.readByte();
        if (encounterCount > 0) {
            // A positive byte has its top bit clear, so the background frame is 0 to 7. For
            // example, 0x23 gives background 2 and 3 enemy and type pairs.
            battleBackground = (byte) (encounterCount >> 4);
            encounterCount = (byte) (encounterCount & 15);
            encounterEnemies = new byte[encounterCount];
            encounterTypes = new byte[encounterCount];
            for (byte pairIndex = 0; pairIndex < encounterCount; pairIndex++) {
                encounterEnemies[pairIndex] = data.readByte();
                encounterTypes[pairIndex] = data.readByte();
            }
        }

    }

    public boolean isPassable(int x, int y) {
        // Any position outside the grid counts as blocked.
        if (x < 0 || y < 0 || x >= width || y >= height) return false;
        return tileGrid[x][y] < 7;
    }

    /**
     * While the player tile differs from RpgCanvas.lastX and lastY, the camera is nudged half a
     * tile: frame 1 by (-8, -4), 3 by (+8, -4), 5 by (+8, +4) and 7 by (-8, +4). hasFocus is 1
     * only when the two positions match.
     */
    private void drawMapView(Graphics graphics, int frameId, int tileX, int tileY) {

        byte camX;
        byte camY;
        int hasFocus;

        if (RpgCanvas.lastX == tileX && RpgCanvas.lastY == tileY) {
            camX = originX;
            camY = originY;
            hasFocus = 1;
        } else {
            camX = (byte) (originX + (frameId == 1 || frameId == 7 ? -8 : 0) + (frameId == 3 || frameId == 5 ? 8 : 0));
            camY = (byte) (originY + (frameId == 1 || frameId == 3 ? -4 : 0) + (frameId == 7 || frameId == 5 ? 4 : 0));
            hasFocus = 0;
        }

        long startTime = System.currentTimeMillis();
        Graphics buffer = RpgCanvas.backBuffer.getGraphics();

        buffer.setColor(0);
        buffer.fillRect(0, 0, 240, 320);

        // Everything is redrawn when there is no cache, the floor changed, or the scroll moved
        // more than one step in total. For example, moving from (3,4) to (4,5) sums to 2 and
        // forces a full redraw.
        if (RpgCanvas.backBuffer2 == null || RpgCanvas.cachedFloorId != floorId || Math.abs(RpgCanvas.cachedScrollX - scrollX) + Math.abs(RpgCanvas.cachedScrollY - scrollY) > 1) {
            for (byte tx = 0; tx < width; tx++)
                for (byte ty = 0; ty < height; ty++)
                    if ((tileGrid[tx][ty] & 7) != 7)
                        tileRenderer.drawFrameSafely(buffer, tileGrid[tx][ty] & 7, camX + (tx - scrollX << 4) - (ty - scrollY << 4), camY + (tx - scrollX << 3) + (ty - scrollY << 3));

            // Objects are drawn after all tiles, so they cover the floor beneath them.
            for (byte objIdx = 0; objIdx < objectCount; objIdx++)
                if (objActive[objIdx] > 0)
                    tileRenderer.drawFrameSafely(buffer, objSprite[objIdx], camX + (objTileX[objIdx] - scrollX << 4) - (objTileY[objIdx] - scrollY << 4), camY + (objTileX[objIdx] - scrollX << 3) + (objTileY[objIdx] - scrollY << 3));
        } else {
            // Reuse the cached view, shifted by the scroll difference, and redraw only the uncovered edges
            // A one-tile scroll moves the cache by ±16 in x and ±8 in y. Adding the 8/4 frame
            // nudge gives at most 24, so the value fits in a byte.
            byte px = (byte) ((RpgCanvas.cachedScrollX - scrollX << 4) - (RpgCanvas.cachedScrollY - scrollY << 4));
            byte py = (byte) ((RpgCanvas.cachedScrollX - scrollX << 3) + (RpgCanvas.cachedScrollY - scrollY << 3));

            // The cached image gets the same half-tile nudge per frame as the camera in the branch
            // above, so it lines up with the newly drawn tiles.
            if (hasFocus == 0) {
                px = (byte) (px - (frameId == 1 ? 8 : 0) - (frameId == 7 ? 8 : 0) + (frameId == 3 ? 8 : 0) + (frameId == 5 ? 8 : 0));
                py = (byte) (py - (frameId == 1 ? 4 : 0) + (frameId == 7 ? 4 : 0) - (frameId == 3 ? 4 : 0) + (frameId == 5 ? 4 : 0));
            }
            buffer.setColor(0);
            buffer.fillRect(0, 0, 240, 320);

            // Anchor 20 is TOP|LEFT, so px and py move the cached image's top-left corner.
            buffer.drawImage(RpgCanvas.backBuffer2, px, py, 20);

            debugBufTime = "drawBufG: " + (System.currentTimeMillis() - startTime);
            long phaseStart = System.currentTimeMillis();

            // With no shift the cached image covers the whole screen, so no tile is redrawn.
            if (px != 0 || py != 0) {
                for (byte tx = 0; tx < width; tx++) {
                    for (byte ty = 0; ty < height; ty++) {
                        if ((tileGrid[tx][ty] & 7) != 7) {
                            short sx = (short)(camX + (tx - scrollX << 4) - (ty - scrollY << 4));
                            short sy = (short)(camY + (tx - scrollX << 3) + (ty - scrollY << 3));

                            // Each clause skips tiles inside the area the shifted cache already
                            // covers. For example, when cachedScrollX > scrollX the cache moves
                            // by (16, 8), so only tiles with sx < 16 or sy < 8 are redrawn.
                            if (!(RpgCanvas.cachedScrollX > scrollX && sx >= 16 && sy >= 8) &&
                                !(RpgCanvas.cachedScrollY < scrollY && sx >= 16 && sy < 294) &&
                                !(RpgCanvas.cachedScrollX < scrollX && sx < 201 && sy < 294) &&
                                !(RpgCanvas.cachedScrollY > scrollY && sx < 201 && sy >= 8))
                            {
                                tileRenderer.drawFrameSafely(buffer, tileGrid[tx][ty] & 7, sx, sy);
                            }
                        }
                    }
                }
            }

            debugTiledTime = "drawTiled: " + (System.currentTimeMillis() - phaseStart);
            startTime = System.currentTimeMillis();

            int drewObject = 0;
            // Objects are redrawn only when the scroll or floor differs from the cached values.
            // After the first object is redrawn, drewObject makes every later active object redraw
            // as well, without the region test.
            if (RpgCanvas.cachedScrollX != scrollX || RpgCanvas.cachedScrollY != scrollY || RpgCanvas.cachedFloorId != floorId) {
                for (byte objIdx = 0; objIdx < objectCount; objIdx++)
                    if (objActive[objIdx] > 0) {
                        short sx = (short)(camX + (objTileX[objIdx] - scrollX) * 16 - (objTileY[objIdx] - scrollY) * 16);
                        short sy = (short)(camY + (objTileX[objIdx] - scrollX) * 8 + (objTileY[objIdx] - scrollY) * 8);

                        if (drewObject != 0 ||
                                !(RpgCanvas.cachedScrollX > scrollX && tileRenderer.isInsideRect(objSprite[objIdx], sx, sy, 16, 8, 239, 319)) &&
                                !(RpgCanvas.cachedScrollY < scrollY && tileRenderer.isInsideRect(objSprite[objIdx], sx, sy, 16, 0, 239, 303)) &&
                                !(RpgCanvas.cachedScrollX < scrollX && tileRenderer.isInsideRect(objSprite[objIdx], sx, sy, 0, 0, 209, 303)) &&
                                !(RpgCanvas.cachedScrollY > scrollY && tileRenderer.isInsideRect(objSprite[objIdx], sx, sy, 0, 8, 209, 319))) {
                            tileRenderer.drawFrameSafely(buffer, objSprite[objIdx],
                                    sx,
                                    sy);
                            drewObject = 1;
                        }
                    }
            }
        }

        // The cache is refreshed only on settled frames with hasFocus set. The cached scroll and
        // floor are recorded, and backBuffer is shown and copied into backBuffer2, so frames
        // during a step always build on the last settled view.
        if (hasFocus != 0 && (RpgCanvas.cachedScrollX != scrollX || RpgCanvas.cachedScrollY != scrollY || RpgCanvas.cachedFloorId != floorId)) {
            RpgCanvas.cachedFloorId = floorId;
            RpgCanvas.cachedScrollX = scrollX;
            RpgCanvas.cachedScrollY = scrollY;
            
            graphics.drawImage(RpgCanvas.backBuffer, 0, 0, 20);

            debugObjectTime = "drawObject: " + (System.currentTimeMillis() - startTime);
            long phaseStart = System.currentTimeMillis();

            RpgCanvas.backBuffer2.getGraphics().drawImage(RpgCanvas.backBuffer, 0, 0, 20);

            debugSaveTime = "Save SB: " + (System.currentTimeMillis() - phaseStart);
            startTime = System.currentTimeMillis();
        }

        // The player is drawn from originX and originY without the camera nudge, so it stays fixed
        // while the map slides under it.
        if (tileX >= 0 && tileY >= 0 && tileX < width && tileY < height && frameId < 8) {
            RpgCanvas.spriteSheet.drawFrameSafely(buffer, frameId, originX + (tileX - scrollX << 4) - (tileY - scrollY << 4), originY + (tileX - scrollX << 3) + (tileY - scrollY << 3));
            // The clip is the rectangle (109, 92, 22, 31), so the objects redrawn below can only
            // repaint the area around the player.
            buffer.setClip(originY, originY + baseOffset, clipWidth, clipHeight);

            for (byte objIdx = 0; objIdx < objectCount; objIdx++) {
                // An object is redrawn if it sits at or past the current or previous player tile
                // on both axes and on neither tile, which puts it in front of the player. For
                // example, with the player at (3,3), an object at (4,3) qualifies and one at (2,3)
                // does not.
                if (objActive[objIdx] > 0 && (tileX <= objTileX[objIdx] && tileY <= objTileY[objIdx] || RpgCanvas.lastX <= objTileX[objIdx] && RpgCanvas.lastY <= objTileY[objIdx]) && (tileX != objTileX[objIdx] || tileY != objTileY[objIdx]) && (RpgCanvas.lastX != objTileX[objIdx] || RpgCanvas.lastY != objTileY[objIdx])) {
                    // Only objects whose sprite overlaps the player's rectangle are redrawn over
                    // it.
                    if (tileRenderer.intersectsRect(
                            objSprite[objIdx],
                            camX + (objTileX[objIdx] - scrollX << 4) - (objTileY[objIdx] - scrollY << 4),
                            camY + (objTileX[objIdx] - scrollX << 3) + (objTileY[objIdx] - scrollY << 3),
                            originY + (tileX - scrollX << 4) - (tileY - scrollY << 4),
                            originY + baseOffset + (tileX - scrollX << 3) + (tileY - scrollY << 3),
                            130 + (tileX - scrollX << 4) - (tileY - scrollY << 4),
                            122 + (tileX - scrollX << 3) + (tileY - scrollY << 3)
                    ))
                        tileRenderer.drawFrameSafely(
                                buffer,
                                objSprite[objIdx],
                                camX + (objTileX[objIdx] - scrollX << 4) - (objTileY[objIdx] - scrollY << 4),
                                camY + (objTileX[objIdx] - scrollX << 3) + (objTileY[objIdx] - scrollY << 3)
                        );
                }
            }
            // The full clip is restored so that later drawing into backBuffer is not cut off.
            buffer.setClip(0, 0, 240, 320);
        }

        debugPeopleTime = "draw People: " + (System.currentTimeMillis() - startTime);
        long phaseStart = System.currentTimeMillis();
        // backBuffer reaches the screen here with the player and the objects in front of it.
        graphics.drawImage(RpgCanvas.backBuffer, 0, 0, 20);
        debugScreenTime = "draw Screen: " + (System.currentTimeMillis() - phaseStart);
    }

    public void drawAction(Graphics graphics, int frameId, int tileX, int tileY) {
        // Action type 8 paints the whole screen itself, so the map is skipped for it. An
        // eventIndex of -1 means no event is running, and only the map is drawn.
        if (RpgCanvas.instance.eventIndex == -1
                || this.actionType[eventActions[RpgCanvas.instance.eventIndex][RpgCanvas.eventStep]] != 8)
            drawMapView(graphics, frameId, tileX, tileY);
        if (RpgCanvas.instance.eventIndex == -1) return;

        int panelTop = 250;
        byte action = eventActions[RpgCanvas.instance.eventIndex][RpgCanvas.eventStep];

        switch (actionType[action]) {
            case 6: {
                byte textIndex = actionTextIndex[action];
                // stringEnd is inclusive, so 1 is added to get substring's exclusive end.
                String label = text.substring(stringStart[textIndex], stringEnd[textIndex] + 1);
                // Subtypes 1 and 2 put a speaker prefix ending in a full-width colon before the
                // line.
                if (actionSubtype[action] == 1) label = new StringBuffer(label).insert(0, "龙：").toString();
                if (actionSubtype[action] == 2) label = new StringBuffer(label).insert(0, "微金：").toString();

                RpgCanvas.spriteSheet.drawFrameSafely(graphics, 29, 0, 253);

                // Each page holds 2*fontCharSize characters, and subSelect picks the page. For
                // example, with fontCharSize 10, page 1 shows characters 20 to 39, cut off at the
                // label's length.
                int offset = RpgCanvas.subSelect * RpgCanvas.fontCharSize * 2;
                String visible = label.substring(offset, offset + (RpgCanvas.fontCharSize << 1) < label.length() ? offset + (RpgCanvas.fontCharSize << 1) : label.length());

                graphics.setColor(4274466);
                if (visible.length() <= RpgCanvas.fontCharSize) {
                    drawOutlinedText(graphics, visible, 240 - RpgCanvas.fontCharSize * RpgCanvas.font.charWidth('中') >> 1, (320 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + panelTop, 20);
                    graphics.setColor(16312501);
                    graphics.drawString(visible, 240 - RpgCanvas.fontCharSize * RpgCanvas.font.charWidth('中') >> 1, (320 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + panelTop,
                            20);
                } else {
                    drawOutlinedText(graphics, visible.substring(0, RpgCanvas.fontCharSize), 240 - RpgCanvas.fontCharSize * RpgCanvas.font.charWidth('中') >> 1, (320 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + panelTop, 20);
                    drawOutlinedText(graphics, visible.substring(RpgCanvas.fontCharSize, visible.length()), 240 - RpgCanvas.fontCharSize * RpgCanvas.font.charWidth('中') >> 1, (320 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + panelTop + RpgCanvas.font.getHeight() + (RpgCanvas.font.getHeight() >> 2), 20);
                    graphics.setColor(16312501);
                    graphics.drawString(
                            visible.substring(0, RpgCanvas.fontCharSize),
                            240 - RpgCanvas.fontCharSize * RpgCanvas.font.charWidth('中') >> 1,
                            (320 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + panelTop,
                            20
                    );
                    graphics.drawString(visible.substring(RpgCanvas.fontCharSize, visible.length()), 240 - RpgCanvas.fontCharSize * RpgCanvas.font.charWidth('中') >> 1, (320 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + panelTop + RpgCanvas.font.getHeight() + (RpgCanvas.font.getHeight() >> 2), 20);
                }

                // On the first page the text up to the full-width colon is drawn again. With no
                // colon, indexOf returns -1 and the substring is empty.
                if (RpgCanvas.subSelect == 0) {
                    graphics.setColor(4274466);
                    drawOutlinedText(graphics, visible.substring(0, visible.indexOf("：") + 1), 240 - RpgCanvas.fontCharSize * RpgCanvas.font.charWidth('中') >> 1, (320 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + panelTop, 20);
                    graphics.setColor(16312501);
                    graphics.drawString(visible.substring(0, visible.indexOf("：") + 1), 240 - RpgCanvas.fontCharSize * RpgCanvas.font.charWidth('中') >> 1, (320 - panelTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + panelTop, 20);
                }
                break;
            }

            case 7: {
                // For type 7 the subtype byte is the string index.
                byte textIndex = actionSubtype[action];
                RpgCanvas.drawMessageBox(graphics, text.substring(stringStart[textIndex], stringEnd[textIndex] + 1));
                break;
            }

            case 8: {
                byte textIndex = actionSubtype[action];
                String label = text.substring(stringStart[textIndex], stringEnd[textIndex] + 1);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                // Anchor 65 is HCENTER|BASELINE, so the text is centred on the screen at (120,
                // 160).
                graphics.drawString(label, 120, 160, 65);
                break;
            }
        }
    }

    /**
     * Four copies one pixel left, right, up and down form the outline. The caller sets the outline
     * colour before the call and draws the text on top in another colour afterwards.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
    }

}
