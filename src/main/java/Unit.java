/*
 * Plays the animations that Stage.loadUnit reads for a character anchored at its body centre and
 * feet. setMotion picks one frame list from three motion tables, update (called for each
 * registered unit by Stage.update) steps through it, and drawAt paints the current frame from the
 * sheet images. Copies share the template's motion tables and sheet array, so images that
 * Stage.finishLoading fills in later reach every copy made from that template.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主角、怪物和特效: 从单位文件(.sfb)读出的动作, 见Stage.loadUnit
 */
public final class Unit {

    // 三张动作表, setMotion的参数
    public static final int frameSetA = 0;
    public static final int frameSetB = 1;
    public static final int frameSetC = 2;

    /** x为身体中心, y为脚下 */
    public int x;
    public int y;
    public byte hp;
    public byte speed;
    public byte side;
    /** 1=左 2=右 */
    public byte direction;
    public byte status;
    public byte mode;
    public byte weapon;
    public byte id;
    public byte cooldown;
    public byte waitTicks;
    public byte sightRange;
    public byte jumpStep;
    public byte chargeTicks;
    /** mode为10(操作机关)时显示的进度, 满值100 */
    public byte chargeLevel;
    public byte walkDistance;
    /** 当前动作的帧号 */
    public byte frame;
    public boolean dying;
    public boolean removed;
    /** 只播一次的动作已到最后一帧 */
    public boolean finished;

    /** 图片路径, 与模板共用 */
    final String[] sheetNames;
    /** Stage.finishLoading载入后填入, 与模板共用 */
    final Image[] sheets;
    /** [表][动作][帧] = {图, 源x, 源y, 宽, 高, 相对x, 相对y} */
    private final short[][][][] motions;

    /** 当前动作 */
    private short[][] frames;
    private int table = -1;
    private int motion = -1;
    /** -1循环, 1播一次 */
    private int loops;

    Unit(String[] sheetNames, Image[] sheets, short[][][][] motions) {
        this.sheetNames = sheetNames;
        this.sheets = sheets;
        this.motions = motions;
    }

    // 新单位与模板共用动作和图片, 其余从头开始
    public Unit copy() {
        Unit unit = new Unit(sheetNames, sheets, motions);
        // The copy is registered so that Stage.update advances its animation on each tick.
        Stage.units.addElement(unit);
        return unit;
    }

    /**
     * Callers set the motion every frame: the motion already playing keeps its frame, another one
     * starts at frame 0.
     */
    public void setMotion(int motion, int table, int loops) {
        // Only the pair of motion and table is compared, so passing a different loops value for
        // the motion already playing neither restarts it nor changes how it ends.
        if (motion == this.motion && table == this.table) {
            return;
        }
        this.motion = motion;
        this.table = table;
        this.loops = loops;
        frames = motions[table][motion];
        frame = 0;
        finished = false;
    }

    // 当前动作走一帧: 循环的回到第一帧, 只播一次的停在最后一帧
    void update() {
        if (frames == null || frames.length == 0) {
            return;
        }
        // With 3 frames, a looping motion shows 0, 1, 2, 0, and so on. A play-once motion stays on
        // frame 2 and sets finished on the tick after it reaches that frame, not on reaching it.
        if (frame < frames.length - 1) {
            frame++;
        } else if (loops < 0) {
            frame = 0;
        } else {
            finished = true;
        }
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    // 画当前帧, 操作机关时在头上画进度条
    public void draw(Graphics g, short[][] data, Image image) {
        drawAt(x, y, g);
        if (mode == 10) {
            // The bar is 30 px wide and centred on x, 45 px above the feet, and is filled in
            // proportion to chargeLevel out of 100.
            GameCanvas.drawBar(g, 0xFFFFFF, 0x00FF00, x - 15, y - 45, 30, 4, 100, chargeLevel);
        }
    }

    public void drawAt(int x, int y, Graphics g) {
        if (frames == null || frames.length == 0) {
            return;
        }
        short[] f = frames[frame];
        // Entries 5 and 6 offset the frame's top-left from the unit's anchor. Each entry of sheets
        // stays null until Stage.finishLoading has run.
        GameCanvas.drawImagePart(g, sheets[f[0]], x + f[5], y + f[6], f[1], f[2], f[3], f[4],
                Graphics.TOP | Graphics.LEFT);
    }
}
