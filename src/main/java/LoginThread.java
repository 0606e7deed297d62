/*
 * Runs one login attempt over HTTP in the background, using the values in the LoginForm's fields.
 * Before connecting, it copies them into Main and persists them with saveSettings. It then
 * requests /login, reads the whole reply as characters and branches on it. With "login=ok" it
 * opens a PreviewCanvas; with "login=no" it shows an error alert; any other reply is retried, up
 * to four requests in all. Error alerts use the login form as their listener, so its dismiss
 * handler rebuilds the form, and the progress thread is cancelled only on success.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

//登陆线程
final class LoginThread extends Thread {

    /**
     * LoginForm passes the same instance for both form and loginForm, so the two are used
     * interchangeably below.
     */
    private LoginForm        loginForm;
    private HttpConnection   connection;
    private InputStream      inputStream;
    /**
     * Cleared by every final outcome: success, wrong credentials, too many unknown replies or an
     * I/O error.
     */
    private boolean          running;
    private int              retryCount;
    private LoginForm        form;

    public LoginThread(LoginForm form, LoginForm loginForm) {
        this.form = form;
        this.connection = null;
        this.inputStream = null;
        this.running = true;
        this.retryCount = 0;
        this.loginForm = loginForm;
    }

    public final void run() {
        // 获取登陆信息
        String username = LoginForm.getUsernameField(loginForm).getString();
        String password = LoginForm.getPasswordField(loginForm).getString();
        String serverIPstr = LoginForm.getServerAddressField(loginForm)
                .getString();
        String serverPortstr = LoginForm.getPortField(loginForm).getString();
        String channel = LoginForm.getChannelField(loginForm).getString();

        // Parameters are joined with '+' into the path; the printed line leaves out the password
        // part.
        String url = "http://" + serverIPstr + ":" + serverPortstr
                + "/login?usr=" + username + "+pwd=" + password;
        System.out.println("http://" + serverIPstr + ":" + serverPortstr
                + "/login?usr=" + username);

        // 保存当前IP地址
        LoginForm.getMain(loginForm).serverAddress = serverIPstr;
        LoginForm.getMain(loginForm).port = serverPortstr;
        LoginForm.getMain(loginForm).username = username;

        // 是否保存密码
        if (LoginForm.getAutoSaveChoice(this.form).isSelected(0)) {
            LoginForm.getMain(loginForm).password = password;
            LoginForm.getMain(loginForm).autoSave = "true";
        } else // 不保存密码
        {
            LoginForm.getMain(loginForm).password = "";
            LoginForm.getMain(loginForm).autoSave = "false";
        }

        // 开始接收通道号
        LoginForm.getMain(loginForm).channel = channel;

        LoginForm.getMain(loginForm).saveSettings();

        LoginForm.getMain(loginForm).password = password;

        while (running) {
            try {
                // 移除命令
                loginForm.removeCommand(LoginForm.getLoginCommand());

                // 开始连接
                this.connection = (HttpConnection) Connector.open(url);
                this.inputStream = this.connection.openInputStream();

                int tmp;
                String reply = "";
                // Each byte is cast straight to a char, so the reply is treated as single-byte
                // text.
                while ((tmp = this.inputStream.read()) != -1) {

                    reply += (char) tmp;

                }

                // 关闭输入流
                inputStream.close();

                //关闭连接
                connection.close();

                // 登陆成功，进入预览界面
                if (reply.indexOf("login=ok") != -1) {
                    running = false; // 停止本线程
                    LoginForm.getProgressThread(form).cancel();
                    // 最大通道数
                    int maxChannels = Integer.parseInt(reply
                            .substring(16, 18));

                    System.out.println("返回最大通道数：" + maxChannels);

                    // 判断通道是否有效
                    int page;
                    try {
                        page = Integer.parseInt(LoginForm.getChannelField(form).getString());
                    } catch (NumberFormatException e) {
                        // maxChannels + 1 always fails the check below, so an empty or non-numeric
                        // field falls back to channel 1.
                        page = maxChannels + 1; // 通道号为空或无效，从1通道开始
                    }

                    // For example, with maxChannels 16, a field of "5" opens channel 5, while "20"
                    // fails the check and opens channel "1".
                    if (page <= maxChannels)
                        LoginForm.getMain(form).previewCanvas = new PreviewCanvas(
                                LoginForm.getDisplay(form),
                                LoginForm.getMain(form), serverIPstr, serverPortstr,
                                channel, String.valueOf(maxChannels), username, password);
                    else
                        LoginForm.getMain(form).previewCanvas = new PreviewCanvas(
                                LoginForm.getDisplay(form),
                                LoginForm.getMain(form), serverIPstr, serverPortstr,
                                "1", String.valueOf(maxChannels), username, password);

                    LoginForm.getDisplay(form)
                            .setCurrent(LoginForm.getMain(form).previewCanvas);

                }
                // 登陆密码不对
                else if (reply.indexOf("login=no") != -1) {
                    running = false; // 停止本线程
                    Alert alert;
                    alert = new Alert("错误", "用户名或密码不对，验证失败！请重新登录", null,
                            AlertType.ERROR);
                    // FOREVER keeps the alert up until the user dismisses it, which triggers the
                    // form's rebuild.
                    alert.setTimeout(Alert.FOREVER);
                    alert.setCommandListener(loginForm);

                    LoginForm.getDisplay(form).setCurrent(alert);

                }
                // 不明服务器返回，继续登陆
                else {
                    // 尝试三次后停止登陆
                    if (retryCount < 3) {
                        retryCount++;
                    } else {
                        running = false;
                        throw new IOException("不明服务器返回");
                    }

                    // 稍微休息一下；
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reached only on a retry, because the other two branches clear running; the
                // stream and connection are released before the next request.
                closeConnection();
                System.gc();
                Thread.yield();
            } catch (IOException e) {

                // Every I/O failure ends the thread, including the one thrown after the retries.
                running = false;
                e.printStackTrace();
                // 释放输入流及连接对象
                closeConnection();

                Alert alert;
                alert = new Alert("错误", "远程服务器发生错误！请退出", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                alert.setCommandListener(loginForm);
                LoginForm.getDisplay(form).setCurrent(alert);

            }

        }

    }

    /**
     * Each field is set to null after closing, so a repeated call skips what is already closed;
     * close errors are only printed.
     */
    private void closeConnection() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
