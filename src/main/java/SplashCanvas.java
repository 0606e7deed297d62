/*
 * Start screen that draws a logo and a title line centred on white. OK creates a new LoginForm,
 * stores it on Main and shows it; Exit calls main.exitApp. LoginForm's Back command returns here
 * through a new instance of this canvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//启动画面
public final class SplashCanvas extends Canvas implements CommandListener {

    private Display               display      = null;
    private Main                  main;
    private static final Command  okCommand    = new Command("确定",
                                                       Command.OK, 1);
    private static final Command  exitCommand  = new Command("退出",
                                                       Command.EXIT, 1);

    public SplashCanvas(Display display, Main main) {
        this.display = display;
        this.main = main;
        addCommand(okCommand);
        addCommand(exitCommand);
        //注册监听者
        setCommandListener(this);
        // Only requests a paint; paint runs later, once the canvas is shown.
        repaint();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // A new form each time, so its fields are filled from Main's current values.
            main.loginForm = new LoginForm(display, main);
            display.setCurrent(main.loginForm);
        } else if (command == exitCommand) {

            main.exitApp();

        }
    }

    protected final void paint(Graphics g) {
        //填充背景色为白色
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        //读入图片

        Image image = null;
        try {
            // Loaded from the JAR resources on every paint; if loading fails, only the white
            // background is drawn.
            image = Image.createImage("/macro100.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        //图片不空的话
        if (image != null) {
            int w = image.getWidth();
            int h = image.getHeight();
            // Centred across the screen and placed one third of the way down: on a 240×320 screen,
            // a 100×60 image lands at x=70, y=86.
            int x = (getWidth() - w) / 2;
            int y = (getHeight() - h) / 3;
            //绘制图像
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            //绘制文字:产品版本号
            g.setColor(0x0d3ef3);
            final Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_LARGE);
            g.setFont(f);
            // Shifting right by one halves the leftover width to centre the text, which sits 5
            // pixels below the image.
            g.drawString("手机监控软件 Beta1.68", (getWidth() - f
                    .stringWidth("手机监控软件 Beta1.68")) >> 1, y + h + 5,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

}
