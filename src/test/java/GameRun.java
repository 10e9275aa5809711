import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameAppBase the way MicroEmulator starts it (Headless, record stores in memory) and
 * drives frames through GameCanvas.paint on an off-screen image, with the timer stopped.
 */
class GameRun {

    final GameAppBase midlet;
    final GameCanvas canvas;
    final Image screen = Image.createImage(176, 176);

    private GameRun(GameAppBase midlet) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
        if (canvas != null) {
            canvas.stopTimer();
        }
    }

    /** A new emulator, with an empty record store, and the given jad properties ("key: value"). */
    static GameRun start(String... jadLines) throws IOException {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        for (int i = 0; i < jadLines.length; i++) {
            out.write(jadLines[i] + "\n");
        }
        out.close();
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "GameAppBase" });
        return current();
    }

    /** Launches the MIDlet again in the same emulator, so the record stores are kept. */
    GameRun relaunch() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return current();
    }

    private static GameRun current() {
        return new GameRun((GameAppBase) MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Runs the job on the display's event thread, as the phone runs paints and key events, and
     * waits for it. The emulator's own repaints then find no frame pending and draw nothing.
     */
    void serially(final Runnable job) {
        final Throwable[] failure = new Throwable[1];
        final Object done = new Object();
        final boolean[] finished = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!finished[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    void frame() {
        serially(new Runnable() {
            public void run() {
                canvas.dirty = true;
                canvas.paint(screen.getGraphics());
            }
        });
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Paints frames until the screen is current, at most limit of them. */
    void framesUntil(BaseScreen target, int limit) {
        for (int i = 0; i < limit && canvas.currentScreen != target; i++) {
            frame();
        }
        if (canvas.currentScreen != target) {
            throw new AssertionError("not reached in " + limit + " frames: " + target);
        }
    }

    /** Starts the game and runs the logo and the title into the main menu, cursor on the first item. */
    static GameRun toMenu(String... jadLines) throws IOException {
        return start(jadLines).intoMenu();
    }

    /** A new launch in the same emulator, run into the main menu. */
    GameRun relaunchToMenu() {
        return relaunch().intoMenu();
    }

    private GameRun intoMenu() {
        framesUntil(canvas.menu, 120);
        key(GameCanvas.KEY_SELECT);
        frame();
        return this;
    }

    /** From the first menu item, moves down to the item and selects it. */
    void choose(int item) {
        for (int i = 0; i < item; i++) {
            key(GameCanvas.KEY_DOWN);
        }
        key(GameCanvas.KEY_SELECT);
        frame();
    }

    void key(final int code) {
        serially(new Runnable() {
            public void run() {
                canvas.keyPressed(code);
                canvas.keyReleased(code);
            }
        });
    }

    /** The left soft key is the CANCEL command, the right one the OK command. */
    void softKey(final boolean right) {
        serially(new Runnable() {
            public void run() {
                canvas.commandAction(right ? canvas.rightCommand : canvas.leftCommand, canvas);
            }
        });
    }

    Displayable shown() {
        serially(new Runnable() {
            public void run() {
            }
        });
        return Display.getDisplay(midlet).getCurrent();
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    static void store(String name, byte[] record) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** Every pixel of the last frame. */
    int[] snapshot() {
        int[] rgb = new int[176 * 176];
        screen.getRGB(rgb, 0, 176, 0, 0, 176, 176);
        return rgb;
    }

    static int pixelOf(String resource) throws IOException {
        int[] rgb = new int[1];
        Image.createImage(resource).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }
}
