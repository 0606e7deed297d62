/*
 * Builds the login screen, fills it from the settings held on Main, and handles its three
 * commands. Back copies the field values into Main and returns to a new SplashCanvas. Login shows
 * a progress gauge and starts a LoginThread, which reads the fields through the static accessors
 * at the end of the class. The dismiss command of an error alert raised by that thread rebuilds
 * the form for another try. The form, its progress thread and Main's fields are shared between the
 * UI thread and the login worker.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

//登陆界面
public final class LoginForm extends Form implements CommandListener {

    /**
     * Used for every screen switch made from this form, and handed on to the screens it creates.
     */
    private Display                  display              = null;
    private Main                     main;
    //声明Form界面元素
    private StringItem               welcomeItem          = new StringItem("欢迎使用！",
                                                                  "");
    private TextField                serverAddressField   = new TextField(
                                                                  "服务器地址",
                                                                  "", 255,
                                                                  TextField.URL);
    /**
     * The numeric constraint allows only digits, and the field holds at most 6 characters.
     */
    private TextField                portField            = new TextField(
                                                                  "请输入端口号",
                                                                  "", 6,
                                                                  TextField.NUMERIC);

    private TextField                usernameField        = new TextField("用户名",
                                                                  "", 255,
                                                                  TextField.URL);
    private TextField                passwordField        = new TextField("密码",
                                                                  "", 255,
                                                                  TextField.PASSWORD);
    /**
     * Created in the constructor, because it needs the one-entry choices array built there.
     */
    private ChoiceGroup              autoSaveChoice       = null;
    private TextField                channelField         = new TextField(
                                                                  "开始接收通道号",
                                                                  "", 255,
                                                                  TextField.NUMERIC);
    /**
     * Static, so every form shares the same command objects, which commandAction compares by
     * identity; getLoginCommand lets LoginThread remove this one while a login runs.
     */
    private static final Command     backCommand          = new Command("返回",
                                                                  Command.BACK,
                                                                  0);

    private static final Command     loginCommand         = new Command("登陆",
                                                                  Command.SCREEN,
                                                                  1);

    /**
     * Null until Login is first pressed; each press replaces it with a new thread.
     */
    private ProgressThread           progressThread;
    private LoginThread              loginThread;

    //定义登陆界面
    public LoginForm(Display display, Main main) {
        super("请输入用户登陆信息");
        this.display = display;
        this.main = main;

        // Pre-filling from Main shows the user the values last stored there by Back or by
        // LoginThread.
        serverAddressField.setString(main.serverAddress);
        portField.setString(main.port);
        usernameField.setString(main.username);
        passwordField.setString(main.password);
        channelField.setString(main.channel);

        //添加Form各元素
        deleteAll();

        append(serverAddressField);
        append(portField);
        append(usernameField);
        append(passwordField);
        //定义自动保存密码Choicegroup
        String[] choices;
        choices = new String[1];
        choices[0] = "自动保存密码";
        // MULTIPLE makes the single entry a checkbox at index 0, which both isSelected(0) checks
        // rely on.
        autoSaveChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, choices, null);
        //是否需要自动保存密码
        if (main.autoSave.equals("true")) {
            autoSaveChoice.setSelectedIndex(0, true); //选中自动保存密码
        } else
        //不需要自动保存密码
        {
            autoSaveChoice.setSelectedIndex(0, false);
        }

        append(autoSaveChoice);

        append(channelField);
        addCommand(backCommand);
        addCommand(loginCommand);
        // The welcome item goes last, so the gauge appended at login appears below it.
        append(welcomeItem);
        //注册事件监听者
        setCommandListener(this);
    }

    //事件处理函数
    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            //如果进度条线程启动，停止进度条线程
            if (progressThread != null) {
                // Stops the gauge if a login was started from this form.
                progressThread.cancel();
            }

            //保存IP地址、端口号、用户名和通道号
            main.serverAddress = serverAddressField.getString();
            main.port = portField.getString();
            main.username = usernameField.getString();
            main.channel = channelField.getString();

            //是否自动保存密码
            if (autoSaveChoice.isSelected(0)) {
                main.password = passwordField.getString();
                main.autoSave = "true";
            } else {
                main.password = passwordField.getString();
                main.autoSave = "false";
            }
            // A new splash canvas is built each time, and its OK command creates a new LoginForm.
            main.splashCanvas = new SplashCanvas(display, main);

            display.setCurrent(main.splashCanvas);
        } else if (command == loginCommand) {
            progressThread = new ProgressThread("正在连网登陆中,请稍候...", 30,
                    0);
            progressThread.start();

            // The gauge is appended under the welcome item and stays there until the dismiss
            // branch clears the form.
            append(progressThread.gauge);
            // The same form is passed as both arguments; the thread reads the fields through it
            // and points its alerts back at it.
            loginThread = new LoginThread(this, this);
            loginThread.start();

        } else
        //判断是否由警告界面消除按钮引发此事件
        if (command == Alert.DISMISS_COMMAND) {

            // This event arrives only from alerts whose listener LoginThread set to this form,
            // after a Login press has created progressThread.
            progressThread.cancel();

            //进行重新登陆
            deleteAll();
            append(serverAddressField);
            append(portField);
            append(usernameField);
            append(passwordField);
            append(autoSaveChoice);
            append(channelField);
            addCommand(backCommand);
            addCommand(loginCommand);
            append(welcomeItem);
            welcomeItem.setText("请重新登陆!");

            // Shows the form Main holds, which SplashCanvas sets to this instance when it creates
            // it.
            display.setCurrent(main.loginForm);

        }

    }

    /**
     * These package-level static accessors are how LoginThread reaches this form's private fields,
     * command and progress thread.
     */
    static TextField getUsernameField(LoginForm form) {
        return form.usernameField;
    }

    static TextField getPasswordField(LoginForm form) {
        return form.passwordField;
    }

    static TextField getServerAddressField(LoginForm form) {
        return form.serverAddressField;
    }

    static TextField getPortField(LoginForm form) {
        return form.portField;
    }

    static TextField getChannelField(LoginForm form) {
        return form.channelField;
    }

    static Main getMain(LoginForm form) {
        return form.main;
    }

    static ChoiceGroup getAutoSaveChoice(LoginForm form) {
        return form.autoSaveChoice;
    }

    static Command getLoginCommand() {
        return loginCommand;
    }

    static ProgressThread getProgressThread(LoginForm form) {
        return form.progressThread;
    }

    static Display getDisplay(LoginForm form) {
        return form.display;
    }

}
