import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless phone and presses its commands and keys as a user would. */
final class Phone {

    Main main;

    Phone() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        main = (Main) MIDletBridge.getCurrentMIDlet();
        waitFor(SplashCanvas.class);
    }

    /** Starts the MIDlet anew on the same phone, which keeps its record stores. */
    void restart() throws Exception {
        final Main ended = main;
        ended.exitApp();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != ended;
            }
        });
        main = (Main) MIDletBridge.getCurrentMIDlet();
        waitFor(SplashCanvas.class);
    }

    boolean ended() {
        return MIDletBridge.getMIDletContext(main) == null;
    }

    Displayable current() {
        return Display.getDisplay(main).getCurrent();
    }

    DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(main).getDisplayAccess();
    }

    /** The labels of the commands that the current screen shows. */
    String labels() throws Exception {
        StringBuilder labels = new StringBuilder();
        for (Object command : commands(current())) {
            labels.append(((Command) command).getLabel()).append(' ');
        }
        return labels.toString();
    }

    void press(String label) throws Exception {
        Displayable screen = current();
        for (Object command : commands(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                access().commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen + ": " + labels());
    }

    void key(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
    }

    /** What the current screen draws: its strings, and its images as WIDTHxHEIGHT. */
    List<String> draw() {
        final List<String> drawn = new ArrayList<String>();
        access().paint(new Graphics() {
            public void setColor(int color) {
            }

            public void setFont(javax.microedition.lcdui.Font font) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                drawn.add(image.getWidth() + "x" + image.getHeight());
            }
        });
        return drawn;
    }

    <T> T waitFor(final Class<T> screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(current());
            }
        });
        return screen.cast(current());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    private static Vector commands(Displayable screen) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector) getCommands.invoke(screen);
    }
}
