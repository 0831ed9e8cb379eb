/*
 * Builds Sprite2 sheets in memory with sheet and le, or from hand-written bytes, and checks that
 * they parse correctly. The tests also cover decoding of the three run-length formats and drawing
 * through drawSubParts onto an Image, with transforms, translucency and frame banks. Image slots,
 * copying frames between sprites and loading PNGs from a pack entry are tested too. The draw tests
 * set Game.screen and hold the Game.class lock, and read the result back with Host.argb.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite2's parsing and drawing, on sprite data each test makes.
 */
public class Sprite2Test {
    /**
     * Fully opaque ARGB values, so a drawn pixel can be compared exactly.
     */
    static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Frames (each a list of record bytes), then one part per frame at (0, 0), segment 0 holding
     * the first, and one sub of segment 0 in anim 0, then, with a palette, its rows, format, RLE rows and alpha
     * pairs.
     */
    static Sprite2 sheet(int flags, int[][] frames, int header, int[] palette, int columns, int format, int[][] rle, int... alphas) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 0, 2);
        // The 0x1000000 bit is set only when a palette section follows at the end.
        le(out, flags | 0x10100 | (palette == null ? 0 : 0x1000000), 4);
        le(out, frames.length, 2);
        for (int[] frame : frames) {
            out.write(Host.bytes(frame), 0, frame.length);
        }
        // One part per frame, each a 4-byte record whose low byte is that frame's index.
        le(out, frames.length, 2);
        for (int i = 0; i < frames.length; i++) {
            le(out, i, 4);
        }
        le(out, 1, 2);
        le(out, 1, 4);
        le(out, 1, 2);
        // A five-byte record written as bytes 0, 5, 0, 0, 0.
        le(out, 0x500, 5);
        le(out, 1, 2);
        le(out, 1, 4);
        if (palette != null) {
            le(out, header, 2);
            // Row count in the low byte and column count in the high byte. For redBlue, 3 colors
            // in 3 columns give 1 | 3 << 8 = 0x301.
            le(out, palette.length / columns | columns << 8, 2);
            for (int color : palette) {
                // Colors take 4 bytes under header 0x8888 and 2 bytes under any other header.
                le(out, color, header == 0x8888 ? 4 : 2);
            }
            le(out, format, 2);
            for (int[] row : rle) {
                le(out, row.length, 2);
                out.write(Host.bytes(row), 0, row.length);
            }
            // The count is in pairs and kept to one byte; each pair is a frame index followed by
            // its alpha.
            le(out, alphas.length / 2, 1);
            out.write(Host.bytes(alphas), 0, alphas.length);
        }
        return new Sprite2(out.toByteArray());
    }

    /**
     * Writes the low count bytes of value, least significant first; for example, 0x56f2 with count
     * 2 writes f2 56.
     */
    static void le(ByteArrayOutputStream out, long value, int count) {
        for (int i = 0; i < count; i++) {
            out.write((int) (value >> 8 * i));
        }
    }

    /** A 2 x 1 frame, red then blue. */
    static Sprite2 redBlue() {
        // Under format 0x56f2 the row (1, 1, 1, 2) reads as one pixel of index 1 and then one
        // pixel of index 2, which gives RED then BLUE.
        return sheet(0, new int[][] {{0, 2, 1}}, 0x8888, new int[] {0, RED, BLUE}, 3, 0x56f2, new int[][] {{1, 1, 1, 2}});
    }

    static Image draw(Sprite2 sprite, int w, int h, int transform, int slot, int mode) {
        // The black fill makes any pixel the sprite leaves untouched read as 0xff000000.
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        Game.screen = g;
        // A mirrored frame is drawn leftward from x.
        sprite.drawSubParts(g, 0, 0, (transform & 1) * w, 0, transform, 0, 0, slot, mode);
        return image;
    }

    @Test
    public void parsesFramesPartsSubsPalettesRowsAndAlphas() throws Exception {
        // Frame 0 is (0, 5, 3, 4, 2, 1), giving altIndex 5, srcX 3, srcY 4 and size 2 x 1. Frame 1
        // starts with 0xfe, so its kind is -2; its color bytes 00 ff 00 ff read little-endian as
        // 0xff00ff00, and its size is 3 x 1. Part 0 is (0, 1, 0xff, 0x40). The palette is 2 x 2,
        // format 0x64f0. The single alpha pair is (1, 0x80).
        int[] bytes = {0, 0, 0x06, 0x01, 0x01, 0x01, 2, 0,
            0, 5, 3, 4, 2, 1, 0xfe, 0x00, 0xff, 0x00, 0xff, 3, 1,
            2, 0, 0, 1, 0xff, 0x40, 1, 2, 3, 0, 1, 0, 2, 0, 0, 0,
            1, 0, 0, 7, 2, 3, 0, 1, 0, 1, 0, 0, 0,
            0x88, 0x88, 2, 2, 0, 0, 0, 0, 0, 0, 0xff, 0xff, 0, 0, 0, 0, 0xff, 0, 0, 0xff,
            0xf0, 0x64, 2, 0, 0, 1, 0, 0, 1, 1, 0x80};
        Sprite2 sprite = new Sprite2(Host.bytes(bytes));
        assertEquals(2, sprite.frameCount);
        assertEquals(3, sprite.srcX[0]);
        assertEquals(4, sprite.srcY[0]);
        assertEquals(5, sprite.altIndex[0]);
        assertArrayEquals(Host.bytes(2, 1, 3, 1), sprite.sizes);
        assertEquals(-2, sprite.kinds[1]);
        assertEquals(0xff00ff00, sprite.colors[1]);
        // A part byte of 0xff reads back signed as -1.
        assertEquals(-1, sprite.getPartValue(0, 2));
        assertEquals(0x40, sprite.getPartValue(0, 3));
        assertEquals(7, sprite.getSubDuration(0, 0));
        assertEquals(7, sprite.getTotalDuration(0));
        // pixels holds the four palette colors here; entries 1 and 3 are the little-endian RED and
        // BLUE words.
        assertEquals(RED, sprite.pixels[1]);
        assertEquals(BLUE, sprite.pixels[3]);
        // Frames named by no alpha pair keep 255.
        assertArrayEquals(Host.bytes(255, 0x80), (byte[]) Host.field(Sprite2.class, sprite, "alphas"));
        // Under 0x64f0 the row bytes 0 and 1 each give one pixel, of index 0 and then index 1.
        assertArrayEquals(new int[] {0, RED}, sprite.decodePixels(0));
        // With 129 frames, the pair (128, 0x80) checks that a frame index above 127 is read
        // unsigned.
        sprite = sheet(0, new int[129][3], 0x8888, new int[] {0}, 1, 0x56f2, new int[129][0], 128, 0x80);
        assertEquals((byte) 0x80, ((byte[]) Host.field(Sprite2.class, sprite, "alphas"))[128]);
    }

    @Test
    public void compactPartsTakeSixBytesAndShortColorsWiden() throws Exception {
        // With these flag bytes each part takes six bytes: a byte, two signed little-endian
        // shorts, then a byte. For example, d4 fe gives -300 and f4 01 gives 500.
        Sprite2 compact = new Sprite2(Host.bytes(0, 0, 0, 5, 0, 0, 0, 0, 1, 0, 7, 0xd4, 0xfe, 0xf4, 0x01, 0x13, 1, 0, 1, 0, 0, 0));
        assertEquals(7, compact.getPartValue(0, 0));
        assertEquals(-300, compact.getPartValue(0, 1));
        assertEquals(500, compact.getPartValue(0, 2));
        assertEquals(0x13, compact.getPartValue(0, 3));
        Sprite2 opaque = sheet(0, new int[][] {{0, 1, 1}}, 0x4444, new int[] {0xf1a3}, 1, 0x56f2, new int[][] {{1, 0}});
        // A 0x4444 color widens each nibble to a full byte: f1a3 becomes ff 11 aa 33.
        assertEquals(0xff11aa33, opaque.pixels[0]);
        assertEquals(false, Host.field(Sprite2.class, opaque, "translucent"));
        // An alpha nibble below f makes the result translucent: 0x7fff becomes 0x77ffffff.
        Sprite2 clear = sheet(0, new int[][] {{0, 1, 1}}, 0x4444, new int[] {0x7fff}, 1, 0x56f2, new int[][] {{1, 0}});
        assertEquals(0x77ffffff, clear.pixels[0]);
        assertEquals(true, Host.field(Sprite2.class, clear, "translucent"));
    }

    @Test
    public void decodesTheThreeRunLengthFormats() {
        int[] palette = new int[16];
        for (int i = 0; i < 16; i++) {
            palette[i] = 0xff000000 | i;
        }
        int[][] frame = {{0, 4, 1}};
        // Under 0x64f0 a byte holds count minus 1 in the high nibble and the index in the low
        // nibble, so 0x32 gives four pixels of index 2.
        assertArrayEquals(new int[] {0xff000002, 0xff000002, 0xff000002, 0xff000002},
                sheet(0, frame, 0x8888, palette, 16, 0x64f0, new int[][] {{0x32}}).decodePixels(0));
        // Under 0x27f1, 0x83 repeats the next index three times, and a plain byte such as 1 is a
        // single pixel.
        assertArrayEquals(new int[] {0xff000005, 0xff000005, 0xff000005, 0xff000001},
                sheet(0, frame, 0x8888, palette, 16, 0x27f1, new int[][] {{0x83, 5, 1}}).decodePixels(0));
        // Under 0x56f2, 0x82 takes the next two bytes as literal indices, and the pair (2, 7)
        // gives two pixels of 7.
        assertArrayEquals(new int[] {0xff000001, 0xff000002, 0xff000007, 0xff000007},
                sheet(0, frame, 0x8888, palette, 16, 0x56f2, new int[][] {{0x82, 1, 2, 2, 7}}).decodePixels(0));
        // A format that is none of the three leaves the frame all zero.
        assertArrayEquals(new int[4], sheet(0, frame, 0x8888, palette, 16, 0x1234, new int[][] {{0x32}}).decodePixels(0));
        // 0x72 asks for eight pixels in a four-pixel frame, which throws; after releasePixels,
        // decodePixels returns null.
        Sprite2 overshoot = sheet(0, frame, 0x8888, palette, 16, 0x64f0, new int[][] {{0x72}});
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> overshoot.decodePixels(0));
        overshoot.releasePixels();
        assertNull(overshoot.decodePixels(0));
    }

    @Test
    public void drawsRectanglesSolidTurnedAndTranslucent() {
        synchronized (Game.class) {
            // With no palette, a 0xfe frame is a plain 3 x 1 rectangle of color 0xff00ff00.
            Sprite2 rect = sheet(0, new int[][] {{0xfe, 0, 0xff, 0, 0xff, 3, 1}}, 0, null, 0, 0, null);
            assertArrayEquals(new int[] {0xff00ff00, 0xff00ff00, 0xff00ff00, 0xff000000}, Host.argb(draw(rect, 4, 1, 0, 0, -1)));
            assertArrayEquals(new int[] {0xff00ff00, 0xff000000, 0xff00ff00, 0xff000000, 0xff00ff00, 0xff000000},
                    Host.argb(draw(rect, 2, 3, 4, 0, -1)));
            // A white 1 x 1 frame whose alpha pair (0, 0x80) gives frame 0 half alpha, so over
            // black each channel should land near 0x80.
            Sprite2 glass = sheet(0, new int[][] {{0xfe, 0xff, 0xff, 0xff, 0xff, 1, 1}}, 0x8888, new int[] {0}, 1, 0x56f2,
                    new int[][] {{}}, 0, 0x80);
            int blended = Host.argb(draw(glass, 1, 1, 0, 0, -1))[0] & 0xff;
            assertTrue(blended > 0x70 && blended < 0x90);
        }
    }

    @Test
    public void flipsAndTurnsDecodedPixelsAndImageSlots() {
        synchronized (Game.class) {
            Sprite2 sprite = redBlue();
            assertArrayEquals(new int[] {RED, BLUE}, Host.argb(draw(sprite, 2, 1, 0, 0, -1)));
            assertArrayEquals(new int[] {BLUE, RED}, Host.argb(draw(sprite, 2, 1, 1, 0, -1)));
            assertArrayEquals(new int[] {RED, BLUE}, Host.argb(draw(sprite, 1, 2, 4, 0, -1)));
            // Once the frames are turned into images, the decoded pixels are gone, and drawing
            // from the image slots must give the same flips and turns.
            sprite.createImageRange(0, 0, -1, -1, true);
            assertNull(sprite.decodePixels(0));
            assertArrayEquals(new int[] {BLUE, RED}, Host.argb(draw(sprite, 2, 1, 1, 0, -1)));
            assertArrayEquals(new int[] {RED, BLUE}, Host.argb(draw(sprite, 1, 2, 4, 0, -1)));
            // Each 4 x 2 row is three pixels of index 0 and then one literal; the literal is BLUE
            // in row 0 and RED in row 1.
            Sprite2 turned = sheet(0, new int[][] {{0, 4, 2}}, 0x8888, new int[] {0, RED, BLUE}, 3, 0x56f2,
                    new int[][] {{3, 0, 0x81, 2, 3, 0, 0x81, 1}});
            Image corner = Image.createImage(1, 1);
            // Drawn turned at (-1, -3), only one pixel of the frame falls on the 1 x 1 image.
            turned.drawSubParts(corner.getGraphics(), 0, 0, -1, -3, 4, 0, 0, 0, -1);
            assertEquals(BLUE, Host.argb(corner)[0]);
        }
    }

    @Test
    public void modesPickAFrameBankByLayout() {
        synchronized (Game.class) {
            int[][] frames = new int[30][];
            for (int i = 0; i < 30; i++) {
                // The blue byte of each rectangle's color is its frame number, so the drawn color
                // shows which frame was chosen.
                frames[i] = new int[] {0xfe, i, 0, 0, 0xff, 1, 1};
            }
            frames[0] = new int[] {0xfe, 0, 0, 0, 0xff, 1, 1};
            Sprite2 sprite = sheet(0, frames, 0, null, 0, 0, null);
            sprite.partData[0] = 5;
            sprite.layoutMode = 10001;
            // Part 0 points at frame 5; with layoutMode 10001, mode 2 draws frame 29 (0x1d).
            assertEquals(0xff00001d, Host.argb(draw(sprite, 1, 1, 0, 0, 2))[0]);
            sprite.partData[0] = 9;
            sprite.layoutMode = -1;
            // Part 0 points at frame 9; mode 1 draws frame 19 (0x13), and mode -1 draws frame 9
            // itself.
            assertEquals(0xff000013, Host.argb(draw(sprite, 1, 1, 0, 0, 1))[0]);
            assertEquals(0xff000009, Host.argb(draw(sprite, 1, 1, 0, 0, -1))[0]);
        }
    }

    @Test
    public void theLayoutFrameRecordsTheFocusAndHoldsTheItemOnce() {
        synchronized (Game.class) {
            int[][] frames = new int[7][];
            for (int i = 0; i < 7; i++) {
                frames[i] = new int[] {0xfe, 0, 0, 0, 0xff, 0, 0};
            }
            Sprite2 sprite = sheet(0, frames, 0, null, 0, 0, null);
            // Part 6 of this sheet starts at byte 24 of partData, and partCounts[0] = 7 makes all
            // seven parts drawn.
            sprite.partData[24] = 6;
            sprite.partData[25] = 4;
            sprite.partData[26] = -10;
            sprite.partCounts[0] = 7;
            sprite.layoutMode = 6;
            Unit.heldItem = 0;
            Game.done = true;
            Image image = Image.createImage(20, 20);
            sprite.drawSubParts(image.getGraphics(), 0, 0, 2, 14, 0, 0, 0, 0, -1);
            // The focus is stored in 8-bit fixed point.
            assertEquals(4 << 8, sprite.focusX);
            assertEquals(10 << 8, sprite.focusY);
            // After the draw, heldItem is -1.
            assertEquals(-1, Unit.heldItem);
            // Pixel (10, 8) of the 20-wide image comes from sprite 16's palette entry 1.
            assertEquals(Game.sprites[16].pixels[1], Host.argb(image)[20 * 8 + 10]);
            // 0xa8 is stored as a negative byte and changes the sub offsets that getSubX and
            // getSubY report, again in 8-bit fixed point.
            sprite.partData[24] = (byte) 0xa8;
            sprite.subData[2] = 3;
            sprite.subData[3] = 1;
            sprite.subStarts[0] = 0;
            assertEquals(7 << 8, sprite.getSubX(0, 0));
            assertEquals(-9 << 8, sprite.getSubY(0, 0));
        }
    }

    @Test
    public void imageSlotsDecodeAPaletteRowEachAndCopy() {
        synchronized (Game.class) {
            // One color per row gives two rows, so palette row 0 is RED and row 1 is BLUE.
            Sprite2 sprite = sheet(0, new int[][] {{0, 1, 1}}, 0x8888, new int[] {RED, BLUE}, 1, 0x56f2, new int[][] {{1, 0}});
            // Image slot 1 gets the frame decoded with row 1, and slot 0 gets it decoded with row
            // 0.
            sprite.createImages(1, 1, 0, -1, -1, false);
            sprite.createImages(0, 0, 0, -1, 1, false);
            assertEquals(BLUE, Host.argb(sprite.images[1])[0]);
            assertEquals(RED, Host.argb(sprite.images[0])[0]);
            Game.sprites[30] = sprite;
            Sprite2 copy = redBlue();
            // Takes image slot 1 of Game.sprites[30] into slot 0 of the copy; the shared slot is
            // cleared afterwards.
            copy.copyFrames(30, 0, -1, 1);
            assertEquals(sprite.images[1], copy.images[0]);
            Game.sprites[30] = null;
            Sprite2 parts = redBlue();
            parts.decodeFrames(1, 0, -1, false);
            assertNull(parts.decodePixels(0));
            Image image = Image.createImage(3, 1);
            // The part's BLUE second pixel, drawn from x 1, lands at x 2.
            parts.drawPartPixels(image.getGraphics(), 0, 1, 0, 0, 0);
            assertEquals(BLUE, Host.argb(image)[2]);
        }
    }

    @Test
    public void loadsImagesFromAPackEntry() throws Exception {
        // An inner sheet holding a 2-byte count, three 4-byte offsets (14, the end of PNG 0, the
        // end of PNG 1) and then PNGs 1 and 2 pixels wide.
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        byte[][] pngs = new byte[2][];
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(i + 1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
            pngs[i] = png.toByteArray();
        }
        le(sheet, 2, 2);
        le(sheet, 14, 4);
        le(sheet, 14 + pngs[0].length, 4);
        le(sheet, 14 + pngs[0].length + pngs[1].length, 4);
        sheet.write(pngs[0]);
        sheet.write(pngs[1]);
        // A pack whose entry 1 is the whole sheet; entry 0 is empty, since its offsets are both
        // 14.
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        le(pack, 2, 2);
        le(pack, 14, 4);
        le(pack, 14, 4);
        le(pack, 14 + sheet.size(), 4);
        sheet.writeTo(pack);
        // Written under target/test-classes so the resource path "/sheet.bin" finds it.
        FileOutputStream file = new FileOutputStream("target/test-classes/sheet.bin");
        pack.writeTo(file);
        file.close();
        synchronized (Game.class) {
            Sprite2 sprite = redBlue();
            sprite.loadImages("/sheet.bin", 2, true);
            // Loading two images puts the 2-pixel PNG in slot 1.
            assertEquals(2, sprite.images[1].getWidth());
            sprite.loadImage("/sheet.bin", 1, 0, 0, 1);
            // loadImage puts the 1-pixel PNG into slot 1.
            assertEquals(1, sprite.images[1].getWidth());
            sprite = redBlue();
            sprite.loadImages("/sheet.bin", 1, false);
            assertEquals(2, sprite.images[1].getWidth());
            // Puts /s_g.bin back as the open pack for the tests that follow.
            Game.openPack("/s_g.bin");
        }
    }
}
