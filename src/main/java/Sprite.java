/*
 * Paints one fixed-size rectangle cut from a single image at a world position, with a list of
 * source offsets serving as animation frames. update steps a frame counter that drawAnimated
 * paints, while draw always paints frame 0; both go through GameCanvas.drawImagePart.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 方块、道具和子弹: 一张图上大小相同的若干帧
 */
public final class Sprite {

    // 左上角的世界坐标与一帧的大小
    public int x;
    public int y;
    public int width;
    public int height;

    public byte hp;
    public byte kind;
    public byte type;
    public byte side;
    public byte owner;
    public byte direction;
    public byte damage;
    public byte speed;
    public byte state;
    public short range;
    /** 柱子最下面的方块, 下面画底座 */
    public boolean capped;

    private Image image;
    /** 每帧在图中的位置 {x, y}, 按无符号字节读 */
    private byte[][] frames;
    /** 当前帧 */
    private int frame;

    public Sprite(Image image, int width, int height, byte[][] frames) {
        setFrames(image, width, height, frames);
    }

    // 换图和帧(方块成为柱顶时)
    public void setFrames(Image image, int width, int height, byte[][] frames) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.frames = frames;
        // Reset so the index stays valid for the new frame list, which may be shorter than the old
        // one.
        frame = 0;
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    // 画第一帧
    public void draw(Graphics g) {
        drawFrame(g, 0);
    }

    // 画当前帧
    public void drawAnimated(Graphics g) {
        drawFrame(g, frame);
    }

    // 下一帧, 到最后一帧后回到第一帧
    public void update() {
        // With 3 frames the counter runs 0, 1, 2, 0, and so on.
        frame = (frame + 1) % frames.length;
    }

    private void drawFrame(Graphics g, int i) {
        // The mask reads each stored byte as 0 to 255, so a source offset of 200, stored as -56,
        // comes back as 200.
        GameCanvas.drawImagePart(g, image, x, y, frames[i][0] & 0xff, frames[i][1] & 0xff, width, height,
                Graphics.TOP | Graphics.LEFT);
    }
}
