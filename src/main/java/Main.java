/*
 * Keeps the login settings as six public strings, loads them from the record store at start, shows
 * the splash screen, and writes them back when saveSettings is called. The splash canvas receives
 * this MIDlet, so screens can read and change these fields directly, and saveSettings stores
 * whatever they hold at that moment. Reading and writing use the same fixed field order in one
 * record, so both sides must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//主程序
public final class Main extends MIDlet {

    //登陆设置
    public String               serverAddress = "";
    public String               port          = "";
    public String               username      = "";
    public String               password      = "";
    public String               channel       = "";
    /**
     * Kept as the text "true" or "false" rather than a boolean, because it is stored with writeUTF
     * like the other fields.
     */
    public String               autoSave      = "false";
    //各界面
    public SplashCanvas         splashCanvas;
    public LoginForm            loginForm;
    public PreviewCanvas        previewCanvas;

    private static final String STORE_NAME    = "settings";

    protected void startApp() {
        //读入保存的设置
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Record ids in a record store start at 1, so the one record that saveSettings writes
            // is record 1. An empty store leaves the defaults above.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        store.getRecord(1)));
                serverAddress = in.readUTF();
                port = in.readUTF();
                username = in.readUTF();
                password = in.readUTF();
                channel = in.readUTF();
                autoSave = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A read failure is only printed. Fields read before it keep their new values, the
            // rest keep their defaults, and start-up goes on to the splash.
            e.printStackTrace();
        }
        splashCanvas = new SplashCanvas(Display.getDisplay(this), this);
        Display.getDisplay(this).setCurrent(splashCanvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    //保存登陆设置
    public void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(serverAddress);
            out.writeUTF(port);
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeUTF(channel);
            out.writeUTF(autoSave);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Record 1 is overwritten once it exists, so the store never holds more than the one
            // record that startApp reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //退出程序
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

}
