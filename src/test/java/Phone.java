/*
 * Drives the MIDlet inside MicroEmulator's headless runner for tests. The constructor starts it
 * and waits for the splash, and the other methods read the current screen, its commands and its
 * drawing through the emulator's access objects. Every wait goes through the static waitFor, which
 * polls a condition every 20 ms and fails with an AssertionError after ten seconds. The field main
 * is replaced on restart, so callers should read phone.main each time rather than keep a copy.
 */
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
        // Record stores are kept in memory, so they last only as long as this JVM but survive a
        // restart of the MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        main = (Main) MIDletBridge.getCurrentMIDlet();
        waitFor(SplashCanvas.class);
    }

    /** Starts the MIDlet anew on the same phone, which keeps its record stores. */
    void restart() throws Exception {
        Main ended = main;
        ended.exitApp();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The old instance is compared by identity, because the new MIDlet is known only once the
        // bridge reports a different one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != ended);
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

    /** Presses the command once the current screen shows it. */
    void press(String label) throws Exception {
        waitFor(() -> command(label) != null);
        // The screen is taken before the call, so the command goes to the screen that showed it.
        Displayable screen = current();
        access().commandAction(command(label), screen);
    }

    private Command command(String label) throws Exception {
        for (Object command : commands(current())) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    void key(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
    }

    /** What the current screen draws: its strings, and its images as WIDTHxHEIGHT. */
    List<String> draw() {
        final List<String> drawn = new ArrayList<String>();
        access().paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                drawn.add(image.getWidth() + "x" + image.getHeight());
            }
        });
        return drawn;
    }

    <T> T waitFor(Class<T> screen) throws Exception {
        waitFor(() -> screen.isInstance(current()));
        return screen.cast(current());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // For example, a condition that turns true after 55 ms is checked at about 0, 20, 40 and
        // 60 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    private static Vector commands(Displayable screen) throws Exception {
        // getCommands is not public in Displayable, so it is reached by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector) getCommands.invoke(screen);
    }
}
