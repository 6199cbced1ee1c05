import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 手机启动的MIDlet: 第一次startApp时创建游戏画布并显示
 */
public final class MainMidlet extends MIDlet {

    /** 游戏画布, 只创建一次 */
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its thread are built only once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
