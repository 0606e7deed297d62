/*
 * Tests the login and preview screens against a video server process started fresh for each test,
 * with account admin/1234 and four channels, and a new Phone for each test. The checks wait on the
 * request lines the server prints, because the preview shows its state through what it asks for
 * next: channel, quality and camera move are all parts of the /play query. login fills the form,
 * play also waits for steady streaming, and assertNoMoreRequests checks that playing has stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 5 to 7 and 9 to 17: logging in to the stand-in video server and playing its frames. */
public class PreviewTest {

    private VideoServerProcess server;
    private Phone phone;

    @Before
    public void start() throws Exception {
        server = new VideoServerProcess("admin", "1234", 4);
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private LoginForm login(String password, String channel) throws Exception {
        // The first login in a test starts on the splash, and later ones start on the form that
        // the preview returns to.
        if (phone.current() instanceof SplashCanvas) {
            phone.press("确定");
        }
        LoginForm form = phone.waitFor(LoginForm.class);
        StartTest.fill(form, "127.0.0.1", server.port, "admin", password, channel, false);
        phone.press("登陆");
        return form;
    }

    private PreviewCanvas play(String channel) throws Exception {
        login("1234", channel);
        PreviewCanvas preview = phone.waitFor(PreviewCanvas.class);
        awaitFrame("ptz=null");
        return preview;
    }

    /** Waits for a request, from now on, that holds the part. */
    private void awaitRequest(String part) throws Exception {
        // Counting from the current size ignores requests that came before the action under test.
        int from = server.count();
        Phone.waitFor(() -> server.since(from).stream().anyMatch(request -> request.contains(part)));
    }

    /** Waits for two requests that hold the part: the second is sent once the frame of the first has come. */
    private void awaitFrame(String part) throws Exception {
        awaitRequest(part);
        awaitRequest(part);
    }

    private void assertNoMoreRequests() throws Exception {
        // The first pause lets a request already sent finish. After that, the count must stay the
        // same for 500 ms.
        Thread.sleep(300);
        int count = server.count();
        Thread.sleep(500);
        assertEquals(count, server.count());
    }

    @Test
    public void loginOpensThePreviewOnTheEnteredChannelOrOnChannelOne() throws Exception {
        LoginForm form = login("1234", "2");
        assertTrue(form.get(form.size() - 1) instanceof Gauge);
        phone.waitFor(PreviewCanvas.class);
        // Channel 2 is sent zero-padded, with no move and the default quality 20.
        awaitRequest("/play?chn=02+usr=admin+pwd=1234+ptz=null+quality=20");
        phone.press("返回登陆");
        // Channel 9 is beyond the server's four, and an empty channel is tried next. Both are
        // expected to fall back to 01.
        login("1234", "9");
        phone.waitFor(PreviewCanvas.class);
        awaitRequest("/play?chn=01+");
        phone.press("返回登陆");
        login("1234", "");
        phone.waitFor(PreviewCanvas.class);
        awaitRequest("/play?chn=01+");
    }

    @Test
    public void refusedLoginShowsTheErrorThenTheFormAgain() throws Exception {
        login("wrong", "1");
        phone.waitFor(Alert.class);
        phone.press("OK");
        LoginForm form = phone.waitFor(LoginForm.class);
        // After a refused login, the last form item is expected to be a StringItem with the retry
        // message, and the commands are back to 返回 and 登陆.
        assertEquals("请重新登陆!", ((javax.microedition.lcdui.StringItem) form.get(form.size() - 1)).getText());
        assertEquals("返回 登陆 ", phone.labels());
    }

    @Test
    public void unreachableServerShowsTheErrorThenTheFormAgain() throws Exception {
        server.stop();
        login("1234", "1");
        Alert alert = phone.waitFor(Alert.class);
        assertTrue(alert.getString().startsWith("远程服务器发生错误"));
        phone.press("OK");
        phone.waitFor(LoginForm.class);
    }

    @Test
    public void previewDrawsTheFramesWithTitleAndQuality() throws Exception {
        play("3");
        List<String> drawn = phone.draw();
        assertTrue(drawn.toString(), drawn.contains("服务器:127.0.0.1 通道:03"));
        assertTrue(drawn.toString(), drawn.contains("176x144"));
        assertTrue(drawn.toString(), drawn.contains("当前画质：默认"));
    }

    @Test
    public void stopAndStartPlaying() throws Exception {
        play("1");
        phone.press("停止播放");
        assertNoMoreRequests();
        phone.press("开始播放");
        awaitRequest("/play?chn=01+");
    }

    @Test
    public void channelStepsWrapBetweenOneAndTheCount() throws Exception {
        play("3");
        // With four channels, next from 3 goes to 4 and then wraps to 1, and previous from 1 wraps
        // to 4. The keys # and * step the same two ways.
        phone.press("下一通道");
        awaitRequest("chn=04+");
        phone.press("下一通道");
        awaitRequest("chn=01+");
        phone.press("上一通道");
        awaitRequest("chn=04+");
        phone.key('#');
        awaitRequest("chn=01+");
        phone.key('*');
        awaitRequest("chn=04+");
    }

    @Test
    public void qualityStepsBetweenTwentyAndFifty() throws Exception {
        play("1");
        // From 20, four presses are expected to stop at 50 in steps of 10, so the fourth press is
        // already at the top. Four presses of 图像更快 bring it back to 20.
        for (int press = 0; press < 4; press++) {
            phone.press("图像更好");
        }
        awaitFrame("quality=50");
        assertTrue(phone.draw().contains("当前画质：优秀"));
        for (int press = 0; press < 4; press++) {
            phone.press("图像更快");
        }
        awaitFrame("quality=20");
        // Keys 2, 5, 8 and 0 are expected to pick qualities 20, 30, 40 and 50 directly.
        phone.key('5');
        awaitRequest("quality=30");
        phone.key('8');
        awaitRequest("quality=40");
        phone.key('0');
        awaitRequest("quality=50");
        phone.key('2');
        awaitRequest("quality=20");
    }

    @Test
    public void eachMoveIsSentOnceThenNull() throws Exception {
        Canvas preview = play("1");
        String[][] presses = {{"左转", "ptz=left"}, {"左转", "ptz=left"}, {"1", "ptz=zout"},
                {"LEFT", "ptz=left"}};
        for (String[] press : presses) {
            // The key '1' is expected to send the zoom-out move, and the LEFT game action the same
            // move as 左转.
            if (press[0].equals("1")) {
                phone.key('1');
            } else if (press[0].equals("LEFT")) {
                phone.key(preview.getKeyCode(Canvas.LEFT));
            } else {
                phone.press(press[0]);
            }
            awaitRequest(press[1]);
            awaitFrame("ptz=null");
            // After the move, the newest request must be back to ptz=null, so each press moves the
            // camera only once.
            assertTrue(server.last().contains("ptz=null"));
        }
    }

    @Test
    public void zoomAndFireCycleTheViewSizes() throws Exception {
        Canvas preview = play("1");
        // From the start view, FIRE is expected to draw the frame at the full canvas size, and
        // 画面缩放 to return it to the frame's own 176x144.
        String full = preview.getWidth() + "x" + preview.getHeight();
        phone.key(preview.getKeyCode(Canvas.FIRE));
        awaitFrame("/play");
        assertTrue(phone.draw().contains(full));
        phone.press("画面缩放");
        awaitFrame("/play");
        assertTrue(phone.draw().contains("176x144"));
    }

    @Test
    public void streamErrorLeavesThePreviewStopped() throws Exception {
        play("1");
        // Stopping the server breaks the next frame request. This should show an alert and leave
        // the preview offering only 开始播放.
        server.stop();
        phone.waitFor(Alert.class);
        phone.press("OK");
        phone.waitFor(PreviewCanvas.class);
        Phone.waitFor(() -> !phone.labels().contains("停止播放"));
        assertTrue(phone.labels().contains("开始播放"));
    }

    @Test
    public void backToLoginStopsPlayingAndOpensTheForm() throws Exception {
        play("1");
        phone.press("返回登陆");
        phone.waitFor(LoginForm.class);
        assertNoMoreRequests();
    }

    @Test
    public void exitFromThePreviewStopsPlayingAndEndsTheMidlet() throws Exception {
        play("1");
        phone.press("退出程序");
        Phone.waitFor(phone::ended);
        assertNoMoreRequests();
    }
}
