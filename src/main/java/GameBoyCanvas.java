/*
 * Shows an emulated Game Boy screen on a MIDP game canvas and passes it keys, ROM data and saved
 * cartridge RAM. The constructor sizes the picture for the chosen orientation, builds the scaling
 * tables, creates the core with this canvas, and runs that core on a worker thread. drawLine turns
 * one scan line of palette indices into colours in frameBuffer, and drawFrame scales or copies
 * that buffer to the screen, shows the frame rate and reports key changes to the core, while
 * waitForFrame paces frames. readRomBlock streams the ROM in 4096-byte blocks, and loadRam and
 * saveRam keep cartridge RAM in a record store named by the ROM path. The commands stop, pause,
 * reset or rescale, and each restart first waits for the old worker to end.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameBoyCanvas extends GameCanvas implements CommandListener {
    /**
     * The core is handed this canvas, runs as the worker thread's Runnable, and hears about key
     * presses and releases from drawFrame.
     */
    public final BlockCodec core;

    /**
     * Unscaled picture of 23040 = 160 × 144 RGB ints; rows are 160 wide in orientation 0 and 144
     * wide when rotated.
     */
    private int[] frameBuffer;

    /**
     * Colours for pixel values 0 to 63, packed by setPalette; drawLine indexes it directly with
     * the pixel bytes.
     */
    public final int[] palette = new int[64];

    public long lastFrameTime;

    /**
     * Frames counted since the last fps update; the save command sets it negative, which delays
     * both the next update and the end of the status message.
     */
    public int frameCounter;

    public int fps;

    public String fpsText = "";

    /**
     * Static, so the fit choice carries over to the next canvas; when true, drawFrame draws
     * through scaledBuffer.
     */
    public static boolean scaled;

    /**
     * Kept open between readRomBlock calls so that successive blocks continue where the last one
     * stopped.
     */
    public InputStream romStream;

    public int romPosition;

    private Graphics graphics;

    private String romPath;

    private GB4ME app;

    /**
     * Public and static, so changing an entry changes which device key drives each button bit in
     * drawFrame.
     */
    public static int[] keyMasks = { UP_PRESSED, DOWN_PRESSED, LEFT_PRESSED, RIGHT_PRESSED, GAME_B_PRESSED, GAME_D_PRESSED, FIRE_PRESSED, GAME_C_PRESSED };

    /**
     * Handed to the core's setFrameInterval only when a canvas is built, so a change takes effect
     * on the next canvas.
     */
    public static int frameSkip = 3;

    public static boolean fullScreen;

    private Command stopCommand;

    private Command fitCommand;

    private Command saveCommand;

    private Command resetCommand;

    private Command pauseCommand;

    private Command resumeCommand;

    public static boolean showFps;

    /**
     * 0 keeps the 160 × 144 picture upright; 1 and 2 rotate it into a 144 × 160 buffer (see
     * drawLine), and any other value leaves drawLine writing nothing.
     */
    public static int orientation;

    private Thread worker;

    private int offsetX;

    private int offsetY;

    /**
     * Last state reported for each button, so drawFrame sends one press on the first frame a key
     * is down and one release on the first frame it is up.
     */
    private boolean upHeld;

    private boolean downHeld;

    private boolean leftHeld;

    private boolean rightHeld;

    private boolean startHeld;

    private boolean selectHeld;

    private boolean aHeld;

    private boolean bHeld;

    private int canvasWidth;

    private int canvasHeight;

    private int scaledWidth;

    private int scaledHeight;

    /**
     * Size of the area drawn and flushed: the source size when unscaled, the scaled size when
     * scaled.
     */
    private int gameWidth;

    private int gameHeight;

    /**
     * Row length of frameBuffer as drawFrame reads it; the constructor leaves it at the source
     * width because the column table is built last.
     */
    private int sourceStride;

    /**
     * Screen row or column to source row or column, for nearest-neighbour scaling.
     */
    private int[] rowMap;

    private int[] colMap;

    private int[] scaledBuffer;

    private boolean paused;

    /**
     * True while the save result is shown in place of the frame rate.
     */
    private boolean showMessage;

    /**
     * When the next frame is due, in 1/60000 s (milliseconds times 60).
     */
    private long frameDue;

    public GameBoyCanvas(String romPath, GB4ME app) {
        super(true);
        this.romPath = romPath;
        this.app = app;
        this.graphics = getGraphics();
        // Set before reading the width and height so the sizes match the chosen screen mode.
        setFullScreenMode(fullScreen);
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        // The off-screen buffer starts white; the area around the frame stays black.
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        this.frameBuffer = new int[23040];
        if (orientation == 0) {
            this.gameWidth = 160;
            this.gameHeight = 144;
            // Fits the 10:9 picture inside the canvas. For a 240 × 320 canvas, 320 > 216, so the
            // full width is used and the picture is 240 × 216; a 320 × 240 canvas instead uses the
            // full height, giving 266 × 240.
            if (this.canvasHeight > this.canvasWidth * 9 / 10) {
                this.scaledHeight = this.canvasWidth * 9 / 10;
                this.scaledWidth = this.canvasWidth;
            } else {
                this.scaledWidth = this.canvasHeight * 10 / 9;
                this.scaledHeight = this.canvasHeight;
            }
        } else {
            this.gameWidth = 144;
            this.gameHeight = 160;
            // Same rule for the upright 9:10 picture; a 240 × 320 canvas fails 240 > 288, so the
            // picture is 240 × 266.
            if (this.canvasWidth > this.canvasHeight * 9 / 10) {
                this.scaledWidth = this.canvasHeight * 9 / 10;
                this.scaledHeight = this.canvasHeight;
            } else {
                this.scaledHeight = this.canvasWidth * 10 / 9;
                this.scaledWidth = this.canvasWidth;
            }
        }

        // Build nearest-neighbour lookup tables mapping screen rows/columns to source rows/columns
        int sourceIndex = 0;
        int targetIndex = 0;
        int sourceError = 0;
        int targetError = 0;
        this.rowMap = new int[this.scaledHeight];
        this.colMap = new int[this.scaledWidth];
        int targetLength = this.rowMap.length;
        this.sourceStride = this.gameHeight;
        // Both error counters advance once per step, and there are max(source, target) steps; an
        // index moves on when its error passes steps. For example, 144 source rows onto 216 screen
        // rows give rowMap 0, 1, 1, 2, 3, 3, …, so each source row covers about 1.5 screen rows.
        int steps = this.sourceStride > targetLength ? this.sourceStride : targetLength;
        int step = 0;

        // The loop runs steps + 1 times, so the last pass reaches the final target entry; some
        // entries are written twice, and the later value stands.
        while (step <= steps) {
            this.rowMap[targetIndex] = sourceIndex;
            sourceError += this.sourceStride;
            targetError += targetLength;
            if (sourceError > steps) {
                sourceError -= steps;
                ++sourceIndex;
            }

            if (targetError > steps) {
                targetError -= steps;
                ++targetIndex;
            }

            ++step;
        }

        sourceIndex = 0;
        targetIndex = 0;
        sourceError = 0;
        targetError = 0;
        targetLength = this.colMap.length;
        // Built after the rows, so sourceStride ends as the source width, which is the row length
        // drawFrame needs.
        this.sourceStride = this.gameWidth;
        steps = this.sourceStride > targetLength ? this.sourceStride : targetLength;
        step = 0;

        while (step <= steps) {
            this.colMap[targetIndex] = sourceIndex;
            sourceError += this.sourceStride;
            targetError += targetLength;
            if (sourceError > steps) {
                sourceError -= steps;
                ++sourceIndex;
            }

            if (targetError > steps) {
                targetError -= steps;
                ++targetIndex;
            }

            ++step;
        }

        // The tables are built either way, so the fit command can switch later without rebuilding
        // them.
        if (scaled) {
            this.gameWidth = this.scaledWidth;
            this.gameHeight = this.scaledHeight;
        }

        this.offsetX = (getWidth() - this.gameWidth) / 2;
        this.offsetY = (getHeight() - this.gameHeight) / 2;
        this.scaledBuffer = new int[this.scaledWidth * this.scaledHeight];
        this.stopCommand = new Command("中止", Command.BACK, 7);
        this.fitCommand = new Command("适合屏幕", Command.BACK, 8);
        this.saveCommand = new Command("存盘", Command.BACK, 8);
        this.resetCommand = new Command("Reset", Command.BACK, 8);
        this.pauseCommand = new Command("暂停", Command.SCREEN, 6);
        this.resumeCommand = new Command("继续", Command.SCREEN, 6);
        addCommand(this.fitCommand);
        addCommand(this.stopCommand);
        addCommand(this.saveCommand);
        addCommand(this.resetCommand);
        addCommand(this.fitCommand);
        addCommand(this.pauseCommand);
        setCommandListener(this);
        // The core is created last because it receives this canvas once it is fully set up; it is
        // configured, loaded and reset before its thread starts.
        this.core = new BlockCodec(this);
        this.core.setFrameInterval(frameSkip);
        this.core.loadHeader();
        this.core.reset();
        this.worker = new Thread(this.core);
        this.worker.start();
    }

    /**
     * Called once per emulated frame; keeps the core at the Game Boy's rate of about 60 frames a
     * second. A core more than 100 ms behind (after a pause or a slow stretch) starts afresh.
     */
    public void waitForFrame() {
        // Times are in 1/60000 s so that one frame is exactly 1000 units; for example, a frameDue
        // 540 units ahead of now sleeps 9 ms.
        long now = System.currentTimeMillis() * 60;
        if (this.frameDue < now - 6000) {
            this.frameDue = now;
        } else if (this.frameDue > now) {
            try {
                Thread.sleep((this.frameDue - now) / 60);
            } catch (InterruptedException e) {
            }
        }
        // Counting from the due time rather than from now lets frames that ran late be caught up
        // on later frames.
        this.frameDue += 1000;
    }

    public void drawFrame(int frames) {
        // After 60 frames, fps = 60000 / elapsed ms, so 1200 ms gives 50; subtracting 60 keeps any
        // extra frames for the next count.
        this.frameCounter += frames;
        if (this.frameCounter >= 60) {
            long now = System.currentTimeMillis();
            this.fps = 60000 / (int) (now - this.lastFrameTime);
            this.lastFrameTime = now;
            this.frameCounter -= 60;
            this.fpsText = this.fps + "fps";
        }

        if (scaled) {
            int targetOffset = 0;
            int sourceOffset = 0;
            // -1 matches no row, so the first screen row is always sampled.
            int lastRow = -1;

            for (int y = 0; y < this.scaledHeight; ++y) {
                // A new source row starts at the mapped row times the source stride and is sampled
                // through colMap.
                if (lastRow != this.rowMap[y]) {
                    sourceOffset = this.rowMap[y] * this.sourceStride;
                    for (int x = 0; x < this.scaledWidth; ++x) {
                        this.scaledBuffer[targetOffset + x] = this.frameBuffer[sourceOffset + this.colMap[x]];
                    }
                } else {
                    // Same source row as before: duplicate the previous scaled row
                    System.arraycopy(this.scaledBuffer, targetOffset - this.scaledWidth, this.scaledBuffer, targetOffset, this.scaledWidth);
                }

                lastRow = this.rowMap[y];
                targetOffset += this.scaledWidth;
            }

            // When scaled, gameWidth equals scaledWidth, so it serves as scaledBuffer's row
            // length.
            this.graphics.drawRGB(this.scaledBuffer, 0, this.gameWidth, this.offsetX, this.offsetY, this.gameWidth, this.gameHeight, false);
        } else {
            this.graphics.drawRGB(this.frameBuffer, 0, this.gameWidth, this.offsetX, this.offsetY, this.gameWidth, this.gameHeight, false);
        }

        // Only the picture area is pushed to the screen; the black border set up earlier stays as
        // it is.
        this.flushGraphics(this.offsetX, this.offsetY, this.gameWidth, this.gameHeight);
        // The 50 × 16 corner box is cleared on each frame. While the save message is up, the text
        // is drawn until frameCounter climbs past 0 from the save command's −90; then the flag
        // clears, and the box stays black for that frame.
        if (showFps || this.showMessage) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 50, 16);
            if (this.showMessage && this.frameCounter > 0) {
                this.showMessage = false;
            } else {
                this.graphics.setColor(255, 255, 255);
                this.graphics.drawString(this.fpsText, 1, 0, Graphics.TOP | Graphics.LEFT);
            }

            this.flushGraphics(1, 0, 49, 16);
        }

        // The core receives button bits: right 1, left 2, up 4, down 8, keyMasks[4] 16,
        // keyMasks[5] 32, keyMasks[7] 64 and keyMasks[6] 128.
        int keyStates = this.getKeyStates();
        if ((keyStates & keyMasks[0]) != 0) {
            if (!this.upHeld) {
                this.core.pressKey(4);
                this.upHeld = true;
            }
        } else if (this.upHeld) {
            this.core.releaseKey(4);
            this.upHeld = false;
        }

        if ((keyStates & keyMasks[1]) != 0) {
            if (!this.downHeld) {
                this.core.pressKey(8);
                this.downHeld = true;
            }
        } else if (this.downHeld) {
            this.core.releaseKey(8);
            this.downHeld = false;
        }

        if ((keyStates & keyMasks[2]) != 0) {
            if (!this.leftHeld) {
                this.core.pressKey(2);
                this.leftHeld = true;
            }
        } else if (this.leftHeld) {
            this.core.releaseKey(2);
            this.leftHeld = false;
        }

        if ((keyStates & keyMasks[3]) != 0) {
            if (!this.rightHeld) {
                this.core.pressKey(1);
                this.rightHeld = true;
            }
        } else if (this.rightHeld) {
            this.core.releaseKey(1);
            this.rightHeld = false;
        }

        if ((keyStates & keyMasks[6]) != 0) {
            if (!this.startHeld) {
                this.core.pressKey(128);
                this.startHeld = true;
            }
        } else if (this.startHeld) {
            this.core.releaseKey(128);
            this.startHeld = false;
        }

        if ((keyStates & keyMasks[4]) != 0) {
            if (!this.aHeld) {
                this.core.pressKey(16);
                this.aHeld = true;
            }
        } else if (this.aHeld) {
            this.core.releaseKey(16);
            this.aHeld = false;
        }

        if ((keyStates & keyMasks[5]) != 0) {
            if (!this.bHeld) {
                this.core.pressKey(32);
                this.bHeld = true;
            }
        } else if (this.bHeld) {
            this.core.releaseKey(32);
            this.bHeld = false;
        }

        if ((keyStates & keyMasks[7]) != 0) {
            if (!this.selectHeld) {
                this.core.pressKey(64);
                this.selectHeld = true;
            }
        } else if (this.selectHeld) {
            this.core.releaseKey(64);
            this.selectHeld = false;
        }

    }

    /**
     * Converts 160 palette indices starting at pixels[offset] into colours in frameBuffer; lines
     * outside 0 to 143 are ignored.
     */
    public void drawLine(byte[] pixels, int offset, int line) {
        if (line >= 0 && line < 144) {
            int[] target = this.frameBuffer;
            int[] colors = this.palette;
            if (orientation == 1) {
                // 22896 = 159 × 144, so pixel x lands at row 159 − x, column line: a quarter turn
                // that puts the left edge at the bottom.
                line = 22896 + line;

                for (int x = 0; x < 160; ++x) {
                    target[line - x * 144] = colors[pixels[x + offset]];
                }
            } else if (orientation == 2) {
                // Pixel x lands at row x, column 143 − line, which is the opposite quarter turn.
                line = 143 - line;

                for (int x = 0; x < 160; ++x) {
                    target[x * 144 + line] = colors[pixels[x + offset]];
                }
            } else if (orientation == 0) {
                line = line * 160 - offset;
                int end = 160 + offset;

                for (int index = offset; index < end; ++index) {
                    target[line + index] = colors[pixels[index]];
                }
            }

        }
    }

    public void setPalette(int index, int red, int green, int blue) {
        // Keeps the top seven bits of each channel and packs them as 0xRRGGBB with a zero alpha
        // byte, which drawRGB ignores because processAlpha is false; (255, 128, 1) gives 0xFE8000.
        this.palette[index] = ((red & 254) << 16) + ((green & 254) << 8) + (blue & 254);
    }

    /**
     * Only block 0 is special: it reopens the ROM resource from the start. Any other value reads
     * the next 4096 bytes from where the last call stopped, so blocks must be asked for in order.
     * Returns null at end of stream, even partway through a block, and on IOException.
     */
    public byte[] readRomBlock(int block) {
        try {
            if (block == 0) {
                if (this.romStream != null) {
                    this.romStream.close();
                }

                this.romStream = null;
                this.romPosition = 0;
            }

            if (this.romStream == null) {
                this.romStream = this.getClass().getResourceAsStream(this.romPath);
            }

            byte[] buffer = new byte[4096];
            int total = 0;
            int read = 0;

            // read may return fewer bytes than asked for, so the loop repeats until all 4096 are
            // in.
            do {
                if (total >= 4096) {
                    return buffer;
                }

                read = this.romStream.read(buffer, total, 4096 - total);
                if (read < 0) {
                    return null;
                }

                total += read;
            } while (true);
        } catch (IOException e) {
            System.out.println("load rom error:" + e.getMessage());
            return null;
        }
    }

    /**
     * Returns banks × 2 blocks of 4096 bytes, with the store created if it is absent. The first
     * record is used only if its size is exactly banks × 8192, such as 32768 bytes for 4 banks;
     * otherwise, or on a store error, the blocks stay zero.
     */
    public byte[][] loadRam(int banks) {
        byte[][] blocks = new byte[banks * 2][4096];

        try {
            RecordStore store = RecordStore.openRecordStore(this.romPath, true);
            if (store.getNumRecords() > 0) {
                int recordId = store.enumerateRecords(null, null, false).nextRecordId();
                if (store.getRecordSize(recordId) == banks * 8192) {
                    byte[] record = store.getRecord(recordId);

                    for (int block = 0; block < banks * 2; ++block) {
                        for (int index = 0; index < 4096; ++index) {
                            blocks[block][index] = record[block * 4096 + index];
                        }
                    }
                }
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("ram_load: " + e);
        }

        return blocks;
    }

    /**
     * Writes every block, 4096 bytes each, into the first record of the store named by the ROM
     * path, and creates that record when the store is empty. Returns whether the record was
     * written; the store is closed either way.
     */
    public boolean saveRam(String name, byte[][] blocks) {
        // Flattens the blocks into one record; each block must hold at least 4096 bytes.
        byte[] data = new byte[blocks.length * 4096];
        for (int block = 0; block < blocks.length; ++block) {
            for (int index = 0; index < 4096; ++index) {
                data[block * 4096 + index] = blocks[block][index];
            }
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.romPath, true);
            if (store.getNumRecords() > 0) {
                // Overwrites the first enumerated record, the same one loadRam reads.
                int recordId = store.enumerateRecords(null, null, false).nextRecordId();
                store.setRecord(recordId, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            return true;
        } catch (RecordStoreException e) {
            System.out.println("ram_load error:" + e);
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Draws the off-screen buffer: black, with the frames that drawFrame flushes into it.
     */
    public void paint(Graphics g) {
        super.paint(g);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.stopCommand) {
            // Cartridge RAM is saved before the core stops and the main menu returns.
            this.saveRam(this.romPath, this.core.cartridgeRam);
            this.core.stop();
            this.app.showMainMenu();
        } else if (command == this.fitCommand) {
            // Toggles scaling, then recomputes the drawn size and centring offsets to match.
            scaled = !scaled;
            if (scaled) {
                this.gameWidth = this.scaledWidth;
                this.gameHeight = this.scaledHeight;
            } else if (orientation == 0) {
                this.gameWidth = 160;
                this.gameHeight = 144;
            } else {
                this.gameWidth = 144;
                this.gameHeight = 160;
            }

            this.offsetX = (this.getWidth() - this.gameWidth) / 2;
            this.offsetY = (this.getHeight() - this.gameHeight) / 2;
            // The whole buffer is blacked out so that a previous, larger picture leaves no edges
            // behind.
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.repaint();
        } else if (command == this.saveCommand) {
            // The result text takes the place of fpsText. The −90 keeps it up until the counter
            // passes 0, and it also delays the next fps update until 150 frames have passed.
            this.fpsText = this.saveRam(this.romPath, this.core.cartridgeRam) ? "存盘成功" : "存盘失败";
            this.frameCounter = -90;
            this.showMessage = true;
        } else if (command == this.resetCommand) {
            // Waits for the worker to end before powerOn so the core is not reset while its thread
            // runs; a new Thread is needed because a finished one cannot be started again.
            this.core.stop();

            while (this.worker.isAlive()) {
            }

            this.core.powerOn();
            this.worker = new Thread(this.core);
            this.worker.start();
            this.paused = false;
            this.addCommand(this.pauseCommand);
            this.removeCommand(this.resumeCommand);
        } else if ((command == this.pauseCommand) || (command == this.resumeCommand)) {
            // Pausing stops the core and waits for its thread to end; resuming runs the same core
            // on a new thread, and the pause and resume commands swap places.
            this.paused = !this.paused;
            if (this.paused) {
                this.core.stop();
                this.addCommand(this.resumeCommand);
                this.removeCommand(this.pauseCommand);

                while (this.worker.isAlive()) {
                }
            } else {
                this.worker = new Thread(this.core);
                this.worker.start();
                this.addCommand(this.pauseCommand);
                this.removeCommand(this.resumeCommand);
            }
        }

    }
}
