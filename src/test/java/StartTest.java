/*
 * Tests the splash screen and the login form without a server, starting a new Phone for each test
 * and pressing the commands a user would. Values move between Main's fields and the form in both
 * directions: the form is filled from them when 确定 opens it, and 返回 writes the typed values back.
 * The restart test relies on Phone keeping record stores across a new start of the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1 to 4 and 8: the splash, its commands, the login form and the saved settings. */
public class StartTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @Test
    public void startShowsTheSplashWithLogoAndVersion() throws Exception {
        assertEquals("确定 退出 ", phone.labels());
        // The splash draws only the 100x100 logo and the version string.
        assertEquals("[100x100, 手机监控软件 Beta1.68]", phone.draw().toString());
    }

    @Test
    public void exitFromTheSplashEndsTheMidlet() throws Exception {
        phone.press("退出");
        Phone.waitFor(phone::ended);
    }

    @Test
    public void okOpensTheFormFilledFromMain() throws Exception {
        // These are set after the splash is shown and before 确定, so the test expects the form to
        // take Main's values as it opens.
        phone.main.serverAddress = "127.0.0.1";
        phone.main.port = "8080";
        phone.main.username = "guest";
        phone.main.password = "secret";
        phone.main.channel = "3";
        phone.main.autoSave = "true";
        phone.press("确定");
        assertForm(phone.waitFor(LoginForm.class), "127.0.0.1", "8080", "guest", "secret", "3", true);
    }

    @Test
    public void backKeepsTheTypedValuesForTheNextForm() throws Exception {
        phone.press("确定");
        fill(phone.waitFor(LoginForm.class), "127.0.0.1", "8080", "guest", "secret", "3", false);
        phone.press("返回");
        phone.waitFor(SplashCanvas.class);
        assertEquals("guest", phone.main.username);
        phone.press("确定");
        assertForm(phone.waitFor(LoginForm.class), "127.0.0.1", "8080", "guest", "secret", "3", false);
    }

    @Test
    public void aNewStartOpensTheFormWithTheSavedSettings() throws Exception {
        phone.press("确定");
        // With auto-save off, only the password and the check are expected to come back empty.
        // With it on, the password is kept as well.
        loginAndRestart(false);
        assertForm(phone.waitFor(LoginForm.class), "127.0.0.1", "1", "guest", "", "3", false);
        loginAndRestart(true);
        assertForm(phone.waitFor(LoginForm.class), "127.0.0.1", "1", "guest", "secret", "3", true);
    }

    /** Logs in to a port where nothing listens, which saves the settings all the same. */
    private void loginAndRestart(boolean autoSave) throws Exception {
        fill(phone.waitFor(LoginForm.class), "127.0.0.1", "1", "guest", "secret", "3", autoSave);
        phone.press("登陆");
        // Waiting for the alert makes sure the login attempt, and with it the save, has run before
        // the restart.
        phone.waitFor(Alert.class);
        phone.restart();
        phone.press("确定");
    }

    static void fill(LoginForm form, String server, String port, String user, String password,
            String channel, boolean autoSave) {
        LoginForm.getServerAddressField(form).setString(server);
        LoginForm.getPortField(form).setString(port);
        LoginForm.getUsernameField(form).setString(user);
        LoginForm.getPasswordField(form).setString(password);
        LoginForm.getChannelField(form).setString(channel);
        // Option 0 of the choice carries the auto-save setting, both here and in assertForm.
        LoginForm.getAutoSaveChoice(form).setSelectedIndex(0, autoSave);
    }

    private static void assertForm(LoginForm form, String server, String port, String user,
            String password, String channel, boolean autoSave) {
        assertEquals(server, LoginForm.getServerAddressField(form).getString());
        assertEquals(port, LoginForm.getPortField(form).getString());
        assertEquals(user, LoginForm.getUsernameField(form).getString());
        assertEquals(password, LoginForm.getPasswordField(form).getString());
        assertEquals(channel, LoginForm.getChannelField(form).getString());
        assertEquals(autoSave, LoginForm.getAutoSaveChoice(form).isSelected(0));
    }
}
