/*
 * Runs a 128×128 side-scrolling action game on one background thread that loops at most once per
 * 80 ms through handleInput, update and a blocking repaint. The byte state picks the key handler,
 * the update step and the draw method, and loadPhase loads or frees resources whenever a caller
 * switches screens. loadMap turns each layer past the drawable ones into one bit of a per-cell
 * flag word. Ground, ladders, spawns, block columns, operable cells and thorns are all tests on
 * those bits. Monsters, shots, pickups, blocks and effects live in separate Vectors, and text is
 * cut from a UTF-16 resource by tag and paged.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 主游戏画布类 - 处理游戏主循环、渲染和输入
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // 逻辑分辨率宽度(像素)
    private static final int SCREEN_WIDTH = 128;
    // 逻辑分辨率高度(像素)
    private static final int SCREEN_HEIGHT = 128;

    // 画布横向翻滚步长
    private static final int SCROLL_RATE = 8;

    // ========== 内部按键编码(由mapKey生成) ==========
    private static final short BTN_NUM0 = 1;
    /**
     * Each code is a distinct power of two, but pressedKey holds one code at a time and every
     * handler compares it with ==, so codes are never combined. The value -1 means no key.
     */
    private static final short BTN_NUM1 = 2;
    private static final short BTN_UP = 4;
    private static final short BTN_NUM3 = 8;
    private static final short BTN_LEFT = 16;
    private static final short BTN_FIRE = 32;
    private static final short BTN_RIGHT = 64;
    private static final short BTN_NUM7 = 128;
    private static final short BTN_DOWN = 256;
    private static final short BTN_NUM9 = 512;
    private static final short BTN_STAR = 1024;
    private static final short BTN_POUND = 2048;
    private static final short BTN_SOFT_LEFT = 4096;
    private static final short BTN_SOFT_RIGHT = 8192;

    // ========== 游戏状态常量 ==========
    /** 闪屏 */
    private static final byte STATE_SPLASH = 0;
    /** 主菜单 */
    private static final byte STATE_MAIN_MENU = 1;
    /** 地图载入页面 */
    private static final byte STATE_MAP_LOADING = 2;
    /** 游戏进行中 */
    private static final byte STATE_GAMEPLAY = 3;
    /** 帮助菜单 */
    private static final byte STATE_HELP = 4;
    /** 暂停菜单 */
    private static final byte STATE_PAUSE_MENU = 5;
    /** 关于页面 */
    private static final byte STATE_ABOUT_TEXT = 20;
    /** 帮助文字页面 */
    private static final byte STATE_HELP_TEXT = 21;
    /** 关卡开场滚动文字 */
    private static final byte STATE_LEVEL_INTRO = 22;
    /** 任务完成页面 */
    private static final byte STATE_QUEST_COMPLETE = 23;
    /** 游戏结局页面(胜利或失败) */
    private static final byte STATE_ENDING = 24;
    /** 死亡动画等待 */
    private static final byte STATE_DEATH_WAIT = 25;
    /** 关卡结算页面 */
    private static final byte STATE_LEVEL_SUMMARY = 27;
    /** 载入阶段: 创建积分榜 */
    private static final int PHASE_SCORE_BOARD = 26;

    // ========== 地图层类型(文件中的标记) ==========
    private static final int LAYER_TYPE_TILE = 0x20;
    /**
     * loadMap compares these with the high nibble of each layer's type byte (layerType & 0xf0).
     * Once loaded, a tile layer's header stores type 1 and a rect layer's header stores type 2.
     */
    private static final int LAYER_TYPE_RECT = 0x40;

    // ========== 地图数据查询类型 ==========
    private static final int DATA_SHEET = 30000;
    /**
     * Selector codes for getTileData and getRectData, which only need to be distinct. An unknown
     * selector makes getTileData return -2 and getRectData return -1.
     */
    private static final int DATA_FRAME_X = 30001;
    private static final int DATA_FRAME_Y = 30002;
    private static final int DATA_POS_X = 30003;
    private static final int DATA_POS_Y = 30004;
    private static final int DATA_WIDTH = 30005;
    private static final int DATA_HEIGHT = 30006;

    // 左软键键值
    public static final int[] altKeysLeft = {-6, 21, -21};
    // 右软键键值
    public static final int[] altKeysRight = {-7, 22, -22};
    // 文字框宽度
    public static int boxWidth = 116;
    // 文字框高度
    public static int boxHeight = 101;
    // 文字框X起始坐标(居中)
    public static int boxX = (SCREEN_WIDTH - boxWidth) / 2;
    // 文字框Y起始坐标
    public static int boxY = (113 - boxHeight) / 2 + 15;

    /**
     * layoutText measures widths with this font, and its height sets the text line advance and the
     * spacing of menu items.
     */
    public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** 当前文字页 */
    public int textPage;
    /** 文字总页数 */
    public int textPageCount;
    /** 文字页标题: 1=帮助 2=关于 */
    public int textTitle;
    /**
     * Master music switch. setMusic plays only when both its argument and this field are true. The
     * main menu clears it on the first key press, and returning to the menu from pause sets it
     * again.
     */
    public boolean soundOn;
    /**
     * Built once from soundData in the constructor. setMusic checks getState before calling play
     * or stop, so a sound is not restarted while already in the tested state.
     */
    public Sound sound;
    /** 背景音乐(铃声格式) */
    public byte[] soundData;
    /**
     * Used to get the Display for the score board and to call notifyDestroyed when Exit is chosen.
     */
    public MainMidlet midlet;
    /** 是否允许绘制 */
    public boolean ready;
    /** 主线程是否继续 */
    public boolean running;

    /** 当前游戏状态 */
    public byte state;
    /** 当前按下的游戏按键 */
    public short pressedKey;
    /** 当前帧开始时间 */
    public long lastTime;
    /** 当前帧耗时 */
    public long frameTime;

    // ========== 角色 ==========
    public Unit hero;
    /**
     * Templates loaded per level in loadPhase. Spawned monsters and effects come from copy() on
     * them, and the level summary draws them directly after changing their motion.
     */
    public Unit flyingMonster;
    public Unit regularMonster;
    public Unit minionMonster;
    public Unit effectUnit;

    // ========== 镜头 ==========
    public int cameraX;
    /**
     * cameraX and cameraY give the world position of the view's top-left corner, and drawWorld
     * translates by their negation. After resetLevel only cameraX changes, through scrolling and
     * hero movement. viewWidth and viewHeight stay 128.
     */
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    /** 梯子上剩余的移动距离 */
    public int pendingMove;
    /** 画面横向翻滚剩余量 */
    public int scrollOffset;
    /** 跳跃已上升的高度 */
    public byte ascentCounter;

    // ========== 序列帧数据 ==========
    public short[][] missileData;
    /**
     * Each table is short[frame][4]: source x, y, width and height in an image. drawFrame passes a
     * row straight to drawImagePart; the Sprite constructors take [2] and [3] as size and take [0]
     * and [1], cast to bytes, as a one-entry frame list. All four tables load once and survive
     * resetLevel.
     */
    public short[][] collectibleData;
    public short[][] iconData;
    public short[][] trapData;

    // ========== PNG图片 ==========
    public Image missileImage;
    /**
     * resetLevel nulls trapImage and missileImage, and the level build reloads them.
     * collectibleImage is never cleared, so it is loaded only while null. logoImage exists only
     * between the main menu and the start of a level load.
     */
    public Image collectibleImage;
    public Image trapImage;
    public Image logoImage;
    /**
     * Four splash images. drawSplash shows [0] to [2] in turn and overlays [3] during the second.
     * The array is set to null on entering the main menu and is never rebuilt.
     */
    public Image[] logoImages;

    // ========== 对象列表 ==========
    public Vector currentActorList;
    /**
     * Live monsters, shots from both sides, one-shot effects, stacked blocks built from the map,
     * and dropped pickups. resetLevel clears all five. The update methods remove from them while
     * iterating, which is why several of them remove one element and then return.
     */
    public Vector missileVector;
    public Vector animationVector;
    public Vector obstacleVector;
    public Vector collectibleVector;

    // ========== 武器 ==========
    /** 每种武器: [0]=武器编号(-111为没有) [1]=剩余次数(-100为不显示) */
    public byte[][] playerWeaponState;
    /**
     * Index 0, 1 or 2 into playerWeaponState; hero.weapon holds the weapon number read from that
     * row. Row 2 is the pickup slot and is skipped when cycling while it holds -111. Rows 3 and 4
     * are not weapons: they hold 2 and 3 while the items shown as A and B in the HUD are carried.
     */
    public byte currentWeapon;
    /** 剩余的飞行怪数量 */
    public byte flyingMonsterCount;
    /** 剩余的机关数量 */
    public byte mechanismCount;
    /** 机关操作: [0]=进度 [1]=X [2]=Y [3]=标记 */
    public int[] operation;

    // ========== 菜单 ==========
    public byte menuIdx;
    /**
     * Cursor positions in helpOptions and pauseOptions. The key handlers wrap them at both ends.
     */
    public byte helpIndex;
    public byte pauseIndex;
    /** 当前关卡下标 */
    public byte currentLevel;
    /**
     * Index of the splash image. update sets it while sleeping between forced repaints.
     */
    public byte logoFrame;
    /** 结局: 0=胜利 1=失败 */
    public byte endingState;
    /** 0表示使用基础武器时的加速已生效 */
    public byte speedBonusState;
    /** 已召唤的小怪数量 */
    public byte spawnedCount;
    /** 闪屏每帧停留时间(毫秒) */
    public short frameDelay;
    /** 加载进度(0~100) */
    public byte loadProgress;
    /** 进度存档 */
    public RecordStore saveStore;
    /** 存档中的关卡下标 */
    public byte lastLevel;
    /**
     * Frame counter incremented once per loop in run. Blinking arrows and the HUD exit marker
     * toggle on tick % 5 or tick % 3.
     */
    public long tick;
    /**
     * One toggle shared by the main menu arrows, the HUD exit marker and the summary arrow, so
     * switching screens can start a blink in either phase.
     */
    public boolean blink;
    /**
     * Frames spent in STATE_DEATH_WAIT. At 30, which is at least 2.4 s with the 80 ms frame floor,
     * the loss ending is shown.
     */
    public byte deathTicks;
    /** 过关条件达成, 显示出口标志 */
    public boolean goalReached;
    /**
     * Only loadPhase(PHASE_SCORE_BOARD) creates it, right after its resetLevel call has set it to
     * null. Callers then call showRanking or startSubmit on the fresh instance.
     */
    public ScoreCanvas scoreCanvas;
    /**
     * The game's id on the score server, passed to both score board calls; set to 104 in the
     * constructor and never changed.
     */
    public int gameId;
    /** 存档中的得分 */
    public int lastScore;
    /** 本次得分 */
    public int currentScore;
    /** 关卡开始时间 */
    public long startTime;
    /** 结算统计: [0]=秒数 [1]=机关 [2]=小怪 [3]=飞行怪 [5]=基础武器击杀 */
    public int[] clearedCount;
    /** 结算页面等待帧数 */
    public int levelWait;
    /**
     * Shared by randomRange. Because the field is static, all canvases draw from one sequence.
     */
    public static final Random random = new Random();
    /**
     * The arrays hold option codes, not indexes. Handlers and draw methods switch on the code, so
     * reordering an array reorders that menu. 101 is the score board, 102 the service text, 98
     * quitting to the menu from pause.
     */
    public byte[] menuOptions;
    public byte[] helpOptions;
    public byte[] pauseOptions;
    /** word.txt中的段落标签 */
    public static final char[][] tagNames = {{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}, {'U'}};
    /** 转义字符: \n 换行, \p 换页 */
    public static final char[] escapeChars = {'n', 'p'};

    // ========== 文字排版 ==========
    private char[] textChars;
    /**
     * textChars and textLength hold the extracted text. lineStarts and lineEnds hold character
     * offsets per line. pageStarts holds 1-based line numbers at which pages begin, and
     * paragraphStarts holds 1-based page numbers at which paragraphs begin.
     */
    private int textLength;
    private int pageCount;
    private int lineCount;
    /**
     * Set by layoutText to lineAdvance × lineCount + 10, the full height of the laid-out text. The
     * scrolling intro counts as finished once scrollPos passes pageHeight + lineHeight - 10.
     */
    private int pageHeight;
    /**
     * Box width and height passed to layoutText. The scrolling draw also uses them as its clip
     * rectangle.
     */
    private int lineWidth;
    private int lineHeight;
    private int[] lineStarts;
    private int[] lineEnds;
    private int[] pageStarts;
    private int[] paragraphStarts;
    /**
     * Font height plus 3, set by initText. Both wrapping and drawing step by this amount per line.
     */
    private int lineAdvance;
    /**
     * Overwritten by drawText on every paint, so the align value given to layoutText does not
     * decide how text is drawn. 3 centres lines, 4 scrolls them upward, any other value
     * left-aligns them.
     */
    private int textAlign;
    /**
     * releaseText sets -1. The scrolling draw resets it to lineAdvance whenever it lies outside
     * 0..pageHeight+lineHeight, then adds one pixel per paint.
     */
    private int scrollPos;
    /**
     * Only mode 0 lays out text; any other mode leaves zero lines and zero pages.
     */
    private int textMode;

    // ========== 地图 ==========
    private short[][][] tileSheets;
    /**
     * Shared table of short pairs read from the map. Layer headers and cells store indexes into it
     * instead of raw values, so origins, sizes, frame positions and row and column counts are all
     * looked up here.
     */
    private short[][] tileInfo;
    /**
     * Open only inside loadMap, which closes it after the last flag layer is read.
     */
    private DataInputStream mapStream;
    /**
     * Per layer, [0] is the header: {1, origin index, tile-size index, rows/cols index} for tile
     * layers and {2, origin index, size index} for rect layers. [1] holds the cells: {sheet, frame
     * index} for tile layers, a third flag word on the collision layer, and {sheet, position
     * index, frame index, size index} per rect.
     */
    private short[][][] mapLayers;
    /**
     * loadMap's total layer count. Layers numbered from layerCount up to this value become flag
     * bits 0, 1, 2 and so on.
     */
    private int totalLayerCount;
    /**
     * Number of layers kept for drawing. drawWorld draws exactly this many, starting at layer 0.
     */
    private int layerCount;
    /**
     * Index of the drawable tile layer whose cells carry the flag word. Every flag and cell query,
     * and the map's pixel width, go through this layer.
     */
    private int collisionLayer;

    /**
     * Plays only when both on and soundOn are true and otherwise stops. In the Nokia Sound API
     * state 0 is playing and 1 is stopped, so the checks avoid restarting a playing sound or
     * stopping a stopped one. A null sound does nothing.
     */
    private void setMusic(boolean on) {
        if (sound != null) {
            if (on && soundOn) {
                if (sound.getState() != 0) {
                    sound.play(0);
                    return;
                }
            } else if (sound.getState() != 1) {
                sound.stop();
            }
        }
    }

    /**
     * 构造函数
     */
    public GameCanvas(MainMidlet midlet) {
        // Passed unchanged to the Sound constructor with format type 1.
        soundData = new byte[]{2, 74, 58, 64, 4, 0, 71, 24, 84, -124, 24, 78, -92, 32, 86, -91, -102, 97, -122, -86,
                88, -124, 32, 78, -91, -104, 98, -90, -102, 97, -92, -40, 69, -90, 26, 85, -123, -102, 85, -92, 88,
                -125, 77, 73, -92, 16, -127, 102, -107, 105, 22, 32, -45, 82, 105, 0, 0};
        viewWidth = SCREEN_WIDTH;
        viewHeight = SCREEN_HEIGHT;
        // Four entries, matching the /logo_1.png to /logo_4.png files loaded in the splash phase.
        logoImages = new Image[4];
        // Five rows of {number, count}: weapon slots 0 to 2, then the A and B item rows.
        playerWeaponState = new byte[5][2];
        // Operating state: progress counts up by 5 per frame toward 100, then the world x and y,
        // then 2 or 3 to pick which item row is used up.
        operation = new int[4];
        // -1 means the +2 speed for weapon slot 0 is not applied; 0 means hero.speed currently
        // includes it. Every speed change checks this field, so the bonus is never added twice.
        speedBonusState = -1;
        spawnedCount = 0;
        // The splash shows each of three images for 1.5 s. The game thread sleeps inside update,
        // so keys are ignored during the splash.
        frameDelay = 1500;
        // -1 means no save exists. Continue is then greyed out and ignored.
        lastLevel = -1;
        gameId = 104;
        clearedCount = new int[6];
        // The main menu order is Start, Continue, Score board, Help, About, Exit, because handlers
        // switch on these codes.
        menuOptions = new byte[]{0, 1, 101, 2, 3, 4};
        helpOptions = new byte[]{5, 6, 7, 8, 102};
        pauseOptions = new byte[]{1, 98};
        // Must run before any layoutText call, since wrapping and drawing use lineAdvance.
        initText(font.getHeight());
        sound = new Sound(soundData, 1);
        soundOn = true;
        setMusic(soundOn);
        this.midlet = midlet;

        currentActorList = new Vector();
        missileVector = new Vector();
        animationVector = new Vector();
        obstacleVector = new Vector();
        collectibleVector = new Vector();

        // 读取存档
        try {
            // Opens the record store, creating it if missing. Only record 1 is used: a byte level
            // followed by an int score, the same layout handleQuestCompleteKeys writes. Any
            // failure leaves lastLevel at -1, so Continue stays disabled.
            saveStore = RecordStore.openRecordStore("Save", true);
            if (saveStore.getNumRecords() != 0) {
                // Record store IDs start at 1, and the game only ever adds one record, so the save
                // is always record 1.
                byte[] saveData = saveStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveData));
                lastLevel = dis.readByte();
                lastScore = dis.readInt();
            }
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }

        // Splash images load before ready becomes true, so paint draws nothing until they exist.
        loadPhase(STATE_SPLASH);
        state = STATE_SPLASH;
        ready = true;
        running = true;
        // The thread starts last, so run never sees a partly built canvas.
        new Thread(this).start();
    }

    // ========== 重置关卡资源 ==========
    private void resetLevel() {
        // Stage.units is cleared with the local lists; run also prunes units flagged removed from
        // it between frames.
        Stage.units.removeAllElements();
        currentActorList.removeAllElements();
        missileVector.removeAllElements();
        animationVector.removeAllElements();
        obstacleVector.removeAllElements();
        collectibleVector.removeAllElements();
        // Drops the sheets, tileInfo and layers, so every flag query fails until loadMap runs
        // again.
        releaseMap();
        spawnedCount = 0;
        mechanismCount = 0;
        flyingMonsterCount = 0;
        currentWeapon = 0;
        ascentCounter = 0;
        scrollOffset = 0;
        pendingMove = 0;
        cameraY = 0;
        cameraX = 0;
        goalReached = false;
        speedBonusState = -1;
        for (int i = 0; i < playerWeaponState.length; i++) {
            for (int j = 0; j < playerWeaponState[i].length; j++) {
                playerWeaponState[i][j] = 0;
            }
        }
        for (int i = 0; i < operation.length; i++) {
            operation[i] = 0;
        }
        // collectibleImage and the four .sid tables are not cleared here, so they load once and
        // persist across levels.
        trapImage = null;
        missileImage = null;
        Stage.reset();
        effectUnit = null;
        minionMonster = null;
        regularMonster = null;
        flyingMonster = null;
        hero = null;
        scoreCanvas = null;
        for (int i = 0; i < clearedCount.length; i++) {
            clearedCount[i] = 0;
        }
        // Clearing the key means a key held through loading is not acted on by the next screen.
        pressedKey = -1;
        System.gc();
    }

    // ========== 分阶段加载 ==========
    private void loadPhase(int phase) {
        switch (phase) {
            case STATE_SPLASH:
                try {
                    for (int i = 0; i < logoImages.length; i++) {
                        // Loads /logo_1.png to /logo_4.png. One failure stops the loop and leaves
                        // the rest null.
                        logoImages[i] = Image.createImage("/logo_" + Integer.toString(i + 1) + ".png");
                    }
                } catch (IOException e) {
                }
                return;
            case STATE_MAIN_MENU:
                // Freeing the splash images first keeps only one screen's images in memory at a
                // time.
                if (logoImages != null) {
                    logoImages = null;
                    System.gc();
                }
                // Entering the menu from pause or the ending also drops the whole level here.
                resetLevel();
                try {
                    logoImage = Image.createImage("/logo_cs.png");
                } catch (IOException e) {
                }
                menuIdx = 0;
                return;
            case STATE_MAP_LOADING:
                // The menu logo is released when a level starts loading.
                if (logoImage != null) {
                    logoImage = null;
                    System.gc();
                }
                try {
                    if (collectibleImage == null) {
                        collectibleImage = Image.createImage("/daoju.png");
                    }
                } catch (IOException e) {
                }
                return;
            // The full level build. update runs it while state is STATE_MAP_LOADING, and each
            // repaintNow paints the loading bar with the current loadProgress before the next step
            // starts.
            case STATE_GAMEPLAY:
                loadProgress = 0;
                repaintNow();
                resetLevel();
                loadProgress = 10;
                repaintNow();
                // Loads "/N.m10" with N = currentLevel + 1, so level index 2 reads "/3.m10". 16
                // layers in total, 2 drawable, flags on layer 0, which leaves 14 flag bits, 0 to
                // 13.
                loadMap("/" + (currentLevel + 1) + ".m10", 16, 2, 0);
                loadProgress = 30;
                repaintNow();
                // Both hero images are loaded before the units, and finishLoading is called after
                // them. missileImage is later fetched back from Stage by the first path.
                Stage.loadImage("/zhujiao_jl.png");
                Stage.loadImage("/zhujiao_jl1.png");
                hero = Stage.loadUnit("/zhujiao.sfb");
                flyingMonster = Stage.loadUnit("/di_1.sfb");
                regularMonster = Stage.loadUnit("/di_2.sfb");
                minionMonster = Stage.loadUnit("/di_3.sfb");
                effectUnit = Stage.loadUnit("/effect.sfb");
                System.gc();
                // Called after all five loadUnit calls.
                Stage.finishLoading();
                loadProgress = 50;
                repaintNow();
                try {
                    if (trapImage == null) {
                        trapImage = Image.createImage("/jiguan1.png");
                    }
                    if (missileImage == null) {
                        // The hero's own image doubles as the sheet for shots and some pickups.
                        missileImage = Stage.getImage("/zhujiao_jl.png");
                    }
                    if (collectibleImage == null) {
                        collectibleImage = Image.createImage("/daoju.png");
                    }
                    loadProgress = 60;
                    repaintNow();
                } catch (IOException ex) {
                }
                // Testing only missileData keeps all four tables together: they load on the first
                // level and are reused afterwards.
                if (missileData == null) {
                    missileData = loadFrameData("/3.sid");
                    collectibleData = loadFrameData("/0.sid");
                    iconData = loadFrameData("/1.sid");
                    trapData = loadFrameData("/5.sid");
                    loadProgress = 70;
                    repaintNow();
                }
                // 关卡开场文字
                releaseText();
                // Tag 5 is 'D' followed by the level number, so level index 0 reads the section
                // marked </D1>.
                loadText("/word.txt", 5, Integer.toString(currentLevel + 1));
                // Align 4 marks the intro as scrolling text.
                layoutText(font, 4, boxWidth, boxHeight);
                textPage = 1;
                loadProgress = 80;
                repaintNow();
                // Order matters. initWeapons fills the rows that initHero reads, the map and the
                // frame tables must exist before traps and monsters are built, and countMechanisms
                // reads the flags last.
                initWeapons();
                initMonsters();
                initTraps();
                initHero();
                countMechanisms();
                loadProgress = 90;
                repaintNow();
                System.gc();
                loadProgress = 100;
                repaintNow();
                break;
            case STATE_ENDING:
                resetLevel();
                return;
            // Runs resetLevel before creating the board, so the board is built after the level
            // data is gone.
            case PHASE_SCORE_BOARD:
                resetLevel();
                scoreCanvas = new ScoreCanvas(Display.getDisplay(midlet), this);
                return;
            default:
                break;
        }
    }

    // ========== 武器初始化 ==========
    private void initWeapons() {
        playerWeaponState[0][0] = 0;
        playerWeaponState[0][1] = -100;
        playerWeaponState[1][0] = 1;
        playerWeaponState[1][1] = -100;
        playerWeaponState[2][0] = -111;
        playerWeaponState[2][1] = -100;
        // Only the number column of rows 3 and 4 is ever read or written.
        playerWeaponState[4][0] = -111;
        playerWeaponState[3][0] = -111;
    }

    // ========== 主角初始化 ==========
    private void initHero() {
        // 127 is also the maximum of the HUD health bar and the value a health pickup restores.
        hero.hp = 127;
        hero.speed = 5;
        // The hero starts at y 0 in status 49, so updateHero drops it 10 px per frame until it
        // reaches ground.
        hero.setPos(25, 0);
        hero.side = 0;
        hero.direction = 2;
        currentWeapon = 1;
        hero.weapon = playerWeaponState[currentWeapon][0];
        // Side 0 is the back row. Climbing a ladder moves the hero to side 0 and descending one
        // moves it to side 1.
        hero.status = 49;
        hero.mode = 1;
        hero.jumpStep = 10;
        hero.dying = false;
        setHeroAnimation(hero.direction, hero.weapon, hero.status);
    }

    // ========== 召唤一个小怪(从画面上方落下) ==========
    private void spawnMinion(int x, byte side, byte direction) {
        // Creates a minion above the view in falling status 49. updateActors drops it until it
        // lands, then its patrol and attack logic start.
        Unit minion = minionMonster.copy();
        minion.hp = 30;
        // Id -1 marks a minion for animation choice, death handling and the spawnedCount cap.
        minion.id = -1;
        minion.walkDistance = 50;
        minion.waitTicks = 30;
        minion.sightRange = 100;
        minion.speed = 2;
        minion.x = x;
        // Starting at y -30 keeps the minion off-screen until it falls in. Out-of-map cells test
        // as empty, so nothing stops the fall above the map.
        minion.y = -30;
        minion.side = side;
        minion.status = 49;
        minion.direction = direction;
        minion.mode = 1;
        // A minion with status 49 gets its idle motion.
        setMonsterAnimation(minion.id, direction, minion.status, minion);
        currentActorList.addElement(minion);
    }

    // ========== 统计地图中的机关(第11、12层) ==========
    private void countMechanisms() {
        // Counts every cell carrying flag 11 or 12; a cell with both counts twice. Each completed
        // operation in updateHero subtracts one, and levels 1 and 2 need the count at zero.
        mechanismCount = 0;
        for (int iRow = 0; iRow < getLayerRows(collisionLayer); iRow++) {
            for (int iCol = 0; iCol < getLayerCols(collisionLayer); iCol++) {
                for (int iLayer = 11; iLayer <= 12; iLayer++) {
                    if (hasFlag(iRow, iCol, iLayer)) {
                        mechanismCount++;
                    }
                }
            }
        }
    }

    // ========== 解析地图中的堆叠方块 ==========
    private void initTraps() {
        // One-entry frame lists from trapData: row 2 is a column top, row 1 a column middle, rows
        // 5 and 4 the same for explosive columns. Rows 0 and 3 are the base pieces drawn under
        // capped blocks.
        byte[][] columnTop = {{(byte) trapData[2][0], (byte) trapData[2][1]}};
        byte[][] columnMiddle = {{(byte) trapData[1][0], (byte) trapData[1][1]}};
        byte[][] explosiveTop = {{(byte) trapData[5][0], (byte) trapData[5][1]}};
        byte[][] explosiveMiddle = {{(byte) trapData[4][0], (byte) trapData[4][1]}};
        // Scans every cell of the collision layer. Block columns stand on cells flagged 0 or 1,
        // and the flag gives the column's side.
        for (int iRow = 0; iRow < getLayerRows(collisionLayer); iRow++) {
            for (int iCol = 0; iCol < getLayerCols(collisionLayer); iCol++) {
                // A cell flagged both 0 and 1 builds a column for each side.
                for (int i = 0; i <= 1; i++) {
                    if (hasFlag(iRow, iCol, i)) {
                        switch (i) {
                            case 0:
                                // 上方是第6~9层的方块柱
                                if ((getCellValue(iRow - 1, iCol) & 0x3c0) != 0) {
                                    int count;
                                    // Counts cells upward while any of bits 6 to 9 (mask 0x3c0) is
                                    // set. With rows iRow-1 and iRow-2 flagged and iRow-3 not,
                                    // count ends at 3. Then j = 3 builds the top block at row
                                    // iRow-2, and j = 2 builds the middle block at row iRow-1,
                                    // which is capped.
                                    for (count = 1; (getCellValue(iRow - count, iCol) & 0x3c0) != 0; count++) {
                                    }
                                    // j runs from count down to 2. The highest cell becomes kind 0
                                    // and the others kind 1, one sprite per flagged cell.
                                    for (int j = count; j > 1; j--) {
                                        Sprite sprite;
                                        if (j == count) {
                                            sprite = new Sprite(trapImage, trapData[2][2], trapData[2][3], columnTop);
                                            sprite.kind = 0;
                                        } else {
                                            sprite = new Sprite(trapImage, trapData[1][2], trapData[1][3], columnMiddle);
                                            sprite.kind = 1;
                                        }
                                        // 方块掉落的道具
                                        for (int k = 6; k <= 9; k++) {
                                            if (hasFlag(iRow - j + 1, iCol, k)) {
                                                sprite.type = (byte) k;
                                                break;
                                            }
                                        }
                                        sprite.hp = 30;
                                        // Blocks sit on a 16-pixel grid regardless of the layer's
                                        // tile size.
                                        sprite.setPos(iCol * 16, (iRow - j + 1) * 16);
                                        sprite.side = 0;
                                        // The block directly above the base cell is capped, and
                                        // drawObjects draws the base piece under it.
                                        if (j == 2) {
                                            sprite.capped = true;
                                        }
                                        obstacleVector.addElement(sprite);
                                    }
                                    break;
                                }
                                // 上方是第10层的炸药柱
                                if (hasFlag(iRow - 1, iCol, 10)) {
                                    int count;
                                    for (count = 1; hasFlag(iRow - count, iCol, 10); count++) {
                                    }
                                    for (int j = count; j > 1; j--) {
                                        Sprite sprite;
                                        if (j == count) {
                                            sprite = new Sprite(trapImage, trapData[5][2], trapData[5][3], explosiveTop);
                                            sprite.kind = 2;
                                        } else {
                                            sprite = new Sprite(trapImage, trapData[4][2], trapData[4][3], explosiveMiddle);
                                            sprite.kind = 3;
                                        }
                                        sprite.type = 10;
                                        // Explosive blocks take 20 hp, ordinary ones 30, and every
                                        // block explodes through type 10 when destroyed.
                                        sprite.hp = 20;
                                        sprite.setPos(iCol * 16, (iRow - j + 1) * 16);
                                        sprite.side = 0;
                                        if (j == 2) {
                                            sprite.capped = true;
                                        }
                                        obstacleVector.addElement(sprite);
                                    }
                                }
                                break;
                            case 1:
                                // Same as the case above, but the blocks go on side 1, the front
                                // row.
                                if ((getCellValue(iRow - 1, iCol) & 0x3c0) != 0) {
                                    int count;
                                    for (count = 1; (getCellValue(iRow - count, iCol) & 0x3c0) != 0; count++) {
                                    }
                                    for (int j = count; j > 1; j--) {
                                        Sprite sprite;
                                        if (j == count) {
                                            sprite = new Sprite(trapImage, trapData[2][2], trapData[2][3], columnTop);
                                            sprite.kind = 0;
                                        } else {
                                            sprite = new Sprite(trapImage, trapData[1][2], trapData[1][3], columnMiddle);
                                            sprite.kind = 1;
                                        }
                                        for (int k = 6; k <= 9; k++) {
                                            if (hasFlag(iRow - j + 1, iCol, k)) {
                                                sprite.type = (byte) k;
                                                break;
                                            }
                                        }
                                        sprite.hp = 30;
                                        sprite.setPos(iCol * 16, (iRow - j + 1) * 16);
                                        sprite.side = 1;
                                        if (j == 2) {
                                            sprite.capped = true;
                                        }
                                        obstacleVector.addElement(sprite);
                                    }
                                    break;
                                }
                                if (hasFlag(iRow - 1, iCol, 10)) {
                                    int count;
                                    for (count = 1; hasFlag(iRow - count, iCol, 10); count++) {
                                    }
                                    for (int j = count; j > 1; j--) {
                                        Sprite sprite;
                                        if (j == count) {
                                            sprite = new Sprite(trapImage, trapData[5][2], trapData[5][3], explosiveTop);
                                            sprite.kind = 2;
                                        } else {
                                            sprite = new Sprite(trapImage, trapData[4][2], trapData[4][3], explosiveMiddle);
                                            sprite.kind = 3;
                                        }
                                        sprite.type = 10;
                                        sprite.hp = 20;
                                        sprite.setPos(iCol * 16, (iRow - j + 1) * 16);
                                        sprite.side = 1;
                                        if (j == 2) {
                                            sprite.capped = true;
                                        }
                                        obstacleVector.addElement(sprite);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    // ========== 解析地图第3、4层的怪物 ==========
    private void initMonsters() {
        // Flag 3 cells spawn flying monsters (id 3) and flag 4 cells regular ones (id 4).
        // flyingMonsterCount counts the flying ones, and level 0 is won when it reaches zero.
        flyingMonsterCount = 0;
        for (int iRow = 0; iRow < getLayerRows(collisionLayer); iRow++) {
            for (int iCol = 0; iCol < getLayerCols(collisionLayer); iCol++) {
                for (int i = 3; i <= 4; i++) {
                    if (hasFlag(iRow, iCol, i)) {
                        Unit monster;
                        switch (i) {
                            case 3:
                                // Incremented per flag-3 cell, and decremented in updateActors
                                // when a flying monster dies.
                                flyingMonsterCount++;
                                monster = flyingMonster.copy();
                                monster.hp = 80;
                                monster.id = 3;
                                monster.walkDistance = 100;
                                monster.waitTicks = 10;
                                monster.sightRange = 120;
                                monster.speed = 3;
                                break;
                            case 4:
                                monster = regularMonster.copy();
                                monster.hp = 50;
                                monster.id = 4;
                                monster.walkDistance = 50;
                                monster.waitTicks = 30;
                                monster.sightRange = 100;
                                monster.speed = 2;
                                break;
                            default:
                                return;
                        }
                        // x is the cell's left edge plus 8, the centre of a 16-pixel cell. y sits
                        // 6 px below the cell top, and status 49 then drops the monster onto
                        // ground.
                        monster.x = iCol * getTileWidth(collisionLayer) + 8;
                        monster.y = iRow * getTileHeight(collisionLayer) + 5 + 1;
                        // The monster's side comes from flag 0 on its own cell: side 0 if set,
                        // side 1 otherwise.
                        if (hasFlag(iRow, iCol, 0)) {
                            monster.side = 0;
                        } else {
                            monster.side = 1;
                        }
                        monster.status = 49;
                        // 50/50 initial facing; randomRange(0, 99) < 50 picks left.
                        if (randomRange(0, 99) < 50) {
                            monster.direction = 1;
                        } else {
                            monster.direction = 2;
                        }
                        currentActorList.addElement(monster);
                    }
                }
            }
        }
    }

    // 绘制进度条, currentValue小于0时只画背景
    public static void drawBar(Graphics g, int bgColor, int barColor, int x, int y, int width, int height,
                               int maxValue, int currentValue) {
        // Clips to the bar, fills the background and, for non-negative values, fills width × value
        // / max with two truncating divisions. For hp 64 of 127 in a 30 px bar: 64*100/127 = 50,
        // then 50*30/100 = 15 px. Values over max are clamped, negative ones draw only the
        // background, and max must be positive. The clip is left on the bar.
        g.setClip(x, y, width, height);
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        if (currentValue >= 0) {
            if (currentValue > maxValue) {
                currentValue = maxValue;
            }
            // The two integer divisions round down twice, so a small positive value can give a
            // zero-length bar.
            int length = currentValue * 100 / maxValue * width / 100;
            g.setColor(barColor);
            g.fillRect(x, y, length, height);
        }
    }

    // 绘制游戏内玩家信息
    private void drawHud(Graphics g) {
        // Text colour is black for the ammo count and the A/B letters. The first icon comes from
        // collectibleData[7] at the top-left corner.
        g.setColor(0);
        drawFrame(g, collectibleImage, 1, 0, collectibleData[7], 20);
        // 血量条
        drawBar(g, 0xFFFFFF, 0xF04C00, 15, 4, 30, 8, 127, hero.hp);
        // 当前武器图标
        switch (playerWeaponState[currentWeapon][0]) {
            // The icon is chosen by weapon number, not by slot, so pickup weapons 2 and 3 get
            // their own icons.
            case 0:
                drawFrame(g, missileImage, 50, 3, iconData[0], 20);
                break;
            case 1:
                drawFrame(g, missileImage, 50, 3, iconData[1], 20);
                break;
            case 2:
                drawFrame(g, collectibleImage, 50, 3, collectibleData[2], 20);
                break;
            case 3:
                drawFrame(g, missileImage, 50, 3, iconData[2], 20);
                break;
            default:
                break;
        }
        // drawFrame leaves the clip on the last frame, so the clip is reset before drawing text.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // -100 marks unlimited uses, so slots 0 and 1 show no count.
        if (playerWeaponState[currentWeapon][1] != -100) {
            g.drawString(Integer.toString(playerWeaponState[currentWeapon][1]), 80, 2, 20);
        }
        // The letters appear only while the A and B items are carried, which the operable cells
        // need.
        if (playerWeaponState[3][0] == 2) {
            g.drawString("A", 110, 2, 20);
        }
        if (playerWeaponState[4][0] == 3) {
            g.drawString("B", 117, 2, 20);
        }
        // 过关条件达成后闪烁出口标志
        if (goalReached) {
            // Toggles every third frame while the goal is met, so the marker flashes at a few
            // hertz.
            if (tick % 3L == 0L) {
                blink = !blink;
            }
            if (blink) {
                // Anchor 3 centres each frame on its point. Two frames, [10] and [9], are placed
                // side by side near the right edge at y 44.
                drawFrame(g, collectibleImage, 123 - collectibleData[9][2] / 2, 44, collectibleData[10], 3);
                drawFrame(g, collectibleImage, 123 - collectibleData[9][2] - 2 - collectibleData[10][2] / 2, 44,
                        collectibleData[9], 3);
            }
        }
    }

    // 暂停菜单
    private void drawPauseMenu(Graphics g) {
        // Redraws the frozen world and HUD, then overlays a black band with the two options and a
        // cursor.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        drawWorld(g, 0, 0);
        drawHud(g);

        // Items stack with 5 px gaps: for two items and a 12 px font the block is 2*12 + 5 = 29 px
        // tall, so rectY = (128 - 29)/2 = 49.
        final int itemSum = pauseOptions.length;
        final int itemHeight = font.getHeight();
        final int spacing = 5;
        final int sepHeight = itemSum * itemHeight + (itemSum - 1) * spacing;
        final int rectY = (SCREEN_HEIGHT - sepHeight) / 2;

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, rectY - font.getHeight() / 2 - 15, SCREEN_WIDTH, sepHeight + 30);

        // 光标
        final int cursorX = SCREEN_WIDTH / 2 - font.stringWidth("一二三四") / 2 - 5;
        // The cursor sits left of a label four characters wide and moves one item height plus
        // spacing per index.
        int cursorY = rectY + pauseIndex * (itemHeight + spacing);
        // DirectGraphics takes an ARGB colour here, so 0xFF is the opaque alpha byte.
        dg.fillTriangle(cursorX, cursorY, cursorX - 5, cursorY - 5, cursorX - 5, cursorY + 5, 0xFFFF5500);

        int textY = rectY + 5;
        g.setColor(0xFD73);
        for (int i = 0; i < itemSum; i++) {
            switch (pauseOptions[i]) {
                case 1:
                    g.drawString("继续", 64, textY, 65);
                    break;
                case 98:
                    g.drawString("终止", 64, textY, 65);
                    break;
                default:
                    break;
            }
            textY += itemHeight + spacing;
        }
    }

    /**
     * Draws the map layers and then the objects into a viewWidth × viewHeight window at (x, y),
     * translated so world point (cameraX, cameraY) lands at (x, y). The clip and translation are
     * restored afterwards, so the HUD draws in screen coordinates.
     */
    private void drawWorld(Graphics g, int x, int y) {
        int oldX, oldY, oldW, oldH;
        oldX = g.getClipX();
        oldY = g.getClipY();
        oldW = g.getClipWidth();
        oldH = g.getClipHeight();

        g.setClip(x, y, viewWidth, viewHeight);
        // MIDP clip values are relative to the translated origin, so code called from here reads
        // the clip in world coordinates.
        g.translate(x - cameraX, y - cameraY);
        // 地图层
        for (int i = 0; i < layerCount; i++) {
            drawLayer(g, i);
        }
        // 物件
        drawObjects(g);
        // Must exactly undo the translation above, or every later screen draw is shifted.
        g.translate(-(x - cameraX), -(y - cameraY));
        g.setClip(oldX, oldY, oldW, oldH);
    }

    // ========== 绘制方块、道具、怪物、主角、子弹和特效 ==========
    private void drawObjects(Graphics g) {
        // The saved clip is the visible world rectangle and serves for culling. Drawing order sets
        // the layering: blocks, pickups, side-0 monsters, hero, side-1 monsters, shots, effects.
        int oldX, oldY, oldW, oldH;
        oldX = g.getClipX();
        oldY = g.getClipY();
        oldW = g.getClipWidth();
        oldH = g.getClipHeight();
        // 方块
        for (int i = 0; i < obstacleVector.size(); i++) {
            Sprite sprite = (Sprite) obstacleVector.elementAt(i);
            // Blocks are 16 px wide, so this skips any block wholly left or right of the view.
            if (sprite.x + 16 >= oldX && sprite.x <= oldX + oldW) {
                sprite.draw(g);
                // Capped blocks get a base piece under them: trapData[0] for ordinary columns and
                // trapData[3] for explosive ones.
                if (sprite.capped) {
                    if (sprite.kind != 1 && sprite.kind != 0) {
                        if (sprite.kind == 3 || sprite.kind == 2) {
                            drawFrame(g, trapImage, sprite.x, sprite.y + sprite.height, trapData[3], 20);
                        }
                    } else {
                        drawFrame(g, trapImage, sprite.x, sprite.y + sprite.height, trapData[0], 20);
                    }
                }
            }
        }
        // 道具
        for (int i = 0; i < collectibleVector.size(); i++) {
            ((Sprite) collectibleVector.elementAt(i)).draw(g);
        }
        // 后排的怪
        for (int i = 0; i < currentActorList.size(); i++) {
            // The same loop runs twice so that side-0 monsters draw behind the hero and side-1
            // monsters in front of it. The 10 px margin matches the half-width of their hit box.
            if (((Unit) currentActorList.elementAt(i)).x + 10 >= oldX
                    && ((Unit) currentActorList.elementAt(i)).x - 10 <= oldX + oldW
                    && ((Unit) currentActorList.elementAt(i)).side == 0) {
                ((Unit) currentActorList.elementAt(i)).draw(g, collectibleData, collectibleImage);
            }
        }
        // 主角
        hero.draw(g, collectibleData, collectibleImage);
        // 前排的怪
        for (int i = 0; i < currentActorList.size(); i++) {
            if (((Unit) currentActorList.elementAt(i)).x + 10 >= oldX
                    && ((Unit) currentActorList.elementAt(i)).x - 10 <= oldX + oldW
                    && ((Unit) currentActorList.elementAt(i)).side == 1) {
                ((Unit) currentActorList.elementAt(i)).draw(g, collectibleData, collectibleImage);
            }
        }
        // 子弹
        for (int i = 0; i < missileVector.size(); i++) {
            // Type 0 shots are melee hit boxes and are never drawn.
            if (((Sprite) missileVector.elementAt(i)).type != 0) {
                ((Sprite) missileVector.elementAt(i)).drawAnimated(g);
            }
        }
        // 特效
        for (int i = 0; i < animationVector.size(); i++) {
            ((Unit) animationVector.elementAt(i)).draw(g, null, null);
        }
        // Restores the clip, since the sprite and frame draws change it.
        g.setClip(oldX, oldY, oldW, oldH);
    }

    // ========== 画面翻滚 ==========
    private void scrollBy(int value) {
        cameraX += value;
    }

    /**
     * Moves the camera 8 px per frame toward the remaining scrollOffset and zeroes the offset
     * rather than letting it change sign. An offset of 20 goes 12, 4, 0 over three frames. The
     * camera is then clamped to the map.
     */
    private void updateScroll() {
        if (scrollOffset > 0) {
            scrollBy(SCROLL_RATE);
            scrollOffset -= SCROLL_RATE;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (scrollOffset < 0) {
            scrollBy(-SCROLL_RATE);
            scrollOffset += SCROLL_RATE;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        // The camera never shows space left of the map; the early return skips the right-edge
        // test.
        if (cameraX < 0) {
            cameraX = 0;
            return;
        }
        // The right limit is the map's pixel width minus the view width. For a 1280 px map that is
        // 1152.
        if (cameraX > getLayerSize(collisionLayer) - viewWidth) {
            cameraX = getLayerSize(collisionLayer) - viewWidth;
        }
    }

    // 生成子弹, owner: 0=主角发射 1=怪物发射
    private void spawnMissile(byte owner, byte side, byte type, byte direction, int x, int y) {
        // Builds a shot by type and appends it to missileVector. Owner 0 is the hero and 1 a
        // monster. Types 1 and 2 share a frame but differ in damage, range and speed, and 50, 51
        // and 52 are fired by flying, regular and minion monsters. An unknown type adds nothing.
        byte[][] shotFrames = {{(byte) missileData[2][0], (byte) missileData[2][1]}};
        byte[][] bombFrames = {{(byte) missileData[0][0], (byte) missileData[0][1]},
                {(byte) missileData[1][0], (byte) missileData[1][1]}};
        byte[][] monsterShotFrames = {{(byte) missileData[3][0], (byte) missileData[3][1]}};
        Sprite sprite = null;
        switch (type) {
            // Melee uses a fixed 28×7 box with no range or speed. updateMissiles removes it on its
            // first frame unless it hits something.
            case 0: // 近身攻击
                sprite = new Sprite(missileImage, 28, 7, shotFrames);
                sprite.damage = 50;
                break;
            case 1:
                sprite = new Sprite(missileImage, missileData[2][2], missileData[2][3], shotFrames);
                sprite.damage = 8;
                sprite.range = 90;
                sprite.speed = 5;
                break;
            case 2:
                sprite = new Sprite(missileImage, missileData[2][2], missileData[2][3], shotFrames);
                sprite.damage = 15;
                sprite.range = 120;
                sprite.speed = 7;
                break;
            // The bomb has a two-frame animation and area damage. Damage is a byte, so 100 is
            // close to its limit of 127.
            case 3: // 炸弹(范围伤害)
                sprite = new Sprite(missileImage, missileData[0][2], missileData[0][3], bombFrames);
                sprite.damage = 100;
                sprite.range = 120;
                sprite.speed = 5;
                break;
            // All monster shots share missileData[3] and differ only in damage, range and speed.
            case 50: // 怪物子弹
                sprite = new Sprite(missileImage, missileData[3][2], missileData[3][3], monsterShotFrames);
                sprite.damage = 20;
                sprite.range = 70;
                sprite.speed = 6;
                break;
            case 51:
                sprite = new Sprite(missileImage, missileData[3][2], missileData[3][3], monsterShotFrames);
                sprite.damage = 10;
                sprite.range = 60;
                sprite.speed = 5;
                break;
            case 52:
                sprite = new Sprite(missileImage, missileData[3][2], missileData[3][3], monsterShotFrames);
                sprite.damage = 10;
                sprite.range = 50;
                sprite.speed = 5;
                break;
            default:
                break;
        }
        // range is spent by speed each frame, so a type-1 shot (range 90, speed 5) flies 18
        // frames, or 90 px, before removal.
        if (sprite != null) {
            sprite.owner = owner;
            sprite.side = side;
            sprite.type = type;
            sprite.direction = direction;
            sprite.setPos(x, y);
            missileVector.addElement(sprite);
        }
    }

    // 生成道具
    private void spawnPickup(int x, int y, byte side, byte kind) {
        // Adds a falling pickup: kind 0 heals, 1 gives a random weapon, 2 and 3 give the A and B
        // items. Kind 100 is drawn from missileImage and appears when an operation finishes;
        // checkPickups has no case for it. Unknown kinds add nothing.
        byte[][] healthFrames = {{(byte) collectibleData[3][0], (byte) collectibleData[3][1]}};
        byte[][] weaponFrames = {{(byte) collectibleData[4][0], (byte) collectibleData[4][1]}};
        byte[][] itemAFrames = {{(byte) collectibleData[5][0], (byte) collectibleData[5][1]}};
        byte[][] itemBFrames = {{(byte) collectibleData[6][0], (byte) collectibleData[6][1]}};
        byte[][] rewardFrames = {{(byte) iconData[3][0], (byte) iconData[3][1]}};
        Sprite sprite = null;

        switch (kind) {
            case 0: // 回血
                sprite = new Sprite(collectibleImage, collectibleData[3][2], collectibleData[3][3], healthFrames);
                break;
            case 1: // 武器
                sprite = new Sprite(collectibleImage, collectibleData[4][2], collectibleData[4][3], weaponFrames);
                break;
            case 2:
                sprite = new Sprite(collectibleImage, collectibleData[5][2], collectibleData[5][3], itemAFrames);
                break;
            case 3:
                sprite = new Sprite(collectibleImage, collectibleData[6][2], collectibleData[6][3], itemBFrames);
                break;
            // Kind 100 uses the hero sheet and iconData[3] rather than the pickup sheet.
            case 100:
                sprite = new Sprite(missileImage, iconData[3][2], iconData[3][3], rewardFrames);
                break;
            default:
                break;
        }
        if (sprite != null) {
            sprite.setPos(x, y);
            sprite.side = side;
            sprite.type = kind;
            // State 49 makes updatePickups drop the pickup until it lands, after which it becomes
            // 50.
            sprite.state = 49;
            collectibleVector.addElement(sprite);
        }
    }

    // ========== 在指定位置生成特效 ==========
    private void spawnEffectAt(Unit template, int x, int y, byte kind) {
        // Copies a template, stores the effect kind in its id and picks its motion through
        // setEffectAnimation. removeFinishedEffects discards it once finished is set.
        Unit effect = template.copy();
        effect.id = kind;
        setEffectAnimation(kind, effect);
        effect.setPos(x, y);
        animationVector.addElement(effect);
    }

    // ========== 移除播放完毕的特效(每帧一个) ==========
    private void removeFinishedEffects() {
        // Removes at most one finished effect per frame, so n finished effects take n frames to
        // clear. The removed flag also lets run prune the unit from Stage.units.
        for (int i = 0; i < animationVector.size(); i++) {
            if (((Unit) animationVector.elementAt(i)).finished) {
                ((Unit) animationVector.elementAt(i)).removed = true;
                animationVector.removeElementAt(i);
                return;
            }
        }
    }

    // ========== 处理被摧毁的方块(每帧一个) ==========
    private void updateTraps() {
        // Finds the first block with hp at or below zero, repairs its column, applies its drop or
        // explosion, removes it and returns. Only one block is destroyed per frame, so chains
        // started by an explosion resolve on later frames.
        byte[][] columnTop = {{(byte) trapData[2][0], (byte) trapData[2][1]}};
        byte[][] explosiveTop = {{(byte) trapData[5][0], (byte) trapData[5][1]}};
        for (int i = 0; i < obstacleVector.size(); i++) {
            Sprite sprite = (Sprite) obstacleVector.elementAt(i);
            // Destruction is driven only by hp, which shots and explosions lower elsewhere.
            if (sprite.hp <= 0) {
                switch (sprite.kind) {
                    // A capped top block is the whole column, so nothing is left to promote.
                    case 0: // 柱顶方块: 下面一块成为新的柱顶
                        if (!sprite.capped) {
                            for (int currentBrick = 0; currentBrick < obstacleVector.size(); currentBrick++) {
                                Sprite nextBrick = (Sprite) obstacleVector.elementAt(currentBrick);
                                if (sprite.side == nextBrick.side
                                        && nextBrick.y == sprite.y + 16
                                        && nextBrick.x == sprite.x) {
                                    nextBrick.setFrames(trapImage, trapData[2][2], trapData[2][3], columnTop);
                                    nextBrick.kind = 0;
                                    break;
                                }
                            }
                        }
                        // Only ordinary blocks score: 3 points each and one count in the summary.
                        // Explosive blocks score nothing.
                        clearedCount[1]++;
                        currentScore += 3;
                        break;
                    // Removing a middle block shifts everything above it down 16 px. testLayer
                    // walks up one cell at a time, moving kind-1 blocks, and stops after moving
                    // the kind-0 top. The cap passes to the block directly above. Example: top at
                    // y 32, middle at 48, capped middle at 64; destroying 64 moves 48 to 64 (now
                    // capped) and 32 to 48.
                    case 1: { // 柱中方块: 上面的方块下落一格
                        boolean needDecrease = true;
                        int testLayer = 1;
                        while (needDecrease) {
                            int currentBrick = 0;
                            while (currentBrick < obstacleVector.size()) {
                                Sprite downBrick = (Sprite) obstacleVector.elementAt(currentBrick);
                                if (downBrick.side != sprite.side || downBrick.x != sprite.x
                                        || downBrick.y != sprite.y - 16 * testLayer) {
                                    currentBrick++;
                                    continue;
                                }
                                if (downBrick.kind == 0) {
                                    // Finding the top ends the walk, since nothing in the column
                                    // lies above it.
                                    downBrick.moveBy(0, 16);
                                    needDecrease = false;
                                } else if (downBrick.kind == 1) {
                                    downBrick.moveBy(0, 16);
                                }
                                // Only the block directly above inherits the cap, keeping the base
                                // piece under the lowest remaining block.
                                if (testLayer == 1 && sprite.capped) {
                                    downBrick.capped = true;
                                }
                                break;
                            }
                            testLayer++;
                        }
                        clearedCount[1]++;
                        currentScore += 3;
                        break;
                    }
                    // Same as kind 0, using the explosive top frame.
                    case 2: // 炸药柱顶
                        if (!sprite.capped) {
                            for (int currentBrick = 0; currentBrick < obstacleVector.size(); currentBrick++) {
                                Sprite nextBrick = (Sprite) obstacleVector.elementAt(currentBrick);
                                if (sprite.side == nextBrick.side
                                        && nextBrick.y == sprite.y + 16
                                        && nextBrick.x == sprite.x) {
                                    nextBrick.setFrames(trapImage, trapData[5][2], trapData[5][3], explosiveTop);
                                    nextBrick.kind = 2;
                                    break;
                                }
                            }
                        }
                        break;
                    // Same walk as kind 1, moving kind-3 blocks and stopping at the kind-2 top.
                    case 3: { // 炸药柱中
                        boolean needDecrease = true;
                        int testLayer = 1;
                        while (needDecrease) {
                            int currentBrick = 0;
                            while (currentBrick < obstacleVector.size()) {
                                Sprite downBrick = (Sprite) obstacleVector.elementAt(currentBrick);
                                if (downBrick.side != sprite.side || downBrick.x != sprite.x
                                        || downBrick.y != sprite.y - 16 * testLayer) {
                                    currentBrick++;
                                    continue;
                                }
                                if (downBrick.kind == 2) {
                                    downBrick.moveBy(0, 16);
                                    needDecrease = false;
                                } else if (downBrick.kind == 3) {
                                    downBrick.moveBy(0, 16);
                                }
                                if (testLayer == 1 && sprite.capped) {
                                    downBrick.capped = true;
                                }
                                break;
                            }
                            testLayer++;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // 方块被摧毁后的效果
                switch (sprite.type) {
                    // The drop depends on the block's type: flag 6 gives a 20% chance of a health
                    // pickup, flags 7, 8 and 9 always drop kinds 1, 2 and 3.
                    case 6:
                        // randomRange(0, 99) <= 19 holds for 20 of 100 values.
                        if (randomRange(0, 99) <= 19) {
                            spawnPickup(sprite.x, sprite.y, sprite.side, (byte) 0);
                        }
                        break;
                    case 7:
                        spawnPickup(sprite.x, sprite.y, sprite.side, (byte) 1);
                        break;
                    case 8:
                        spawnPickup(sprite.x, sprite.y, sprite.side, (byte) 2);
                        break;
                    case 9:
                        spawnPickup(sprite.x, sprite.y, sprite.side, (byte) 3);
                        break;
                    case 10:
                        // 爆炸: 范围内同一侧的怪物和方块受到伤害
                        for (int currentActor = 0; currentActor < currentActorList.size(); currentActor++) {
                            Unit actor = (Unit) currentActorList.elementAt(currentActor);
                            // The blast box runs from x-20 to x+40 and y-20 to y+20 around the
                            // block's corner. Monsters are tested as a 20×30 box above their feet,
                            // and only those on the block's side are hurt.
                            if (rectsOverlap(sprite.x - 20, sprite.x + 40, sprite.y - 20, sprite.y + 20,
                                    actor.x - 10, actor.x + 10, actor.y - 30, actor.y)
                                    && sprite.side == actor.side) {
                                actor.hp -= 100;
                            }
                        }
                        // Other blocks in range, explosive ones included, lose 100 hp and are
                        // destroyed on later frames, one per frame.
                        for (int currentBrick = 0; currentBrick < obstacleVector.size(); currentBrick++) {
                            Sprite nextBrick = (Sprite) obstacleVector.elementAt(currentBrick);
                            if (rectsOverlap(sprite.x - 20, sprite.x + 40, sprite.y - 20, sprite.y + 20,
                                    nextBrick.x, nextBrick.x + 16, nextBrick.y, nextBrick.y + 16)
                                    && nextBrick.side == sprite.side) {
                                nextBrick.hp -= 100;
                            }
                        }
                        // The blast effect sits at the block's bottom centre.
                        spawnEffectAt(effectUnit, sprite.x + sprite.width / 2, sprite.y + sprite.height, (byte) 2);
                        break;
                    default:
                        break;
                }
                // Removing by index and returning at once means the shifted Vector is never
                // iterated further this frame.
                obstacleVector.removeElementAt(i);
                return;
            }
        }
    }

    // 消耗特殊武器的次数, 用完后换回普通武器
    private void consumeAmmo() {
        // Takes one use from slot 2 while it holds a weapon. When the count reaches 0, the slot
        // empties and the hero switches back to slot 1. Weapon 3 starts with 3 uses: 3, 2, 1, 0,
        // then back to weapon 1.
        if (playerWeaponState[2][0] != -111) {
            playerWeaponState[2][1]--;
        }
        // The reset is checked after the decrement, so the last use is still fired.
        if (playerWeaponState[2][1] == 0) {
            playerWeaponState[2][0] = -111;
            currentWeapon = 1;
            hero.weapon = playerWeaponState[1][0];
        }
    }

    // 子弹行为(计算子弹与人物及方块的碰撞)
    private void updateMissiles() {
        // Moves and resolves every shot. A hero shot is checked against monsters first; if none is
        // hit, it is checked against walls and blocks, then advanced. A monster shot is checked
        // against the hero, then against walls only. Hits spawn an effect and remove the shot.
        nextMissile:
        for (int i = missileVector.size() - 1; i >= 0; i--) {
            Sprite missile = (Sprite) missileVector.elementAt(i);
            // Fields are read into locals first, so every test this frame uses the position at the
            // start of the frame.
            byte owner = missile.owner;
            byte type = missile.type;
            short range = missile.range;
            byte side = missile.side;
            byte damage = missile.damage;
            byte direction = missile.direction;
            int missileX = missile.x;
            int missileY = missile.y;
            byte speed = missile.speed;
            switch (owner) {
                // ** 主角的子弹 **
                case 0: {
                    // Monsters are tested in list order, and the first one hit on the shot's side
                    // takes the shot.
                    int currentActor = 0;
                    while (true) {
                        // Reached when no monster was hit; the wall and block tests follow.
                        if (currentActor >= currentActorList.size()) {
                            // 没有击中怪物: 检查方块和墙壁
                            switch (direction) {
                                case 1: // 向左
                                    // The shot's side doubles as the flag index: flags 0 and 1 are
                                    // the solid cells of the two rows. A left-moving shot tests
                                    // its left edge.
                                    if (!hasFlagAtWorld(missileX, missileY, side)
                                            && !overlapsBlock(missileX, missileX + missile.width, missileY,
                                            missileY + missile.height, side)) {
                                        // Nothing was struck. Melee boxes end here, and others
                                        // move by speed until their range is used up.
                                        switch (type) {
                                            case 0:
                                                missileVector.removeElementAt(i);
                                                break;
                                            default:
                                                if (range <= 0) {
                                                    missileVector.removeElementAt(i);
                                                    break;
                                                }
                                                missile.x -= speed;
                                                missile.range -= speed;
                                                break;
                                        }
                                        break;
                                    }
                                    // A bomb damages every same-side monster and block in a 60×40
                                    // box around it, not just the one struck.
                                    if (type == 3) {
                                        for (int i1 = 0; i1 < currentActorList.size(); i1++) {
                                            Unit actor1 = (Unit) currentActorList.elementAt(i1);
                                            if (rectsOverlap(missileX - 20, missileX + 40, missileY - 20, missileY + 20,
                                                    actor1.x - 10, actor1.x + 10, actor1.y - 30, actor1.y)
                                                    && side == actor1.side) {
                                                actor1.hp -= damage;
                                            }
                                        }
                                        for (int i2 = 0; i2 < obstacleVector.size(); i2++) {
                                            Sprite block = (Sprite) obstacleVector.elementAt(i2);
                                            if (rectsOverlap(missileX - 20, missileX + 40, missileY - 20, missileY + 20,
                                                    block.x, block.x + 16, block.y, block.y + 16)
                                                    && block.side == side) {
                                                block.hp -= damage;
                                            }
                                        }
                                    } else {
                                        // Other shots damage only the first overlapping block.
                                        for (int i2 = 0; i2 < obstacleVector.size(); i2++) {
                                            Sprite block = (Sprite) obstacleVector.elementAt(i2);
                                            if (block.side == side && rectsOverlap(missileX, missileX + missile.width,
                                                    missileY, missileY + missile.height,
                                                    block.x, block.x + 16, block.y, block.y + 16)) {
                                                block.hp -= damage;
                                                break;
                                            }
                                        }
                                    }
                                    // Spark effect 1 for types 1 and 2, blast effect 2 for bombs,
                                    // none for melee. The right-hand branch below offsets the
                                    // effect by the frame width.
                                    switch (type) {
                                        case 1:
                                        case 2:
                                            spawnEffectAt(effectUnit, missileX, missileY + missileData[2][3], (byte) 1);
                                            break;
                                        case 3:
                                            spawnEffectAt(effectUnit, missileX, missileY + missileData[0][3], (byte) 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    missileVector.removeElementAt(i);
                                    break;
                                case 2: // 向右
                                    // A right-moving shot tests its right edge, x + width.
                                    if (!hasFlagAtWorld(missileX + missile.width, missileY, side)
                                            && !overlapsBlock(missileX, missileX + missile.width, missileY,
                                            missileY + missile.height, side)) {
                                        switch (type) {
                                            case 0:
                                                missileVector.removeElementAt(i);
                                                break;
                                            default:
                                                if (range <= 0) {
                                                    missileVector.removeElementAt(i);
                                                    break;
                                                }
                                                missile.x += speed;
                                                missile.range -= speed;
                                                break;
                                        }
                                        break;
                                    }
                                    if (type == 3) {
                                        for (int i1 = 0; i1 < currentActorList.size(); i1++) {
                                            Unit actor1 = (Unit) currentActorList.elementAt(i1);
                                            if (rectsOverlap(missileX - 20, missileX + 40, missileY - 20, missileY + 20,
                                                    actor1.x - 10, actor1.x + 10, actor1.y - 30, actor1.y)
                                                    && side == actor1.side) {
                                                actor1.hp -= damage;
                                            }
                                        }
                                        for (int i2 = 0; i2 < obstacleVector.size(); i2++) {
                                            Sprite block = (Sprite) obstacleVector.elementAt(i2);
                                            if (rectsOverlap(missileX - 20, missileX + 40, missileY - 20, missileY + 20,
                                                    block.x, block.x + 16, block.y, block.y + 16)
                                                    && block.side == side) {
                                                block.hp -= damage;
                                            }
                                        }
                                    } else {
                                        for (int i2 = 0; i2 < obstacleVector.size(); i2++) {
                                            Sprite block = (Sprite) obstacleVector.elementAt(i2);
                                            if (block.side == side && rectsOverlap(missileX, missileX + missile.width,
                                                    missileY, missileY + missile.height,
                                                    block.x, block.x + 16, block.y, block.y + 16)) {
                                                block.hp -= damage;
                                                break;
                                            }
                                        }
                                    }
                                    switch (type) {
                                        case 1:
                                        case 2:
                                            spawnEffectAt(effectUnit, missileX + missileData[2][2],
                                                    missileY + missileData[2][3], (byte) 1);
                                            break;
                                        case 3:
                                            spawnEffectAt(effectUnit, missileX + missileData[0][2],
                                                    missileY + missileData[0][3], (byte) 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    missileVector.removeElementAt(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Monster hit box: x ± 10 and y-30..y, the same box the blast uses.
                        Unit actor = (Unit) currentActorList.elementAt(currentActor);
                        // 击中同一侧的怪物
                        if (rectsOverlap(missileX, missileX + missile.width, missileY, missileY + missile.height,
                                actor.x - 10, actor.x + 10, actor.y - 30, actor.y)
                                && side == actor.side) {
                            // A bomb's area damage also covers the monster it struck, so that
                            // monster is not hit twice.
                            if (type == 3) {
                                for (int i1 = 0; i1 < currentActorList.size(); i1++) {
                                    Unit actor1 = (Unit) currentActorList.elementAt(i1);
                                    if (rectsOverlap(missileX - 20, missileX + 40, missileY - 20, missileY + 20,
                                            actor1.x - 10, actor1.x + 10, actor1.y - 30, actor1.y)
                                            && side == actor1.side) {
                                        actor1.hp -= damage;
                                    }
                                }
                                for (int i2 = 0; i2 < obstacleVector.size(); i2++) {
                                    Sprite block = (Sprite) obstacleVector.elementAt(i2);
                                    if (rectsOverlap(missileX - 20, missileX + 40, missileY - 20, missileY + 20,
                                            block.x, block.x + 16, block.y, block.y + 16)
                                            && block.side == side) {
                                        block.hp -= damage;
                                    }
                                }
                            } else {
                                // Any other type, including melee, damages only the struck
                                // monster.
                                actor.hp -= damage;
                            }
                            // Hit effects 3 and 4 face the shot's direction; bombs always use
                            // blast effect 2.
                            switch (direction) {
                                case 1:
                                    switch (type) {
                                        case 1:
                                        case 2:
                                            spawnEffectAt(effectUnit, missileX, missileY + missileData[2][3], (byte) 3);
                                            break;
                                        case 3:
                                            spawnEffectAt(effectUnit, missileX, missileY + missileData[0][3], (byte) 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (type) {
                                        case 1:
                                        case 2:
                                            spawnEffectAt(effectUnit, missileX + missileData[2][2],
                                                    missileY + missileData[2][3], (byte) 4);
                                            break;
                                        case 3:
                                            spawnEffectAt(effectUnit, missileX + missileData[0][2],
                                                    missileY + missileData[0][3], (byte) 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The labelled continue skips the wall checks and the update call for
                            // the removed shot.
                            missileVector.removeElementAt(i);
                            continue nextMissile;
                        }
                        currentActor++;
                    }
                    break;
                }
                // ** 怪物的子弹 **
                case 1:
                    // Monster shots hit only a non-dying hero on the same side, tested against the
                    // hero's 20×30 box.
                    if (rectsOverlap(missileX, missileX + missile.width, missileY, missileY + missile.height,
                            hero.x - 10, hero.x + 10, hero.y - 30, hero.y) && side == hero.side && !hero.dying) {
                        hero.hp -= damage;
                        switch (direction) {
                            case 1:
                                switch (type) {
                                    case 50:
                                    case 51:
                                    case 52:
                                        spawnEffectAt(effectUnit, missileX, missileY + missileData[3][3], (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (type) {
                                    case 50:
                                    case 51:
                                    case 52:
                                        spawnEffectAt(effectUnit, missileX + missileData[3][2],
                                                missileY + missileData[3][3], (byte) 4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        missileVector.removeElementAt(i);
                        continue;
                    }
                    // Monster shots ignore blocks; only wall flags and range stop them.
                    switch (direction) {
                        case 1: // 向左
                            if (hasFlagAtWorld(missileX, missileY, side)) {
                                missileVector.removeElementAt(i);
                                break;
                            }
                            if (range <= 0) {
                                missileVector.removeElementAt(i);
                                break;
                            }
                            missile.x -= speed;
                            missile.range -= speed;
                            break;
                        case 2: // 向右
                            // A right-moving monster shot tests a point missileData[2][2] px ahead
                            // of its left edge.
                            if (hasFlagAtWorld(missileX + missileData[2][2], missileY, side)) {
                                missileVector.removeElementAt(i);
                                break;
                            }
                            if (range <= 0) {
                                missileVector.removeElementAt(i);
                                break;
                            }
                            missile.x += speed;
                            missile.range -= speed;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            missile.update();
        }
    }

    // ========== 重置巡逻距离 ==========
    private static void resetWalkDistance(Unit unit, byte id) {
        // Restores the patrol distance an actor starts with: 50 for minions and regular monsters,
        // 100 for flying ones. Other ids are left unchanged.
        switch (id) {
            case -1:
                unit.walkDistance = 50;
                break;
            case 3:
                unit.walkDistance = 100;
                return;
            case 4:
                unit.walkDistance = 50;
                return;
            default:
                break;
        }
    }

    // ========== 重置停留时间 ==========
    private static void resetWaitTicks(Unit unit, byte id) {
        // Restores the idle wait: 30 frames for minions and regular monsters, 10 for flying ones.
        switch (id) {
            case -1:
                unit.waitTicks = 30;
                break;
            case 3:
                unit.waitTicks = 10;
                return;
            case 4:
                unit.waitTicks = 30;
                return;
            default:
                break;
        }
    }

    // 道具下落
    private void updatePickups() {
        // Drops every pickup in state 49 by 10 px per frame. Once the next step would enter
        // ground, it snaps down to the tile edge. The pickup's side doubles as the flag index for
        // ground.
        for (int i = 0; i < collectibleVector.size(); i++) {
            Sprite collectible = (Sprite) collectibleVector.elementAt(i);
            // This local shadows the canvas state field inside the loop.
            byte state = collectible.state;
            int collectibleX = collectible.x;
            int collectibleY = collectible.y + collectible.height;
            byte side = collectible.side;

            switch (state) {
                case 49:
                    // 没触地则下降
                    if (!hasFlagAtWorld(collectibleX, collectibleY - 5, side)) {
                        // Setting 49 again has no effect; the pickup simply keeps falling.
                        collectible.state = 49;
                        // The probe point is 5 px above the bottom, so the pickup rests with its
                        // bottom 5 px into the ground tile.
                        if (!hasFlagAtWorld(collectibleX, collectibleY - 5 + 10, side)) {
                            collectible.moveBy(0, 10);
                            break;
                        }
                        // Snaps on a 16 px grid. With its bottom at 45: the probe at 50 hits
                        // ground starting at 48, so it moves 16 - 40 % 16 = 8 px, to a bottom of
                        // 53. The probe at 48 then finds ground, and the state becomes 50.
                        collectible.moveBy(0, 16 - (collectibleY - 5) % 16);
                        break;
                    }
                    // Landed pickups stay put. checkPickups takes them in any state.
                    collectible.state = 50;
                    break;
                default:
                    break;
            }
        }
    }

    // 怪物行为(下落、巡逻、攻击、死亡)
    private void updateActors() {
        // Steps each monster's state machine: 49 falling, 50 idle, 51 patrolling, 52 attacking.
        // Falling monsters cannot die; once landed, a monster with hp at or below zero is scored
        // and removed, and the whole pass ends. Each continue inside the switches moves on to the
        // next actor.
        for (int i = 0; i < currentActorList.size(); i++) {
            Unit actor = (Unit) currentActorList.elementAt(i);
            byte id = actor.id;
            byte status = actor.status;
            byte direction = actor.direction;
            int actorX = actor.x;
            int actorY = actor.y;
            byte side = actor.side;
            byte sight = actor.sightRange;
            byte speed = actor.speed;
            byte hp = actor.hp;
            byte cooldown = actor.cooldown;

            // 只更新画面附近的怪物
            if (actorX >= cameraX - 64 && actorX <= cameraX + viewWidth + 64) {
                // Only monsters within 64 px of either edge of the view are updated; the rest stay
                // frozen.
                switch (status) {
                    // == 下落 ==
                    case 49:
                        // Same fall as pickups, but blocks count as ground too, tested along a 14
                        // px strip under the feet.
                        if (!hasFlagAtWorld(actorX, actorY - 5, side)
                                && !overlapsBlock(actorX - 7, actorX + 7, actorY - 5, actorY - 5, side)) {
                            actor.status = 49;
                            if (!hasFlagAtWorld(actorX, actorY - 5 + 10, side)
                                    && !overlapsBlock(actorX - 7, actorX + 7, actorY - 5 + 10, actorY - 5 + 10, side)) {
                                actor.moveBy(0, 10);
                                break;
                            }
                            // The extra pixel leaves monsters 1 px lower than pickups after the
                            // snap.
                            actor.moveBy(0, 16 - (actorY - 5) % 16 + 1);
                            break;
                        }
                        actor.status = 50;
                        actor.mode = 0;
                        // Passes the old status, 49. A minion gets its idle motion; flying and
                        // regular monsters have no case for 49, so their motion changes on the
                        // next idle frame.
                        setMonsterAnimation(id, direction, status, actor);
                        break;
                    default:
                        switch (id) {
                            case -1:
                            case 3:
                            case 4:
                                // 死亡: 特效、计分、随机掉落
                                if (hp <= 0) {
                                    // Death: spawn the matching death effect by facing, count it
                                    // for the summary and add score: 5 for minions and regular
                                    // monsters, 8 for flying ones.
                                    switch (id) {
                                        case -1:
                                            // Frees a summon slot, since summoners stop at 3 live
                                            // minions.
                                            spawnedCount--;
                                            if (direction == 1) {
                                                spawnEffectAt(minionMonster, actorX, actorY, (byte) 54);
                                            } else {
                                                spawnEffectAt(minionMonster, actorX, actorY, (byte) 55);
                                            }
                                            clearedCount[2]++;
                                            currentScore += 5;
                                            break;
                                        case 3:
                                            // Counts down toward the level-0 goal.
                                            flyingMonsterCount--;
                                            if (direction == 1) {
                                                spawnEffectAt(flyingMonster, actorX, actorY, (byte) 50);
                                            } else {
                                                spawnEffectAt(flyingMonster, actorX, actorY, (byte) 51);
                                            }
                                            clearedCount[3]++;
                                            currentScore += 8;
                                            break;
                                        case 4:
                                            if (direction == 1) {
                                                spawnEffectAt(regularMonster, actorX, actorY, (byte) 52);
                                            } else {
                                                spawnEffectAt(regularMonster, actorX, actorY, (byte) 53);
                                            }
                                            clearedCount[2]++;
                                            currentScore += 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Adds 10 points whenever the hero currently holds weapon 0,
                                    // whichever shot did the killing.
                                    if (hero.weapon == 0) {
                                        clearedCount[5]++;
                                        currentScore += 10;
                                    }
                                    // Drop chance is 20% with weapon slot 0 selected and 5%
                                    // otherwise; a drop is then a health or a weapon pickup with
                                    // equal odds.
                                    if (currentWeapon == 0) {
                                        if (randomRange(0, 99) < 20) {
                                            if (randomRange(0, 99) < 50) {
                                                spawnPickup(actorX - 10, actorY - 30, side, (byte) 0);
                                            } else {
                                                spawnPickup(actorX - 10, actorY - 30, side, (byte) 1);
                                            }
                                        }
                                    } else if (randomRange(0, 99) < 5) {
                                        if (randomRange(0, 99) < 50) {
                                            spawnPickup(actorX - 10, actorY - 30, side, (byte) 0);
                                        } else {
                                            spawnPickup(actorX - 10, actorY - 30, side, (byte) 1);
                                        }
                                    }
                                    actor.removed = true;
                                    // Returning ends the whole actor pass, so at most one monster
                                    // dies per frame and later actors skip this frame.
                                    currentActorList.removeElementAt(i);
                                    return;
                                }
                                switch (status) {
                                    // 停留
                                    case 50:
                                        // Seeing the hero at any moment of the wait switches to
                                        // attack.
                                        if (canSeeHero(actorX, actorY, direction, side, sight) && !hero.dying) {
                                            actor.status = 52;
                                            continue;
                                        }
                                        // waitTicks counts down from 30, or 10 for flying
                                        // monsters. At zero it is reset, the monster starts
                                        // patrolling and it turns around.
                                        actor.waitTicks--;
                                        setMonsterAnimation(id, direction, status, actor);
                                        // Exactly zero is tested, which works because the value
                                        // drops by one per idle frame.
                                        if (actor.waitTicks == 0) {
                                            resetWaitTicks(actor, id);
                                            actor.status = 51;
                                            if (direction == 1) {
                                                actor.direction = 2;
                                                continue;
                                            }
                                            actor.direction = 1;
                                        }
                                        continue;
                                    // 巡逻
                                    case 51:
                                        if (canSeeHero(actorX, actorY, direction, side, sight) && !hero.dying) {
                                            actor.status = 52;
                                            continue;
                                        }
                                        switch (direction) {
                                            case 1: // 左
                                                // The monster walks only if all hold: no wall at
                                                // body height 10 px ahead, ground within two steps
                                                // ahead (a flag cell, or a block under a strip
                                                // shifted by speed), and no block 10 px ahead
                                                // between y-20 and y-10. Otherwise it goes idle. So
                                                // monsters turn back at walls and ledges.
                                                if (!hasFlagAtWorld(actorX - 10, actorY - 10, side)
                                                        && (hasFlagAtWorld(actorX - speed * 2, actorY, side)
                                                        || overlapsBlock(actorX - 10 - speed, actorX + 10 - speed,
                                                        actorY - 5, actorY - 5, side))
                                                        && !overlapsBlock(actorX - 10, actorX - 10, actorY - 20,
                                                        actorY - 10, side)) {
                                                    actor.moveBy(-speed, 0);
                                                    setMonsterAnimation(id, direction, status, actor);
                                                    actor.walkDistance -= speed;
                                                    // With 50 px and speed 2 the budget goes negative on
                                                    // the 26th step, after 52 px.
                                                    if (actor.walkDistance < 0) {
                                                        resetWalkDistance(actor, id);
                                                        actor.status = 50;
                                                    }
                                                    continue;
                                                }
                                                // A blocked step also resets the budget, so the next
                                                // patrol after the idle wait starts full.
                                                resetWalkDistance(actor, id);
                                                actor.status = 50;
                                                continue;
                                            case 2: // 右
                                                if (!hasFlagAtWorld(actorX + 10, actorY - 10, side)
                                                        && (hasFlagAtWorld(actorX + speed * 2, actorY, side)
                                                        || overlapsBlock(actorX - 10 + speed, actorX + 10 + speed,
                                                        actorY - 5, actorY - 5, side))
                                                        && !overlapsBlock(actorX + 10, actorX + 10, actorY - 20,
                                                        actorY - 10, side)) {
                                                    actor.moveBy(speed, 0);
                                                    setMonsterAnimation(id, direction, status, actor);
                                                    actor.walkDistance -= speed;
                                                    if (actor.walkDistance < 0) {
                                                        resetWalkDistance(actor, id);
                                                        actor.status = 50;
                                                    }
                                                    continue;
                                                }
                                                resetWalkDistance(actor, id);
                                                actor.status = 50;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    // 攻击
                                    case 52:
                                        // Once the hero is dying, monsters stop attacking and go
                                        // back to patrolling at motion frame 0.
                                        if (hero.dying) {
                                            actor.status = 51;
                                            actor.mode = 0;
                                            setMonsterAnimation(id, direction, actor.status, actor);
                                            actor.frame = 0;
                                            continue;
                                        }
                                        // Attacks only while the hero is in sight ahead.
                                        if (canSeeHero(actorX, actorY, direction, side, sight)
                                                && (canSeeHero(actorX, actorY, direction, side, sight) || cooldown <= 0)) {
                                            setMonsterAnimation(id, direction, status, actor);
                                            switch (id) {
                                                case -1:
                                                    // Between shots the motion is held at frame 0 while
                                                    // the cooldown counts down, so the fire frame, frame
                                                    // 1, is only reached once the cooldown is spent.
                                                    if (cooldown > 0) {
                                                        setMonsterAnimation(id, direction, status, actor);
                                                        actor.frame = 0;
                                                        actor.cooldown--;
                                                        continue;
                                                    }
                                                    // Fires on animation frame 1, then waits 10 frames.
                                                    // Shots start 18 px in front of the body,
                                                    // left-moving ones shifted back by the shot width.
                                                    if (actor.frame == 1) {
                                                        switch (direction) {
                                                            case 1:
                                                                spawnMissile((byte) 1, side, (byte) 52, (byte) 1,
                                                                        actorX - 18 - missileData[3][2], actorY - 23 + 2);
                                                                break;
                                                            case 2:
                                                                spawnMissile((byte) 1, side, (byte) 52, (byte) 2,
                                                                        actorX + 18, actorY - 23 + 2);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        actor.cooldown = 10;
                                                    }
                                                    continue;
                                                case 3:
                                                    // 召唤小怪后的停顿
                                                    if (actor.mode == 2) {
                                                        // mode 2 is the pause after summoning. The idle
                                                        // motion plays until chargeTicks, set to 50, runs
                                                        // out.
                                                        setMonsterAnimation(id, direction, 50, actor);
                                                        if (--actor.chargeTicks <= 0) {
                                                            actor.mode = 0;
                                                        }
                                                        continue;
                                                    }
                                                    // A 2% chance per attacking frame to summon, only
                                                    // with fewer than 3 live minions and no pause
                                                    // running.
                                                    if (randomRange(0, 99) < 2 && spawnedCount < 3 && actor.mode == 0) {
                                                        summonMinion(actorX, direction, side);
                                                        spawnedCount++;
                                                        actor.chargeTicks = 50;
                                                        actor.mode = 2;
                                                        continue;
                                                    }
                                                    // Flying monsters fire type 50 with a 5-frame
                                                    // cooldown.
                                                    if (cooldown > 0) {
                                                        setMonsterAnimation(id, direction, status, actor);
                                                        actor.frame = 0;
                                                        actor.cooldown--;
                                                        continue;
                                                    }
                                                    if (actor.frame == 1) {
                                                        switch (direction) {
                                                            case 1:
                                                                spawnMissile((byte) 1, side, (byte) 50, (byte) 1,
                                                                        actorX - 18 - missileData[3][2], actorY - 23);
                                                                break;
                                                            case 2:
                                                                spawnMissile((byte) 1, side, (byte) 50, (byte) 2,
                                                                        actorX + 18, actorY - 23);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        actor.cooldown = 5;
                                                    }
                                                    continue;
                                                case 4:
                                                    // Regular monsters pause with motion 99, summon at a
                                                    // 1% chance and fire type 51 with a 20-frame
                                                    // cooldown.
                                                    if (actor.mode == 2) {
                                                        setMonsterAnimation(id, direction, 99, actor);
                                                        if (--actor.chargeTicks <= 0) {
                                                            actor.mode = 0;
                                                        }
                                                        continue;
                                                    }
                                                    if (randomRange(0, 99) < 1 && spawnedCount < 3 && actor.mode == 0) {
                                                        summonMinion(actorX, direction, side);
                                                        spawnedCount++;
                                                        actor.chargeTicks = 50;
                                                        actor.mode = 2;
                                                        continue;
                                                    }
                                                    if (cooldown > 0) {
                                                        setMonsterAnimation(id, direction, status, actor);
                                                        actor.frame = 0;
                                                        actor.cooldown--;
                                                        continue;
                                                    }
                                                    if (actor.frame == 1) {
                                                        switch (direction) {
                                                            case 1:
                                                                spawnMissile((byte) 1, side, (byte) 51, (byte) 1,
                                                                        actorX - 18 - missileData[3][2], actorY - 23);
                                                                break;
                                                            case 2:
                                                                spawnMissile((byte) 1, side, (byte) 51, (byte) 2,
                                                                        actorX + 18, actorY - 23);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // Regular monsters fire least often but hit hardest
                                                        // among the summoners.
                                                        actor.cooldown = 20;
                                                    }
                                                    continue;
                                                default:
                                                    continue;
                                            }
                                        }
                                        // 主角不在前方: 若也不在后方则恢复巡逻, 否则转身
                                        if (!canSeeHero(actorX, actorY, flipDirection(direction), side, sight)
                                                && !hero.dying) {
                                            actor.status = 51;
                                            actor.mode = 0;
                                            setMonsterAnimation(id, direction, actor.status, actor);
                                            actor.frame = 0;
                                            continue;
                                        }
                                        // The hero is behind and visible, so the monster turns
                                        // around; next frame the attack test runs facing the new
                                        // way.
                                        actor.direction = flipDirection(direction);
                                        continue;
                                    default:
                                        continue;
                                }
                            default:
                                continue;
                        }
                }
            }
        }
    }

    // 随机决定召唤小怪的位置
    private void summonMinion(int actorX, byte direction, byte side) {
        // judge is 0..9, so each branch covers 30% or 40% of summons. Facing left: 30% land left
        // of the hero facing right, 40% between the hero and the summoner facing left, 30% just
        // behind the summoner. Facing right mirrors this with 40%/30%/30%. Summons always land on
        // the summoner's side.
        int judge = randomRange(0, 9);
        switch (direction) {
            case 1:
                // judge 0..2 is 30%; the range runs 50 to 10 px left of the hero.
                if (judge < 3) {
                    spawnMinion(randomRange(hero.x - 50, hero.x - 10), side, (byte) 2);
                    return;
                }
                if (judge < 7) {
                    spawnMinion(randomRange(Math.min(hero.x + 10, actorX), Math.max(hero.x + 10, actorX)), side, (byte) 1);
                    return;
                }
                spawnMinion(randomRange(actorX, actorX + 50), side, (byte) 1);
                return;
            case 2:
                // Facing right, judge 0..3 gives 40%, landing 10 to 50 px right of the hero and
                // facing back toward it.
                if (judge < 4) {
                    spawnMinion(randomRange(hero.x + 10, hero.x + 50), side, (byte) 1);
                    return;
                }
                if (judge < 7) {
                    spawnMinion(randomRange(Math.min(actorX, hero.x - 10), Math.max(actorX, hero.x - 10)), side, (byte) 2);
                    return;
                }
                spawnMinion(randomRange(actorX - 50, actorX), side, (byte) 2);
                break;
            default:
                break;
        }
    }

    // 主角行为
    private void updateHero() {
        // Advances the hero by status: 0 climbing, 1 rising, 2 falling, 3 landing, 4 operating, 49
        // entry fall, 52 attacking. Idle (50) needs no per-frame work here; walking is driven by
        // the key handler.
        switch (hero.status) {
            case 0: // 爬梯子
                // pendingMove is positive going up and negative going down. Each frame moves at
                // most speed px. 32 px at speed 5 takes seven frames: six of 5 px, then 2 px.
                if (pendingMove > 0) {
                    if (pendingMove > hero.speed) {
                        hero.moveBy(0, -hero.speed);
                    } else {
                        hero.moveBy(0, -pendingMove);
                    }
                    pendingMove -= hero.speed;
                    if (pendingMove < 0) {
                        pendingMove = 0;
                    }
                } else if (pendingMove < 0) {
                    if (-pendingMove > hero.speed) {
                        hero.moveBy(0, hero.speed);
                    } else {
                        hero.moveBy(0, -pendingMove);
                    }
                    pendingMove += hero.speed;
                    if (pendingMove > 0) {
                        pendingMove = 0;
                    }
                }
                if (pendingMove == 0) {
                    hero.status = 50;
                    return;
                }
                break;
            case 1: // 跳起
                // Rises by jumpStep, which drops from 10 to a floor of 4, until 35 px are reached.
                // Steps of 10, 9, 8, 7 and 6 give 40 px over five frames; the next frame starts
                // the fall. Nothing is tested overhead while rising.
                if (ascentCounter < 35) {
                    hero.moveBy(0, -hero.jumpStep);
                    ascentCounter += hero.jumpStep;
                    if (hero.jumpStep > 4) {
                        hero.jumpStep--;
                        return;
                    }
                    break;
                }
                ascentCounter = 0;
                hero.status = 2;
                return;
            case 2: // 下落
                // Falls while no ground or block lies 5 px above the feet. jumpStep grows by one
                // per frame up to 10, and the hero snaps to the tile edge when the next step would
                // land.
                if (!hasFlagAtWorld(hero.x, hero.y - 5, hero.side)
                        && !overlapsBlock(hero.x - 7, hero.x + 7, hero.y - 5, hero.y - 5, hero.side)) {
                    hero.status = 2;
                    if (!hasFlagAtWorld(hero.x, hero.y - 5 + hero.jumpStep, hero.side)
                            && !overlapsBlock(hero.x - 7, hero.x + 7, hero.y - 5 + hero.jumpStep,
                            hero.y - 5 + hero.jumpStep, hero.side)) {
                        hero.moveBy(0, hero.jumpStep);
                        if (hero.jumpStep < 10) {
                            hero.jumpStep++;
                            return;
                        }
                        break;
                    }
                    // Same 16 px snap as monsters. Feet at y 60 with a probe at 55: 16 - 55 % 16 +
                    // 1 = 10, so the feet move to 70.
                    hero.moveBy(0, 16 - (hero.y - 5) % 16 + 1);
                    return;
                }
                // Landing switches to the landing motion; status 3 waits for its frame 2 before
                // returning to idle.
                hero.status = 3;
                setHeroAnimation(hero.direction, hero.weapon, hero.status);
                return;
            case 3: // 落地
                if (hero.frame == 2) {
                    hero.status = 50;
                    return;
                }
                break;
            case 4: // 操作机关
                // Progress rises 5 per frame while the key is held, so an operation takes 20
                // frames. When done, a kind-100 pickup appears, the remaining count drops and the
                // matching A or B item is used up.
                if (operation[0] >= 100) {
                    mechanismCount--;
                    spawnPickup(operation[1], operation[2], hero.side, (byte) 100);
                    // operation[3] + 9 is the mechanism's flag, 11 or 12, cleared so the cell
                    // works once. operation[3] also picks the item row emptied below: 2
                    // empties row 3, 3 empties row 4.
                    clearFlagAtWorld(operation[1], operation[2], operation[3] + 9);
                    if (operation[3] == 2) {
                        playerWeaponState[3][0] = -111;
                    } else if (operation[3] == 3) {
                        playerWeaponState[4][0] = -111;
                    }
                    hero.mode = 0;
                    hero.status = 50;
                    return;
                }
                // mode 10 and chargeLevel carry the progress to the hero unit while operating.
                hero.mode = 10;
                operation[0] += 5;
                hero.chargeLevel = (byte) operation[0];
                return;
            case 49: // 出场下落
                // The entry fall uses a fixed 10 px step instead of jumpStep.
                if (!hasFlagAtWorld(hero.x, hero.y - 5, hero.side)
                        && !overlapsBlock(hero.x - 7, hero.x + 7, hero.y - 5, hero.y - 5, hero.side)) {
                    hero.status = 49;
                    if (!hasFlagAtWorld(hero.x, hero.y - 5 + 10, hero.side)
                            && !overlapsBlock(hero.x - 7, hero.x + 7, hero.y - 5 + 10, hero.y - 5 + 10, hero.side)) {
                        hero.moveBy(0, 10);
                        return;
                    }
                    hero.moveBy(0, 16 - (hero.y - 5) % 16 + 1);
                    return;
                }
                hero.status = 50;
                hero.mode = 0;
                setHeroAnimation(hero.direction, hero.weapon, hero.status);
                return;
            case 52: // 攻击
                // Each weapon fires on a set animation frame. Weapon 0 spawns a melee box on frame
                // 3 and ends the attack. Weapon 1 fires on frame 1 with a 3-frame cooldown. Weapon
                // 2 fires on frames 1 and 3 with cooldown 2. Weapon 3 fires on frame 1 with
                // cooldown 12. Weapons 2 and 3 use ammo.
                switch (hero.weapon) {
                    case 0:
                        // The melee box starts 25 px left of the hero or 6 px left of it when
                        // facing right, so with its 28 px width it covers x-25..x+3 or x-6..x+22.
                        if (hero.frame == 3) {
                            switch (hero.direction) {
                                case 1:
                                    spawnMissile((byte) 0, hero.side, (byte) 0, (byte) 1, hero.x - 18 - 7, hero.y - 23);
                                    break;
                                case 2:
                                    spawnMissile((byte) 0, hero.side, (byte) 0, (byte) 2, hero.x - 18 + 7 + 5,
                                            hero.y - 23);
                                    break;
                                default:
                                    break;
                            }
                            hero.status = 50;
                        }
                        break;
                    case 1:
                        // During cooldown the attack motion is held at frame 0, so the fire frame
                        // comes back only after the cooldown ends.
                        if (hero.cooldown > 0) {
                            setHeroAnimation(hero.direction, hero.weapon, hero.status);
                            hero.frame = 0;
                            hero.cooldown--;
                            break;
                        }
                        if (hero.frame == 1) {
                            switch (hero.direction) {
                                case 1:
                                    spawnMissile((byte) 0, hero.side, (byte) 1, (byte) 1,
                                            hero.x - 18 - missileData[2][2], hero.y - 23);
                                    break;
                                case 2:
                                    spawnMissile((byte) 0, hero.side, (byte) 1, (byte) 2, hero.x + 18, hero.y - 23);
                                    break;
                                default:
                                    break;
                            }
                            hero.cooldown = 3;
                        }
                        break;
                    case 2:
                        if (hero.cooldown > 0) {
                            setHeroAnimation(hero.direction, hero.weapon, hero.status);
                            hero.frame = 0;
                            hero.cooldown--;
                            break;
                        }
                        // Weapon 2 fires twice per animation cycle.
                        if (hero.frame != 3 && hero.frame != 1) {
                            break;
                        }
                        switch (hero.direction) {
                            case 1:
                                spawnMissile((byte) 0, hero.side, (byte) 2, (byte) 1,
                                        hero.x - 18 - missileData[2][2], hero.y - 23 + 3);
                                break;
                            case 2:
                                spawnMissile((byte) 0, hero.side, (byte) 2, (byte) 2, hero.x + 18, hero.y - 23 + 3);
                                break;
                            default:
                                break;
                        }
                        // Ammo is used after the shot is spawned, so the last use still fires
                        // before the slot empties.
                        consumeAmmo();
                        hero.cooldown = 2;
                        break;
                    case 3:
                        if (hero.cooldown > 0) {
                            setHeroAnimation(hero.direction, hero.weapon, hero.status);
                            hero.frame = 0;
                            hero.cooldown--;
                            break;
                        }
                        // The bomb starts 2 px lower than weapon 1 shots.
                        if (hero.frame == 1) {
                            switch (hero.direction) {
                                case 1:
                                    spawnMissile((byte) 0, hero.side, (byte) 3, (byte) 1,
                                            hero.x - 18 - missileData[0][2], hero.y - 23 + 2);
                                    break;
                                case 2:
                                    spawnMissile((byte) 0, hero.side, (byte) 3, (byte) 2, hero.x + 18, hero.y - 23 + 2);
                                    break;
                                default:
                                    break;
                            }
                            consumeAmmo();
                            hero.cooldown = 12;
                        }
                        break;
                    default:
                        break;
                }
                setHeroAnimation(hero.direction, hero.weapon, hero.status);
                break;
            default:
                break;
        }
    }

    // 游戏逻辑主更新
    private void update() {
        // One logic step for the current state. Menus and text screens have no logic here, because
        // their key handlers do all the work.
        switch (state) {
            case STATE_SPLASH:
                // Blocks the game thread for three frames of frameDelay each, about 4.5 s, forcing
                // a repaint before each sleep.
                for (int i = 0; i < 3; i++) {
                    logoFrame = (byte) i;
                    repaintNow();
                    try {
                        Thread.sleep(frameDelay);
                    } catch (Exception e) {
                    }
                }
                loadPhase(STATE_MAIN_MENU);
                state = STATE_MAIN_MENU;
                return;
            case STATE_MAIN_MENU:
                return;
            case STATE_MAP_LOADING:
                // The whole level build runs inside this one frame and repaints its own progress
                // bar, then the intro text is shown.
                loadPhase(STATE_GAMEPLAY);
                state = STATE_LEVEL_INTRO;
                return;
            case STATE_GAMEPLAY:
                // Order matters: blocks destroyed last frame are resolved and pickups dropped
                // before shots move, and the hero moves before monsters test sight.
                updateScroll();
                updateTraps();
                updatePickups();
                updateMissiles();
                updateHero();
                updateActors();
                removeFinishedEffects();
                // 死亡判定
                if (hero.hp <= 0 && hero.status != 2 && hero.status != 1) {
                    // Death waits while the hero is rising or falling, so the death motion starts
                    // on the ground.
                    switch (hero.direction) {
                        case 1:
                            hero.setMotion(56, Unit.frameSetA, 1);
                            break;
                        case 2:
                            hero.setMotion(55, Unit.frameSetA, 1);
                            break;
                        default:
                            break;
                    }
                    // dying stops monster shots hitting and makes monsters give up attacks.
                    hero.dying = true;
                    deathTicks = 0;
                    state = STATE_DEATH_WAIT;
                    return;
                }
                // 过关判定
                switch (currentLevel) {
                    // Goals by level index: 0 needs all flying monsters dead, 1 and 2 need every
                    // operable cell used. After that the hero must reach the right edge.
                    case 0:
                        if (checkCondition((byte) 2)) {
                            onGoalReached();
                            return;
                        }
                        break;
                    case 1:
                        if (checkCondition((byte) 4)) {
                            onGoalReached();
                            return;
                        }
                        break;
                    case 2:
                        if (checkCondition((byte) 4)) {
                            onGoalReached();
                            return;
                        }
                        break;
                    // Level 3 only requires reaching the right edge.
                    case 3:
                        if (checkCondition((byte) 1)) {
                            state = STATE_QUEST_COMPLETE;
                            return;
                        }
                        break;
                    // Reaching the right edge on the last level goes straight to the win screen,
                    // without the quest screen, time bonus or save.
                    case 4:
                        if (checkCondition((byte) 1)) {
                            loadPhase(STATE_ENDING);
                            endingState = 0;
                            state = STATE_ENDING;
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case STATE_LEVEL_INTRO:
                // The intro also advances on its own when the scroll ends.
                if (isScrollFinished()) {
                    releaseText();
                    state = STATE_GAMEPLAY;
                    startTime = System.currentTimeMillis();
                    return;
                }
                break;
            case STATE_DEATH_WAIT:
                // During the death wait the world keeps running but the hero gets no input.
                updateTraps();
                updatePickups();
                updateMissiles();
                updateActors();
                removeFinishedEffects();
                Stage.update();
                // After 30 frames the level is torn down and the loss ending shown.
                if (++deathTicks >= 30) {
                    loadPhase(STATE_ENDING);
                    endingState = 1;
                    state = STATE_ENDING;
                }
                break;
            case STATE_LEVEL_SUMMARY:
                // The summary ignores input until levelWait counts down to 0; see
                // handleLevelSummaryKeys.
                if (levelWait > 0) {
                    levelWait--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // 过关条件达成后, 主角走到地图最右端即完成任务
    private void onGoalReached() {
        // Sets the HUD exit marker on every frame once the goal holds; the level ends only when
        // the hero also stands at the right edge.
        goalReached = true;
        if (checkCondition((byte) 1)) {
            state = STATE_QUEST_COMPLETE;
        }
    }

    // 主角左右移动
    private void moveHeroLeft() {
        // Keeps hero.x at least 10. From x 13 at speed 5 the full step would pass the limit, so
        // the hero moves 3 px, to 10.
        if (hero.x > hero.speed + 10) {
            hero.moveBy(-hero.speed, 0);
            return;
        }
        if (hero.x > 10) {
            hero.moveBy(-(hero.x - 10), 0);
        }
    }

    private void moveHeroRight() {
        // Mirror of the left clamp: hero.x never passes the map's pixel width minus 10.
        if (hero.x < getLayerSize(collisionLayer) - 10 - hero.speed) {
            hero.moveBy(hero.speed, 0);
            return;
        }
        if (hero.x < getLayerSize(collisionLayer) - 10) {
            hero.moveBy(getLayerSize(collisionLayer) - 10 - hero.x, 0);
        }
    }

    /**
     * 矩形碰撞判断
     *
     * @return 两个矩形(x1~x2, y1~y2)与(x3~x4, y3~y4)重叠时为true
     */
    private static boolean rectsOverlap(int x1, int x2,
                                        int y1, int y2,
                                        int x3, int x4,
                                        int y3, int y4) {
        // Strict comparisons: rectangles that only touch do not overlap. A zero-width or
        // zero-height range works as a line or point test, provided it lies strictly inside the
        // other rectangle.
        if (y2 > y3 && y1 < y4 && x2 > x3 && x1 < x4) {
            return true;
        }
        return false;
    }

    // 拾取道具
    private void checkPickups() {
        // Takes the first pickup overlapping the hero's 14×25 box and returns, so at most one per
        // frame. Kind 100 and unknown kinds match no case, stay in the list and never block later
        // ones.
        for (int i = 0; i < collectibleVector.size(); i++) {
            Sprite collectible = (Sprite) collectibleVector.elementAt(i);
            // The box is narrower and shorter than the 20×30 box used for shots.
            if (rectsOverlap(hero.x - 7, hero.x + 7, hero.y - 25, hero.y, collectible.x,
                    collectible.x + collectible.width, collectible.y, collectible.y + collectible.height)) {
                switch (collectible.type) {
                    case 0: // 恢复血量
                        hero.hp = 127;
                        collectibleVector.removeElementAt(i);
                        return;
                    case 1: // 随机获得一种特殊武器
                        // 50/50 between weapon 2 with 20 uses and weapon 3 with 3 uses. Either one
                        // replaces whatever slot 2 held and is selected at once.
                        if (randomRange(0, 9) < 5) {
                            playerWeaponState[2][0] = 2;
                            playerWeaponState[2][1] = 20;
                        } else {
                            playerWeaponState[2][0] = 3;
                            playerWeaponState[2][1] = 3;
                        }
                        currentWeapon = 2;
                        hero.weapon = playerWeaponState[2][0];
                        // Leaving slot 0 removes its speed bonus, the same way weapon cycling
                        // does.
                        if (speedBonusState == 0) {
                            hero.speed -= 2;
                            speedBonusState = -1;
                        }
                        collectibleVector.removeElementAt(i);
                        return;
                    case 2:
                        playerWeaponState[3][0] = 2;
                        collectibleVector.removeElementAt(i);
                        return;
                    case 3:
                        playerWeaponState[4][0] = 3;
                        collectibleVector.removeElementAt(i);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    // 暂停菜单按键
    private void handlePauseKeys() {
        // Up and down wrap the cursor. Fire or left soft selects, and right soft resumes play.
        switch (pressedKey) {
            case BTN_UP:
                // pauseIndex is a byte, so going below zero wraps to the last item.
                if (--pauseIndex < 0) {
                    pauseIndex = (byte) (pauseOptions.length - 1);
                }
                break;
            case BTN_FIRE:
            case BTN_SOFT_LEFT:
                switch (pauseOptions[pauseIndex]) {
                    case 1: // 继续
                        state = STATE_GAMEPLAY;
                        pressedKey = -1;
                        return;
                    case 98: // 终止, 返回主菜单
                        // Quitting runs the main-menu load, which tears the level down, and
                        // switches music back on.
                        loadPhase(STATE_MAIN_MENU);
                        state = STATE_MAIN_MENU;
                        soundOn = true;
                        setMusic(true);
                        pressedKey = -1;
                        return;
                    default:
                        pressedKey = -1;
                        return;
                }
            case BTN_DOWN:
                if (++pauseIndex == pauseOptions.length) {
                    pauseIndex = 0;
                }
                break;
            case BTN_SOFT_RIGHT:
                state = STATE_GAMEPLAY;
                break;
            default:
                break;
        }
        pressedKey = -1;
    }

    // 帮助菜单按键
    private void handleHelpMenuKeys() {
        // Opens one help text: option 5 reads tag 'I', 6 'G', 7 'C', 8 'S', 102 'U'. Each lays the
        // text out in the shared box and starts at page 1.
        switch (pressedKey) {
            case BTN_UP:
                if (--helpIndex < 0) {
                    helpIndex = (byte) (helpOptions.length - 1);
                }
                break;
            case BTN_FIRE:
            case BTN_SOFT_LEFT:
                switch (helpOptions[helpIndex]) {
                    case 5: // 游戏简介
                        // The 2-argument loadText has no suffix; only tag 5 appends one.
                        loadText("/word.txt", 6);
                        // The align passed here is overwritten by drawText on each paint, which
                        // centres help pages.
                        layoutText(font, 1, boxWidth, boxHeight);
                        textPage = 1;
                        textPageCount = pageCount;
                        state = STATE_HELP_TEXT;
                        break;
                    case 6: // 游戏指南
                        loadText("/word.txt", 7);
                        layoutText(font, 1, boxWidth, boxHeight);
                        textPage = 1;
                        textPageCount = pageCount;
                        state = STATE_HELP_TEXT;
                        break;
                    case 7: // 操作说明
                        loadText("/word.txt", 8);
                        layoutText(font, 1, boxWidth, boxHeight);
                        textPage = 1;
                        textPageCount = pageCount;
                        state = STATE_HELP_TEXT;
                        break;
                    case 8: // 制作
                        loadText("/word.txt", 2);
                        layoutText(font, 1, boxWidth, boxHeight);
                        textPage = 1;
                        textPageCount = pageCount;
                        state = STATE_HELP_TEXT;
                        break;
                    case 102: // 客服信息
                        loadText("/word.txt", 9);
                        layoutText(font, 1, boxWidth, boxHeight);
                        textPage = 1;
                        textPageCount = pageCount;
                        state = STATE_HELP_TEXT;
                        break;
                    default:
                        break;
                }
                break;
            case BTN_DOWN:
                if (++helpIndex == helpOptions.length) {
                    helpIndex = 0;
                }
                break;
            case BTN_SOFT_RIGHT:
                state = STATE_MAIN_MENU;
                break;
            default:
                break;
        }
        pressedKey = -1;
    }

    // 帮助文字翻页
    private void handleHelpTextKeys() {
        // Pages run from 1 to textPageCount; up and down stop at the ends instead of wrapping.
        switch (pressedKey) {
            case BTN_UP:
                // If layout produced zero pages, down would set textPage to 0; the page text then
                // reads pageStarts[-1].
                textPage = textPage - 1 > 0 ? textPage - 1 : 1;
                break;
            case BTN_DOWN:
                textPage = textPage + 1 > textPageCount ? textPageCount : textPage + 1;
                break;
            case BTN_SOFT_RIGHT:
                // Text is released before going back so the next page load starts clean.
                releaseText();
                state = STATE_HELP;
                break;
            default:
                break;
        }
        pressedKey = -1;
    }

    // 关于页面翻页
    private void handleAboutKeys() {
        // Same paging as the help text; going back returns to the main menu.
        switch (pressedKey) {
            case BTN_UP:
                textPage = textPage - 1 > 0 ? textPage - 1 : 1;
                break;
            case BTN_DOWN:
                textPage = textPage + 1 > textPageCount ? textPageCount : textPage + 1;
                break;
            case BTN_SOFT_RIGHT:
                releaseText();
                state = STATE_MAIN_MENU;
                break;
            default:
                break;
        }
        pressedKey = -1;
    }

    // 主菜单按键
    private void handleMainMenuKeys() {
        // 任意按键关闭背景音乐
        if (pressedKey != -1) {
            // Any key in the main menu stops music until a path back to the menu sets soundOn
            // again. showNotify cannot restart it, because setMusic also needs soundOn.
            soundOn = false;
            setMusic(false);
        }
        switch (pressedKey) {
            case BTN_UP:
                if (--menuIdx < 0) {
                    menuIdx = (byte) (menuOptions.length - 1);
                }
                break;
            case BTN_FIRE:
            case BTN_SOFT_LEFT:
                switch (menuOptions[menuIdx]) {
                    case 0: // 开始游戏
                        // This phase only frees the logo and loads the pickup sheet; the real
                        // level build runs from update next frame.
                        loadPhase(STATE_MAP_LOADING);
                        currentLevel = 0;
                        state = STATE_MAP_LOADING;
                        currentScore = 0;
                        break;
                    case 1: // 继续游戏
                        // Continue restores the saved level index and score; without a save it
                        // does nothing.
                        if (lastLevel != -1) {
                            loadPhase(STATE_MAP_LOADING);
                            currentLevel = lastLevel;
                            state = STATE_MAP_LOADING;
                            currentScore = lastScore;
                        }
                        break;
                    case 2: // 帮助
                        helpIndex = 0;
                        state = STATE_HELP;
                        textTitle = 1;
                        break;
                    case 3: // 关于
                        loadText("/word.txt", 1);
                        layoutText(font, 1, boxWidth, boxHeight);
                        textPage = 1;
                        textPageCount = pageCount;
                        state = STATE_ABOUT_TEXT;
                        textTitle = 2;
                        break;
                    case 4: // 退出
                        midlet.notifyDestroyed();
                        break;
                    case 101: // 积分榜
                        // Creates a fresh score board, which also resets the level, then asks it
                        // to show rankings.
                        loadPhase(PHASE_SCORE_BOARD);
                        scoreCanvas.showRanking(gameId);
                        break;
                    default:
                        break;
                }
                break;
            case BTN_DOWN:
                if (++menuIdx == menuOptions.length) {
                    menuIdx = 0;
                }
                break;
            default:
                break;
        }
        pressedKey = -1;
    }

    // 关卡开场文字, 确认键开始游戏
    private void handleLevelIntroKeys() {
        // Skipping the intro starts play and the level timer.
        switch (pressedKey) {
            case BTN_FIRE:
            case BTN_SOFT_LEFT:
                releaseText();
                state = STATE_GAMEPLAY;
                // The time bonus measures from this moment.
                startTime = System.currentTimeMillis();
                break;
            default:
                break;
        }
        pressedKey = -1;
    }

    // 按通关用时加分
    private void addTimeBonus() {
        // Converts the play time to whole seconds, stores them for the summary and adds a bonus.
        // Up to 180 s: 100 + (180 - s)/10 × 5, so 95 s gives 100 + 8×5 = 140. Beyond that: 100 -
        // (s - 180)/10, so 400 s gives 78. At 1190 s or more the bonus turns negative.
        long gameSeconds = (System.currentTimeMillis() - startTime) / 1000L;
        clearedCount[0] = (int) gameSeconds;
        if (gameSeconds <= 180L) {
            // Integer division drops partial 10-second steps before the multiply.
            currentScore = (int) (currentScore + ((180L - gameSeconds) / 10L * 5L + 100L));
            return;
        }
        // After 180 s the bonus falls by 1 per full 10 s.
        currentScore = (int) (currentScore + (-((gameSeconds - 180L) / 10L) + 100L));
    }

    // 任务完成页面: 确认后存档并进入结算
    private void handleQuestCompleteKeys() {
        // Moves to the next level index, adds the time bonus and saves level and score, unless the
        // last level was just finished. pressedKey is not cleared here; the summary handler clears
        // it next frame while input is still blocked.
        switch (pressedKey) {
            case BTN_FIRE:
            case BTN_SOFT_LEFT:
                // Index 5 means all five levels are done, so no save is written; the summary then
                // leads to the win screen.
                if (++currentLevel == 5) {
                    addTimeBonus();
                    levelWait = 30;
                    state = STATE_LEVEL_SUMMARY;
                    return;
                }
                addTimeBonus();
                // Saving the incremented index makes Continue start at the next level.
                lastScore = currentScore;
                lastLevel = currentLevel;
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeByte(lastLevel);
                    dos.writeInt(currentScore);
                    byte[] saveData = baos.toByteArray();
                    // The first save adds record 1 and later saves overwrite it. Failures are
                    // ignored, leaving the in-memory values updated.
                    if (saveStore.getNumRecords() == 0) {
                        saveStore.addRecord(saveData, 0, saveData.length);
                    } else {
                        saveStore.setRecord(1, saveData, 0, saveData.length);
                    }
                } catch (RecordStoreException ex) {
                } catch (IOException ex) {
                }
                // The summary blocks input for 30 frames.
                levelWait = 30;
                state = STATE_LEVEL_SUMMARY;
                break;
            default:
                break;
        }
    }

    // 荆棘(第13层): 减速并扣血
    private void checkThorns() {
        // Flag 13 at the hero's feet costs 5 hp per frame and slows the hero by 3. mode 3 marks
        // the slowdown so it is applied once and undone on leaving. Speed 5 becomes 2, or 4 with
        // the weapon-0 bonus.
        if (hasFlagAtWorld(hero.x, hero.y, 13)) {
            // The speed is only lowered when mode is 0, so entering thorns during another mode
            // does not slow the hero.
            if (hero.mode == 0) {
                hero.speed -= 3;
            }
            hero.mode = 3;
            hero.hp -= 5;
            return;
        }
        // Leaving the thorns restores the 3 px.
        if (hero.mode == 3) {
            hero.speed += 3;
            hero.mode = 0;
        }
    }

    // 游戏中按键
    private void handleGameplayKeys() {
        // Runs every gameplay frame. Keys stay in pressedKey until released, so held directions,
        // fire and up repeat each frame; only weapon switch and pause clear the key. Pickups,
        // thorns and Stage.update run after the switch, before update().
        switch (pressedKey) {
            // 松开按键
            case -1:
                // Releasing the key mid-operation throws away all progress and returns to idle.
                if (hero.status == 4) {
                    for (int i = 0; i < operation.length; i++) {
                        operation[i] = 0;
                    }
                    hero.mode = 0;
                    hero.chargeLevel = 0;
                    hero.status = 50;
                    setHeroAnimation(hero.direction, hero.weapon, 50);
                }
                // Releasing fire during a cooldown ends the attack at once.
                if (hero.status == 52 && hero.cooldown > 0) {
                    hero.status = 50;
                }
                if (hero.status == 50) {
                    setHeroAnimation(hero.direction, hero.weapon, 50);
                }
                break;
            // 切换武器
            case BTN_NUM1:
                // Cycles 0→1→0 with slot 2 empty, or 0→1→2→0 with a pickup weapon.
                if (playerWeaponState[2][0] == -111) {
                    currentWeapon = (byte) ((currentWeapon + 1) % 2);
                } else {
                    currentWeapon = (byte) ((currentWeapon + 1) % 3);
                }
                // Slot 0 gives +2 speed. speedBonusState makes sure the bonus is added on entering slot
                // 0 and removed on leaving it, once each.
                if (currentWeapon == 0 && speedBonusState != 0) {
                    hero.speed += 2;
                    speedBonusState = 0;
                } else if (currentWeapon != 0 && speedBonusState == 0) {
                    hero.speed -= 2;
                    speedBonusState = -1;
                }
                hero.weapon = playerWeaponState[currentWeapon][0];
                pressedKey = -1;
                break;
            // 上: 爬梯子或跳跃
            case BTN_UP:
                // Ladders are flag-2 cells. With none above the feet an idle hero jumps; otherwise
                // the hero moves to side 0 and climbs all consecutive ladder cells above.
                if (!hasFlagAtWorld(hero.x, hero.y - 16, 2)) {
                    if (hero.status == 50) {
                        hero.status = 1;
                        hero.jumpStep = 10;
                        setHeroAnimation(hero.direction, hero.weapon, hero.status);
                    }
                    break;
                }
                // Status 0 means already climbing, which stops a held key from adding the climb
                // again.
                if (hero.status != 0) {
                    hero.side = 0;
                    hero.status = 0;
                    setHeroAnimation(hero.direction, hero.weapon, 51);
                    // Adds 16 px per ladder cell going up: two cells above give pendingMove 32.
                    for (int j = hero.y - 16; hasFlagAtWorld(hero.x, j, 2); j -= 16) {
                        pendingMove += 16;
                    }
                }
                break;
            // 左
            case BTN_LEFT:
                // Walking only happens when no turn is being scrolled and the hero already faces
                // that way. The move needs no wall at body height, no block 10 px ahead, and a
                // status other than climbing, landing or attacking. Jumping and falling heroes can
                // still steer.
                if (scrollOffset == 0 && hero.direction == 1) {
                    if (!hasFlagAtWorld(hero.x - 10, hero.y - 10, hero.side)
                            && !overlapsBlock(hero.x - 10, hero.x - 10, hero.y - 20, hero.y - 10, hero.side)
                            && hero.status != 0 && hero.status != 3 && hero.status != 52) {
                        if (hero.status == 50) {
                            setHeroAnimation(hero.direction, hero.weapon, 51);
                            moveHeroLeft();
                            // 脚下悬空则开始下落
                            if (!hasFlagAtWorld(hero.x, hero.y - 5, hero.side)
                                    && !overlapsBlock(hero.x - 7, hero.x + 7, hero.y - 5, hero.y - 5, hero.side)) {
                                hero.status = 2;
                                setHeroAnimation(hero.direction, hero.weapon, hero.status);
                            }
                        } else {
                            moveHeroLeft();
                        }
                    }
                    // Facing left, the camera keeps the hero 84 px from the left edge of the view,
                    // leaving the long side of the view ahead, except near the map ends.
                    if (hero.x <= getLayerSize(collisionLayer) - 42 && hero.x >= 84) {
                        cameraX = hero.x - 84;
                    }
                    break;
                }
                // 转身, 画面平滑翻滚
                if (hero.direction == 2) {
                    // Pressing the other way only turns the hero. scrollOffset queues a pan to the
                    // new framing, 8 px per frame. At x 200 with camera 158, the offset is 200 -
                    // 84 - 158 = -42, which takes six frames.
                    if (hero.x <= getLayerSize(collisionLayer) - 42 && hero.x >= 84) {
                        scrollOffset = hero.x - 84 - cameraX;
                    } else if (hero.x < 84) {
                        // Near the left end the pan goes to camera 0.
                        scrollOffset = -cameraX;
                    }
                    hero.direction = 1;
                    // Turning mid-air keeps the air status; on the ground it resets to idle.
                    if (hero.status != 3 && hero.status != 1 && hero.status != 2 && hero.status != 49) {
                        hero.status = 50;
                        setHeroAnimation(hero.direction, hero.weapon, 50);
                    }
                }
                break;
            // 攻击
            case BTN_FIRE:
                // Attacks start only from idle. Clearing the cooldown lets the first shot fire on
                // its frame straight away.
                if (hero.status == 50) {
                    hero.cooldown = 0;
                    hero.status = 52;
                }
                break;
            // 右
            case BTN_RIGHT:
                if (scrollOffset == 0 && hero.direction == 2) {
                    if (!hasFlagAtWorld(hero.x + 10, hero.y - 10, hero.side)
                            && !overlapsBlock(hero.x + 10, hero.x + 10, hero.y - 20, hero.y - 10, hero.side)
                            && hero.status != 0 && hero.status != 3 && hero.status != 52) {
                        if (hero.status == 50) {
                            setHeroAnimation(hero.direction, hero.weapon, 51);
                            moveHeroRight();
                            if (!hasFlagAtWorld(hero.x, hero.y - 5, hero.side)
                                    && !overlapsBlock(hero.x - 7, hero.x + 7, hero.y - 5, hero.y - 5, hero.side)) {
                                hero.status = 2;
                                setHeroAnimation(hero.direction, hero.weapon, hero.status);
                            }
                        } else {
                            moveHeroRight();
                        }
                    }
                    // Facing right, the camera keeps the hero 42 px from the left edge.
                    if (hero.x >= 42 && hero.x <= getLayerSize(collisionLayer) - 84) {
                        cameraX = hero.x - 42;
                    }
                    break;
                }
                if (hero.direction == 1) {
                    if (hero.x >= 42 && hero.x <= getLayerSize(collisionLayer) - 84) {
                        scrollOffset = hero.x - 42 - cameraX;
                    } else if (hero.x > getLayerSize(collisionLayer) - 84) {
                        // Near the right end the target is the map width minus the view width.
                        scrollOffset = getLayerSize(collisionLayer) - viewWidth - cameraX;
                    }
                    hero.direction = 2;
                    if (hero.status != 3 && hero.status != 1 && hero.status != 2 && hero.status != 49) {
                        hero.status = 50;
                        setHeroAnimation(hero.direction, hero.weapon, 50);
                    }
                }
                break;
            // 下: 操作机关或下梯子
            case BTN_DOWN:
                // Flag 11 needs item A and flag 12 item B. The position and item are stored, and
                // updateHero counts progress while the key is held. Pressing again during an
                // operation does nothing.
                if (hasFlagAtWorld(hero.x, hero.y, 11) && playerWeaponState[3][0] != -111 && hero.status != 4) {
                    operation[0] = 0;
                    operation[1] = hero.x;
                    operation[2] = hero.y;
                    operation[3] = 2;
                    hero.status = 4;
                    setHeroAnimation(hero.direction, hero.weapon, hero.status);
                    break;
                }
                if (hasFlagAtWorld(hero.x, hero.y, 12) && playerWeaponState[4][0] != -111 && hero.status != 4) {
                    operation[0] = 0;
                    operation[1] = hero.x;
                    operation[2] = hero.y;
                    operation[3] = 3;
                    hero.status = 4;
                    setHeroAnimation(hero.direction, hero.weapon, hero.status);
                    break;
                }
                // Going down a ladder needs idle status; the hero moves to side 1 and descends all
                // consecutive ladder cells below.
                if (hasFlagAtWorld(hero.x, hero.y + 16, 2) && hero.status == 50) {
                    hero.side = 1;
                    hero.status = 0;
                    setHeroAnimation(hero.direction, hero.weapon, 51);
                    for (int j = hero.y + 16; hasFlagAtWorld(hero.x, j, 2); j += 16) {
                        pendingMove -= 16;
                    }
                }
                break;
            // 暂停
            case BTN_POUND:
            case BTN_SOFT_LEFT:
                pauseIndex = 0;
                state = STATE_PAUSE_MENU;
                pressedKey = -1;
                break;
            default:
                break;
        }
        // Runs even when the hero is climbing or dying.
        checkPickups();
        checkThorns();
        Stage.update();
    }

    // 结局页面: 提交得分并返回主菜单
    private void handleEndingKeys() {
        // Fire or left soft submits the score and returns to the menu. Submitting creates a new
        // score board, which resets the level, and the menu load then resets again and clears the
        // board reference.
        switch (pressedKey) {
            case BTN_FIRE:
            case BTN_SOFT_LEFT:
                // The board must exist before startSubmit is called on it.
                loadPhase(PHASE_SCORE_BOARD);
                scoreCanvas.startSubmit(gameId, currentScore);
                // Music is marked on, but setMusic is not called here.
                loadPhase(STATE_MAIN_MENU);
                state = STATE_MAIN_MENU;
                soundOn = true;
                break;
            default:
                break;
        }
        pressedKey = -1;
    }

    // 结算页面: 进入下一关或结局
    private void handleLevelSummaryKeys() {
        // Input is ignored while levelWait counts down in update. currentLevel was already
        // incremented, so fire either builds that level or, at 5, shows the win screen.
        if (levelWait <= 0) {
            switch (pressedKey) {
                case BTN_FIRE:
                case BTN_SOFT_LEFT:
                    if (currentLevel == 5) {
                        loadPhase(STATE_ENDING);
                        endingState = 0;
                        state = STATE_ENDING;
                        break;
                    }
                    loadPhase(STATE_MAP_LOADING);
                    state = STATE_MAP_LOADING;
                    break;
                default:
                    break;
            }
        }
        // Stage.update runs every summary frame whether or not input is accepted.
        Stage.update();
        pressedKey = -1;
    }

    // ========== 按键分派 ==========
    private void handleInput() {
        // Only these states read keys. Splash, map loading and death wait leave pressedKey
        // untouched until the next screen reads or clears it.
        switch (state) {
            case STATE_MAIN_MENU:
                handleMainMenuKeys();
                return;
            case STATE_GAMEPLAY:
                handleGameplayKeys();
                break;
            case STATE_HELP:
                handleHelpMenuKeys();
                return;
            case STATE_PAUSE_MENU:
                handlePauseKeys();
                return;
            case STATE_ABOUT_TEXT:
                handleAboutKeys();
                return;
            case STATE_HELP_TEXT:
                handleHelpTextKeys();
                return;
            case STATE_LEVEL_INTRO:
                handleLevelIntroKeys();
                return;
            case STATE_QUEST_COMPLETE:
                handleQuestCompleteKeys();
                return;
            case STATE_ENDING:
                handleEndingKeys();
                return;
            case STATE_LEVEL_SUMMARY:
                handleLevelSummaryKeys();
                return;
            default:
                break;
        }
    }

    // ========== 过关条件 ==========
    private boolean checkCondition(byte goal) {
        // Goal codes are tested one at a time: 1 reaching the right edge, 2 no flying monsters
        // left, 4 no operable cells left. Unknown codes return false.
        switch (goal) {
            case 1: // 到达地图最右端
                // The right edge counts from 16 px before the end. With the 10 px movement clamp,
                // the hero has a 6 px band in which to trigger it.
                if (hero.x >= getLayerSize(collisionLayer) - 16) {
                    return true;
                }
                break;
            case 2: // 飞行怪全部消灭
                if (flyingMonsterCount == 0) {
                    return true;
                }
                break;
            case 4: // 机关全部操作
                if (mechanismCount == 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // 特效动画
    private static void setEffectAnimation(int kind, Unit effect) {
        // Maps an effect kind to a motion in Unit.frameSetC: 1 and 2 are shot and bomb bursts, 3
        // and 4 hits facing left and right, 50 to 55 monster deaths by type and facing. Unknown
        // kinds leave the motion unchanged.
        switch (kind) {
            case 1:
                effect.setMotion(0, Unit.frameSetC, 1);
                return;
            case 2:
                effect.setMotion(1, Unit.frameSetC, 1);
                return;
            case 3:
                effect.setMotion(3, Unit.frameSetC, 1);
                return;
            case 4:
                effect.setMotion(2, Unit.frameSetC, 1);
                return;
            case 50:
                effect.setMotion(7, Unit.frameSetC, 1);
                return;
            case 51:
                effect.setMotion(6, Unit.frameSetC, 1);
                return;
            case 52:
                effect.setMotion(20, Unit.frameSetC, 1);
                return;
            case 53:
                effect.setMotion(19, Unit.frameSetC, 1);
                return;
            case 54:
                effect.setMotion(18, Unit.frameSetC, 1);
                return;
            case 55:
                effect.setMotion(17, Unit.frameSetC, 1);
                return;
            case 56:
                effect.setMotion(56, Unit.frameSetC, 1);
                return;
            case 57:
                effect.setMotion(55, Unit.frameSetC, 1);
                break;
            default:
                break;
        }
    }

    // 怪物动画: 按怪物种类、朝向和状态选择
    private static void setMonsterAnimation(int id, int direction, int status, Unit unit) {
        // Picks a monster motion in Unit.frameSetB by id (-1 minion, 3 flying, 4 regular), facing
        // (1 left, 2 right) and status (50 idle, 51 walk, 52 attack). Minions also accept 49, and
        // regular monsters 99 for their summon pause. Other combinations leave the motion
        // unchanged.
        switch (id) {
            case -1: // 小怪
                switch (direction) {
                    case 1:
                        switch (status) {
                            case 49:
                            case 50:
                                unit.setMotion(1, Unit.frameSetB, -1);
                                break;
                            case 51:
                                unit.setMotion(3, Unit.frameSetB, -1);
                                break;
                            case 52:
                                unit.setMotion(5, Unit.frameSetB, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (status) {
                            case 49:
                            case 50:
                                unit.setMotion(0, Unit.frameSetB, -1);
                                break;
                            case 51:
                                unit.setMotion(2, Unit.frameSetB, -1);
                                break;
                            case 52:
                                unit.setMotion(4, Unit.frameSetB, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3: // 飞行怪
                switch (direction) {
                    case 1:
                        switch (status) {
                            case 50:
                                unit.setMotion(2, Unit.frameSetB, -1);
                                break;
                            case 51:
                                unit.setMotion(5, Unit.frameSetB, -1);
                                break;
                            case 52:
                                unit.setMotion(3, Unit.frameSetB, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (status) {
                            case 50:
                                unit.setMotion(0, Unit.frameSetB, -1);
                                break;
                            case 51:
                                unit.setMotion(4, Unit.frameSetB, -1);
                                break;
                            case 52:
                                unit.setMotion(1, Unit.frameSetB, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4: // 普通怪
                switch (direction) {
                    case 1:
                        switch (status) {
                            case 50:
                                unit.setMotion(5, Unit.frameSetB, -1);
                                break;
                            case 51:
                                unit.setMotion(3, Unit.frameSetB, -1);
                                break;
                            case 52:
                                unit.setMotion(7, Unit.frameSetB, -1);
                                break;
                            case 99:
                                unit.setMotion(1, Unit.frameSetB, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (status) {
                            case 50:
                                unit.setMotion(4, Unit.frameSetB, -1);
                                break;
                            case 51:
                                unit.setMotion(2, Unit.frameSetB, -1);
                                break;
                            case 52:
                                unit.setMotion(6, Unit.frameSetB, -1);
                                break;
                            case 99:
                                unit.setMotion(0, Unit.frameSetB, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // 主角动画: 按朝向、武器和状态选择
    private void setHeroAnimation(int direction, int weapon, int status) {
        // Motion numbers follow a grid with the weapon number added to a base. In frameSetB: idle
        // 0 right or 4 left, walk 8 or 12, attack 16 or 20. In frameSetA: jump 24 or 36, land 28
        // or 40, fall 32 or 44. Operating is 48 whatever the facing. So facing left with weapon 2
        // while walking gives 12 + 2 = 14.
        switch (direction) {
            case 1: // 向左
                switch (weapon) {
                    case 0:
                        switch (status) {
                            case 1:
                                hero.setMotion(36, Unit.frameSetA, 1);
                                return;
                            case 2:
                                hero.setMotion(44, Unit.frameSetA, -1);
                                return;
                            case 3:
                                hero.setMotion(40, Unit.frameSetA, 1);
                                return;
                            case 4:
                                hero.setMotion(48, Unit.frameSetB, -1);
                                return;
                            case 49:
                            case 50:
                                hero.setMotion(4, Unit.frameSetB, -1);
                                return;
                            case 51:
                                hero.setMotion(12, Unit.frameSetB, -1);
                                return;
                            case 52:
                                hero.setMotion(20, Unit.frameSetB, -1);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (status) {
                            case 1:
                                hero.setMotion(37, Unit.frameSetA, 1);
                                return;
                            case 2:
                                hero.setMotion(45, Unit.frameSetA, -1);
                                return;
                            case 3:
                                hero.setMotion(41, Unit.frameSetA, 1);
                                return;
                            case 4:
                                hero.setMotion(48, Unit.frameSetB, -1);
                                return;
                            case 49:
                            case 50:
                                hero.setMotion(5, Unit.frameSetB, -1);
                                return;
                            case 51:
                                hero.setMotion(13, Unit.frameSetB, -1);
                                return;
                            case 52:
                                hero.setMotion(21, Unit.frameSetB, -1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (status) {
                            case 1:
                                hero.setMotion(38, Unit.frameSetA, 1);
                                return;
                            case 2:
                                hero.setMotion(46, Unit.frameSetA, -1);
                                return;
                            case 3:
                                hero.setMotion(42, Unit.frameSetA, 1);
                                return;
                            case 4:
                                hero.setMotion(48, Unit.frameSetB, -1);
                                return;
                            case 49:
                            case 50:
                                hero.setMotion(6, Unit.frameSetB, -1);
                                return;
                            case 51:
                                hero.setMotion(14, Unit.frameSetB, -1);
                                return;
                            case 52:
                                hero.setMotion(22, Unit.frameSetB, -1);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        switch (status) {
                            case 1:
                                hero.setMotion(39, Unit.frameSetA, 1);
                                return;
                            case 2:
                                hero.setMotion(47, Unit.frameSetA, -1);
                                return;
                            case 3:
                                hero.setMotion(43, Unit.frameSetA, 1);
                                return;
                            case 4:
                                hero.setMotion(48, Unit.frameSetB, -1);
                                return;
                            case 49:
                            case 50:
                                hero.setMotion(7, Unit.frameSetB, -1);
                                return;
                            case 51:
                                hero.setMotion(15, Unit.frameSetB, -1);
                                return;
                            case 52:
                                hero.setMotion(23, Unit.frameSetB, -1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 2: // 向右
                switch (weapon) {
                    case 0:
                        switch (status) {
                            case 1:
                                hero.setMotion(24, Unit.frameSetA, 1);
                                return;
                            case 2:
                                hero.setMotion(32, Unit.frameSetA, -1);
                                return;
                            case 3:
                                hero.setMotion(28, Unit.frameSetA, 1);
                                return;
                            case 4:
                                hero.setMotion(48, Unit.frameSetB, -1);
                                return;
                            case 49:
                            case 50:
                                hero.setMotion(0, Unit.frameSetB, -1);
                                return;
                            case 51:
                                hero.setMotion(8, Unit.frameSetB, -1);
                                return;
                            case 52:
                                hero.setMotion(16, Unit.frameSetB, -1);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (status) {
                            case 1:
                                hero.setMotion(25, Unit.frameSetA, 1);
                                return;
                            case 2:
                                hero.setMotion(33, Unit.frameSetA, -1);
                                return;
                            case 3:
                                hero.setMotion(29, Unit.frameSetA, 1);
                                return;
                            case 4:
                                hero.setMotion(48, Unit.frameSetB, -1);
                                return;
                            case 49:
                            case 50:
                                hero.setMotion(1, Unit.frameSetB, -1);
                                return;
                            case 51:
                                hero.setMotion(9, Unit.frameSetB, -1);
                                return;
                            case 52:
                                hero.setMotion(17, Unit.frameSetB, -1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (status) {
                            case 1:
                                hero.setMotion(26, Unit.frameSetA, 1);
                                return;
                            case 2:
                                hero.setMotion(34, Unit.frameSetA, -1);
                                return;
                            case 3:
                                hero.setMotion(30, Unit.frameSetA, 1);
                                return;
                            case 4:
                                hero.setMotion(48, Unit.frameSetB, -1);
                                return;
                            case 49:
                            case 50:
                                hero.setMotion(2, Unit.frameSetB, -1);
                                return;
                            case 51:
                                hero.setMotion(10, Unit.frameSetB, -1);
                                return;
                            case 52:
                                hero.setMotion(18, Unit.frameSetB, -1);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        switch (status) {
                            case 1:
                                hero.setMotion(27, Unit.frameSetA, 1);
                                return;
                            case 2:
                                hero.setMotion(35, Unit.frameSetA, -1);
                                return;
                            case 3:
                                hero.setMotion(31, Unit.frameSetA, 1);
                                return;
                            case 4:
                                hero.setMotion(48, Unit.frameSetB, -1);
                                return;
                            case 49:
                            case 50:
                                hero.setMotion(3, Unit.frameSetB, -1);
                                return;
                            case 51:
                                hero.setMotion(11, Unit.frameSetB, -1);
                                return;
                            case 52:
                                hero.setMotion(19, Unit.frameSetB, -1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // 把键值转换为内部按键编码
    private short mapKey(int keycode) {
        // Number keys and game actions share codes: 2 or UP, 4 or LEFT, 5 or FIRE, 6 or RIGHT, 8
        // or DOWN. Soft keys are matched by raw key codes from altKeysLeft and altKeysRight.
        // Anything else returns -1, the same value as no key.
        int gameActionCode = getGameAction(keycode);
        if (keycode == Canvas.KEY_NUM0) {
            return BTN_NUM0;
        }
        if (keycode == Canvas.KEY_NUM1) {
            return BTN_NUM1;
        }
        if (keycode != Canvas.KEY_NUM2 && gameActionCode != Canvas.UP) {
            if (keycode == Canvas.KEY_NUM3) {
                return BTN_NUM3;
            }
            if (keycode != Canvas.KEY_NUM4 && gameActionCode != Canvas.LEFT) {
                if (keycode != Canvas.KEY_NUM5 && gameActionCode != Canvas.FIRE) {
                    if (keycode != Canvas.KEY_NUM6 && gameActionCode != Canvas.RIGHT) {
                        if (keycode == Canvas.KEY_NUM7) {
                            return BTN_NUM7;
                        }
                        if (keycode != Canvas.KEY_NUM8 && gameActionCode != Canvas.DOWN) {
                            if (keycode == Canvas.KEY_NUM9) {
                                return BTN_NUM9;
                            }
                            if (keycode == Canvas.KEY_STAR) {
                                return BTN_STAR;
                            }
                            if (keycode == Canvas.KEY_POUND) {
                                return BTN_POUND;
                            }
                            // Soft key codes vary between handsets, so several raw codes are
                            // checked for each side.
                            for (int i = 0; i < altKeysLeft.length; i++) {
                                if (keycode == altKeysLeft[i]) {
                                    return BTN_SOFT_LEFT;
                                }
                            }
                            for (int i = 0; i < altKeysRight.length; i++) {
                                if (keycode == altKeysRight[i]) {
                                    return BTN_SOFT_RIGHT;
                                }
                            }
                            // Unmapped keys clear pressedKey, so they also cancel a held key.
                            return -1;
                        }
                        return BTN_DOWN;
                    }
                    return BTN_RIGHT;
                }
                return BTN_FIRE;
            }
            return BTN_LEFT;
        }
        return BTN_UP;
    }

    public final void run() {
        // Each frame reads input, updates and repaints synchronously, then sleeps to fill 80 ms,
        // so the game runs at most 12.5 frames per second. Slower frames are not made up.
        // pressedKey is written by the key event callbacks and read here without locking.
        while (running) {
            lastTime = System.currentTimeMillis();
            tick += 1L;
            handleInput();
            update();
            repaintNow();
            // 每帧清理一个已移除的单位
            for (int i = 0; i < Stage.units.size(); i++) {
                // Prunes one unit flagged removed from Stage.units per frame, so a burst of deaths
                // is cleared over several frames.
                if (((Unit) Stage.units.elementAt(i)).removed) {
                    System.out.println(i);
                    Stage.units.removeElementAt(i);
                    break;
                }
            }
            // The frame time includes painting, because repaintNow waits for paint to finish.
            frameTime = System.currentTimeMillis() - lastTime;
            // 每帧至少80ms
            if (frameTime < 80L) {
                try {
                    Thread.sleep(80L - frameTime);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    // ========== 载入画面 ==========
    private void drawLoading(Graphics g) {
        // The bar is 55 px wide for progress 0 to 100: at 60 it fills 60*100/100*55/100 = 33 px.
        clearScreen(g, 0);
        g.setColor(0x00FF00);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Anchor 17 is TOP|HCENTER; anchor 65, used elsewhere, is BASELINE|HCENTER.
        g.drawString("载入中", SCREEN_WIDTH / 2, 92, 17);
        drawBar(g, 0xFFFFFF, 0x00FF00, 36, 52, 55, 5, 100, loadProgress);
    }

    // ========== 主菜单 ==========
    private void drawMainMenu(Graphics g) {
        // Shows only the selected option, with an arrow above and below that shift 3 px apart each
        // time blink flips.
        clearScreen(g, 0);
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        drawImagePart(g, logoImage, SCREEN_WIDTH / 2, 40, 0, 0, logoImage.getWidth(), logoImage.getHeight(),
                Graphics.VCENTER | Graphics.HCENTER);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xFD73);
        // Switches on the option code, so new codes need a label here as well as an action in the
        // key handler.
        switch (menuOptions[menuIdx]) {
            case 0:
                g.drawString("开始", SCREEN_WIDTH / 2, 103, 65);
                break;
            case 1:
                // 没有存档时灰色显示
                if (lastLevel == -1) {
                    g.setColor(0x4A795A);
                    g.drawString("继续", SCREEN_WIDTH / 2, 103, 65);
                    g.setColor(0xFD73);
                    break;
                }
                g.drawString("继续", SCREEN_WIDTH / 2, 103, 65);
                break;
            case 2:
                g.drawString("帮助", SCREEN_WIDTH / 2, 103, 65);
                break;
            case 3:
                g.drawString("关于", SCREEN_WIDTH / 2, 103, 65);
                break;
            case 4:
                g.drawString("退出", SCREEN_WIDTH / 2, 103, 65);
                break;
            case 101:
                g.drawString("积分榜", SCREEN_WIDTH / 2, 103, 65);
                break;
            default:
                break;
        }
        // blink flips every fifth frame, about 0.4 s at the 80 ms frame floor.
        if (tick % 5L == 0L) {
            blink = !blink;
        }
        if (blink) {
            dg.fillTriangle(64, 73, 59, 83, 69, 83, 0xFFFF5500);
            dg.fillTriangle(59, 109, 69, 109, 64, 119, 0xFFFF5500);
            return;
        }
        dg.fillTriangle(64, 76, 59, 86, 69, 86, 0xFFFF5500);
        dg.fillTriangle(59, 106, 69, 106, 64, 116, 0xFFFF5500);
    }

    // ========== 闪屏 ==========
    private void drawSplash(Graphics g) {
        // Centres the current logo on white; the second frame also draws logoImages[3] at the
        // top-left.
        clearScreen(g, 0xFFFFFF);
        drawImagePart(g, logoImages[logoFrame], SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0, 0,
                logoImages[logoFrame].getWidth(), logoImages[logoFrame].getHeight(), Graphics.VCENTER | Graphics.HCENTER);
        if (logoFrame == 1) {
            drawImagePart(g, logoImages[3], 0, 0, 0, 0, logoImages[3].getWidth(), logoImages[3].getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // 帮助或关于的文字页
    private void drawTextPage(Graphics g) {
        // Draws the title chosen by textTitle and the current page centred in the text box.
        clearScreen(g, 0);
        g.setColor(0xFD73);
        switch (textTitle) {
            case 1:
                g.drawString("帮助", SCREEN_WIDTH / 2, 0, 17);
                break;
            case 2:
                g.drawString("关于", SCREEN_WIDTH / 2, 0, 17);
                break;
            default:
                break;
        }
        g.setColor(0x00FF00);
        // Align 3 centres each line within lineWidth.
        drawText(g, textPage, boxX, boxY, 3);
    }

    // 关卡开场的滚动文字
    private void drawScrollText(Graphics g) {
        // Draws the scrolling intro on black; each paint moves the text up one pixel.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0x00FF00);
        drawText(g, textPage, boxX, boxY, 4);
    }

    // ========== 帮助菜单 ==========
    private void drawHelpMenu(Graphics g) {
        // Lists all help options and points a cursor at helpIndex. The cursor is placed 5 px below
        // rectY, while the labels start 10 px below.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        clearScreen(g, 0);
        g.setColor(0xFD73);
        final int itemSum = helpOptions.length;
        final int itemHeight = font.getHeight();
        final int spacing = 5;
        final int sepHeight = itemSum * itemHeight + (itemSum - 1) * spacing;
        // The list is centred and then pushed 5 px down to leave room for the title.
        final int rectY = (SCREEN_HEIGHT - sepHeight) / 2 + spacing;
        int textY = rectY + 10;
        g.drawString("帮助", SCREEN_WIDTH / 2, 0, 17);
        for (int i = 0; i < helpOptions.length; i++) {
            switch (helpOptions[i]) {
                case 5:
                    g.drawString("游戏简介", SCREEN_WIDTH / 2, textY, 65);
                    break;
                case 6:
                    g.drawString("游戏指南", SCREEN_WIDTH / 2, textY, 65);
                    break;
                case 7:
                    g.drawString("操作说明", SCREEN_WIDTH / 2, textY, 65);
                    break;
                case 8:
                    g.drawString("制作", SCREEN_WIDTH / 2, textY, 65);
                    break;
                case 102:
                    g.drawString("客服信息", SCREEN_WIDTH / 2, textY, 65);
                    break;
                default:
                    break;
            }
            textY += itemHeight + spacing;
        }
        final int cursorX = 64 - font.stringWidth("一二三四") / 2 - 5;
        // helpIndex selects the row; each row is a font height plus 5 px apart.
        final int cursorY = rectY + helpIndex * (itemHeight + spacing) + 5;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        dg.fillTriangle(cursorX, cursorY, cursorX - 5, cursorY - 5, cursorX - 5, cursorY + 5, 0xFFFF5500);
    }

    private void drawQuestComplete(Graphics g) {
        // Shows the frozen level with a black band and the completion text across the middle.
        drawWorld(g, 0, 0);
        drawHud(g);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 44, SCREEN_WIDTH, 30);
        g.setColor(0x00FF00);
        g.drawString("任务完成", SCREEN_WIDTH / 2, 64, 65);
    }

    private void drawEnding(Graphics g) {
        // endingState 0 shows the win text and 1 the loss text; other values show a blank screen.
        clearScreen(g, 0);
        g.setColor(0xFD73);
        switch (endingState) {
            case 0:
                g.drawString("游戏胜利", SCREEN_WIDTH / 2, 64, 65);
                return;
            case 1:
                g.drawString("游戏失败", SCREEN_WIDTH / 2, 64, 65);
                break;
            default:
                break;
        }
    }

    // ========== 通用方法 ==========
    private static void clearScreen(Graphics g, int color) {
        // Resets the clip to the whole screen before filling, so it clears regardless of earlier
        // clipping.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(color);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private void drawCountLabel(Graphics g, int x, int y, int value) {
        // Draws "X" and the value 8 px to its right, both top-left anchored.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawString("X", x, y, 20);
        drawCount(g, x, y, value);
    }

    private static void drawCount(Graphics g, int x, int y, int value) {
        // Static because it uses only its arguments.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawString(Integer.toString(value), x + 8, y, 20);
    }

    // ========== 关卡结算页面 ==========
    private void drawLevelSummary(Graphics g) {
        // Draws the level statistics. It relies on the templates, hero and images that the level
        // left in place, since resetLevel has not yet run. The motion calls here change the
        // templates' current motion.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        clearScreen(g, 0x5C0915);
        g.setColor(0xFFFFFF);
        g.drawString("时间", 54, 0, 24);
        // Anchor 24 is TOP|RIGHT and 20 TOP|LEFT, so the label and the seconds meet at x 54 and
        // 74.
        g.drawString(Integer.toString(clearedCount[0]) + " 's", 74, 0, 20);

        // 摧毁的方块
        drawFrame(g, trapImage, 5, 30, trapData[2], 20);
        // A column top with its base piece under it stands for destroyed blocks.
        drawFrame(g, trapImage, 5, 30 + trapData[2][3], trapData[0], 20);
        drawCountLabel(g, 5 + trapData[2][2] + 10, 37, clearedCount[1]);
        // 消灭的小怪
        setMonsterAnimation(4, 2, 50, regularMonster);
        // Regular monsters and minions share one count, clearedCount[2].
        setMonsterAnimation(-1, 2, 51, minionMonster);
        regularMonster.drawAt(74, 60, g);
        minionMonster.drawAt(94, 60, g);
        drawCountLabel(g, 104, 42, clearedCount[2]);
        // 消灭的飞行怪
        setMonsterAnimation(3, 2, 52, flyingMonster);
        flyingMonster.drawAt(15, 100, g);
        drawCountLabel(g, 35, 82, clearedCount[3]);
        // 用基础武器消灭的数量
        setHeroAnimation(2, 0, 52);
        // Weapon 0 kills come from clearedCount[5], which updateActors counts whenever the hero
        // held weapon 0.
        hero.drawAt(84, 100, g);
        drawCountLabel(g, 104, 82, clearedCount[5]);

        drawCount(g, 49, 108, currentScore);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The arrow blinks only once input is accepted.
        if (levelWait <= 0) {
            if (tick % 5L == 0L) {
                blink = !blink;
            }
            if (blink) {
                dg.fillTriangle(7, 120, 2, 115, 12, 115, 0xFFFF5500);
            }
        }
    }

    public final void paint(Graphics g) {
        // Draws nothing until ready is set at the end of construction, or for states with no case
        // here.
        if (ready) {
            switch (state) {
                case STATE_SPLASH:
                    drawSplash(g);
                    return;
                case STATE_MAIN_MENU:
                    drawMainMenu(g);
                    return;
                case STATE_MAP_LOADING:
                    drawLoading(g);
                    return;
                case STATE_GAMEPLAY:
                case STATE_DEATH_WAIT:
                    drawWorld(g, 0, 0);
                    drawHud(g);
                    return;
                case STATE_HELP:
                    drawHelpMenu(g);
                    return;
                case STATE_PAUSE_MENU:
                    drawPauseMenu(g);
                    break;
                case STATE_ABOUT_TEXT:
                case STATE_HELP_TEXT:
                    drawTextPage(g);
                    return;
                case STATE_LEVEL_INTRO:
                    drawScrollText(g);
                    return;
                case STATE_QUEST_COMPLETE:
                    drawQuestComplete(g);
                    return;
                case STATE_ENDING:
                    drawEnding(g);
                    return;
                case STATE_LEVEL_SUMMARY:
                    drawLevelSummary(g);
                    return;
                default:
                    break;
            }
        }
    }

    private void repaintNow() {
        // serviceRepaints blocks until paint returns, so logic and drawing never overlap and the
        // loading steps show their progress.
        repaint();
        serviceRepaints();
    }

    public final void keyPressed(int keyCode) {
        // Only the latest key is kept; pressing a second key replaces the first.
        pressedKey = mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Any release clears the key, even if another key is still held.
        pressedKey = -1;
    }

    public final void showNotify() {
        // Clears the key and resumes music when the canvas is shown again; soundOn can still keep
        // it silent.
        pressedKey = -1;
        setMusic(true);
    }

    public final void hideNotify() {
        // Clears the key so the hero does not keep moving while the canvas is hidden.
        pressedKey = -1;
        setMusic(false);
    }

    // min~max之间的随机数
    private static int randomRange(int min, int max) {
        // Returns a value in min..max inclusive: the unsigned shift makes nextInt non-negative,
        // and the modulo folds it into the span. randomRange(0, 9) gives 0 to 9. max must be at
        // least min.
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    // 读取序列帧数据(.sid)
    private short[][] loadFrameData(String dataFileName) {
        // Reads a .sid table: a count byte, then per frame one skipped byte and four little-endian
        // shorts. Any failure returns what was read so far: null if the count could not be read,
        // otherwise an array with zero-filled rows.
        short[][] frames = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(dataFileName));
            byte frameCount = dis.readByte();
            // The count is a signed byte, so tables hold at most 127 frames.
            frames = new short[frameCount][4];
            for (int i = 0; i < frameCount; i++) {
                // The first byte of each frame is not used.
                dis.readByte();
                for (int j = 0; j < 4; j++) {
                    frames[i][j] = readLittleShort(dis);
                }
            }
            dis.close();
            return frames;
        } catch (Exception e) {
        }
        return frames;
    }

    private static byte flipDirection(byte direction) {
        // Any value other than 1 flips to 1.
        if (direction == 1) {
            return 2;
        }
        return 1;
    }

    // 主角是否在怪物视线内(同一侧、前方、无遮挡)
    private boolean canSeeHero(int actorX, int actorY, byte direction, byte side, byte sight) {
        // Tests whether the hero is visible to a monster. Same side first, then the hero must lie
        // on the facing side. Then sight/16 probes step 16 px forward from the monster's x, 25 px
        // above its feet, and fail on a solid cell or block. The result is true once a probe
        // passes the hero's x at hero body height.
        if (side != hero.side) {
            return false;
        }
        switch (direction) {
            case 1:
                if (hero.x > actorX) {
                    return false;
                }
                break;
            case 2:
                if (hero.x < actorX) {
                    return false;
                }
                break;
            default:
                break;
        }
        // The probe count sets the reach. Sight 100 gives 6 probes at 0 to 80 px, so a hero 50 px
        // ahead is seen at the 64 px probe, but one 90 px ahead is not seen.
        int times = sight / 16;
        int testX = actorX;
        int testY = actorY - 25;
        for (int i = 0; i < times; i++) {
            if (hasFlagAtWorld(testX, testY, side) || overlapsBlock(testX, testX + 10, testY, testY, side)) {
                return false;
            }
            switch (direction) {
                case 1:
                    // The probe must have passed the hero and lie within the 30 px above the
                    // hero's feet.
                    if (testX < hero.x && testY < hero.y && testY > hero.y - 30) {
                        return true;
                    }
                    testX -= 16;
                    break;
                case 2:
                    if (testX > hero.x && testY < hero.y && testY > hero.y - 30) {
                        return true;
                    }
                    testX += 16;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    // 区域是否与同一侧的方块重叠
    private boolean overlapsBlock(int x1, int x2, int y1, int y2, byte side) {
        // Tests a rectangle against every 16×16 block on the given side; the first overlap returns
        // true.
        for (int currentBrick = 0; currentBrick < obstacleVector.size(); currentBrick++) {
            Sprite checkBrick = (Sprite) obstacleVector.elementAt(currentBrick);
            if (checkBrick.side == side && rectsOverlap(x1, x2, y1, y2, checkBrick.x, checkBrick.x + 16,
                    checkBrick.y, checkBrick.y + 16)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 绘制图片的一部分
     *
     * @param anchor 锚点: 3=中心, 20=左上
     */
    static void drawImagePart(Graphics g, Image img, int x, int y, int fx, int fy, int fw, int fh, int anchor) {
        // Draws the sub-rectangle (fx, fy, fw, fh) of img by clipping to the destination and
        // offsetting the whole image. Anchor 3 centres the piece on (x, y) and 20 puts its
        // top-left there; any other anchor draws nothing. The clip is left on the piece.
        switch (anchor) {
            case Graphics.VCENTER | Graphics.HCENTER:
                g.setClip(x - fw / 2, y - fh / 2, fw, fh);
                // The image is always drawn top-left anchored, shifted by the frame offset so that
                // only the frame shows through the clip.
                g.drawImage(img, x - fw / 2 - fx, y - fh / 2 - fy, Graphics.TOP | Graphics.LEFT);
                break;
            case Graphics.TOP | Graphics.LEFT:
                g.setClip(x, y, fw, fh);
                g.drawImage(img, x - fx, y - fy, anchor);
                return;
            default:
                break;
        }
    }

    private static void drawFrame(Graphics g, Image img, int x, int y, short[] frame, int anchor) {
        // Unpacks a {x, y, w, h} frame row for drawImagePart.
        drawImagePart(g, img, x, y, frame[0], frame[1], frame[2], frame[3], anchor);
    }

    // ========== 文字绘制 ==========
    private void initText(int lineSpacing) {
        // Mode 0 is the only mode layoutText handles.
        initText(lineSpacing, 0);
    }

    private void initText(int lineSpacing, int mode) {
        // 3 px of leading is added to the font height for every line.
        lineAdvance = lineSpacing + 3;
        textMode = mode;
    }

    // 释放文字
    private void releaseText() {
        // Drops the text and resets scrollPos, so the next scrolling draw starts from its first
        // position.
        textLength = 0;
        textChars = null;
        lineStarts = null;
        pageStarts = null;
        // -1 falls outside the draw's valid range, which makes it restart at lineAdvance.
        scrollPos = -1;
        System.gc();
    }

    // 滚动文字是否已全部滚出
    private boolean isScrollFinished() {
        // The intro counts as finished once scrollPos passes pageHeight + lineHeight - 10, which
        // lets the last lines move out of the box.
        if (scrollPos > pageHeight + lineHeight - 10) {
            return true;
        }
        return false;
    }

    private void drawText(Graphics g, int page, int x, int y, int align) {
        // The alignment given here overrides the one chosen by layoutText.
        textAlign = align;
        drawTextLines(g, page, x, y);
    }

    // align: 3=居中, 4=向上滚动, 其他=左对齐
    private void drawTextLines(Graphics g, int page, int x, int y) {
        // Draws one 1-based page: lines from pageStarts[page-1] up to the line before the next
        // page, or to lineCount on the last page. The do-while always draws at least one line.
        // Empty lines only advance the y position.
        int lineY = y;
        final char[] chars = textChars;
        int line = pageStarts[page - 1];
        // Page and line numbers are 1-based, so the next page's start minus one is this page's
        // last line.
        int lastLine = page < pageCount ? pageStarts[page] - 1 : lineCount;
        Font f = g.getFont();
        switch (textAlign) {
            case 3:
                do {
                    int start = lineStarts[line - 1];
                    int length = lineEnds[line - 1] - start;
                    if (length != 0) {
                        // Centres each line within lineWidth using the widths of the Graphics'
                        // current font.
                        g.drawChars(chars, start, length, x + (lineWidth - f.charsWidth(chars, start, length)) / 2,
                                lineY, 20);
                    }
                    lineY += lineAdvance;
                } while (line++ < lastLine);
                return;
            case 4: {
                // Scrolling ignores the page and draws every line from the first page on, starting
                // one box height below the top and moving up one pixel per paint.
                int scrollLine = pageStarts[0];
                int boxBottom = y + lineHeight;
                // The position grows by one while it is in range and otherwise restarts at
                // lineAdvance. The -1 left by releaseText therefore starts the scroll there.
                if (scrollPos >= 0 && scrollPos <= pageHeight + lineHeight) {
                    scrollPos++;
                } else {
                    scrollPos = lineAdvance;
                }
                // The first line's y is the box bottom minus scrollPos; each later line sits
                // lineAdvance lower.
                int scrollY = boxBottom - scrollPos;
                g.setClip(x, y, lineWidth, lineHeight);
                do {
                    int start = lineStarts[scrollLine - 1];
                    int length = lineEnds[scrollLine - 1] - start;
                    // Only lines whose top lies between one line above the box and the box bottom
                    // are drawn; the clip trims partial ones.
                    if (length != 0 && scrollY > y - lineAdvance && scrollY < boxBottom) {
                        g.drawChars(chars, start, length, x + (lineWidth - f.charsWidth(chars, start, length)) / 2,
                                scrollY, 20);
                    }
                    scrollY += lineAdvance;
                } while (scrollLine++ < lineCount);
                return;
            }
            default:
                do {
                    int start = lineStarts[line - 1];
                    int length = lineEnds[line - 1] - start;
                    if (length != 0) {
                        g.drawChars(chars, start, length, x, lineY, 20);
                    }
                    lineY += lineAdvance;
                } while (line++ < lastLine);
                return;
        }
    }

    // ========== 把文字按宽度切成行, 按高度分页 ==========
    private void layoutText(Font font, int align, int width, int height) {
        // Greedily wraps textChars into lines at most width px wide and groups lines into pages
        // height px tall. "\n" ends a line and "\p" ends the page and starts a paragraph. A
        // backslash followed by anything else stays as text. Temporary arrays cap layout at 100
        // lines, 30 pages and 100 paragraphs; more throws.
        if (this.textChars == null) {
            throw new NullPointerException();
        }
        lineWidth = width;
        lineHeight = height;
        final char[] t = textChars;
        this.textAlign = align;
        // Fixed work arrays; the results are copied out at their exact lengths below.
        int[] ls = new int[100];          // 行的起始位置
        int[] le = new int[100];          // 行的结束位置
        int[] pages = new int[30];        // 每页的起始行
        int[] paragraphs = new int[100];  // 段落的起始页
        int lineIdx = 0;
        int pageIdx = 0;
        int j = 0;
        int paragraphIdx = 0;
        int y = height;
        int i = this.textLength;
        boolean newLine = false;
        boolean newPara = true;
        if (textMode == 0) {
            while (j < i) {
                ls[lineIdx++] = j;
                // 本页已满, 开始新的一页
                if (y >= height) {
                    // Pages store the 1-based number of their first line. y starts at height, so
                    // the first line always opens page 1.
                    pages[pageIdx++] = lineIdx;
                    // y restarts at the font height. With a 13 px font the lines start at y 13,
                    // 29, 45 and so on, and the seventh would be at 109 ≥ 101, so a 101 px box
                    // holds six lines.
                    y = lineAdvance - 3;
                    if (newPara) {
                        paragraphs[paragraphIdx++] = pageIdx;
                        newPara = false;
                    }
                }
                // Adds characters while the running width, including the next character, stays
                // under width.
                for (int w = font.charWidth(t[j]); w < width && j < i; w += font.charWidth(t[j < i ? j : i - 1])) {
                    char c = t[j++];
                    // Escapes are two characters, a backslash then 'n' or 'p', and both are
                    // consumed.
                    if (c == '\\') {
                        char next = t[j];
                        // \n 换行
                        if (next == escapeChars[0]) {
                            j++;
                            newLine = true;
                            break;
                        }
                        // \p 换页
                        if (next == escapeChars[1]) {
                            j++;
                            newLine = true;
                            // Forcing y to height makes the next line open a new page, and newPara
                            // records that page as a paragraph start.
                            y = height;
                            newPara = true;
                            break;
                        }
                    }
                }
                // After an escape, j has passed both escape characters, so the line ends two
                // characters earlier and excludes them.
                le[lineIdx - 1] = newLine ? j - 2 : j;
                newLine = false;
                y += lineAdvance;
            }
        }
        // Trims each work array to the used length.
        this.lineStarts = new int[lineIdx];
        System.arraycopy(ls, 0, lineStarts, 0, lineIdx);
        this.lineEnds = new int[lineIdx];
        System.arraycopy(le, 0, lineEnds, 0, lineIdx);
        this.pageStarts = new int[pageIdx];
        System.arraycopy(pages, 0, this.pageStarts, 0, pageIdx);
        this.paragraphStarts = new int[paragraphIdx];
        System.arraycopy(paragraphs, 0, this.paragraphStarts, 0, paragraphIdx);
        lineCount = lineIdx;
        pageCount = pageIdx;
        // The full height of the laid-out text plus 10, used by the scroll-finished test.
        pageHeight = this.lineAdvance * lineIdx + 10;
    }

    private void loadText(String file, int tag) {
        // No suffix is passed, so tag 5 cannot be loaded through this overload.
        loadText(file, tag, null);
    }

    // ========== 从文件中取出标签</tag>与</tag>之间的文字 ==========
    private void loadText(String file, int tag, String suffix) {
        try {
            // String's class loader finds the file by its absolute resource path.
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(file));
            int targetLength = tagNames[tag].length;
            char[] target;
            // Only tag 5 takes a suffix: 'D' plus the level number, so level index 1 matches
            // "</D2>".
            if (tag == 5) {
                int tagLength = targetLength;
                targetLength += suffix.length();
                target = new char[targetLength];
                System.arraycopy(tagNames[tag], 0, target, 0, tagLength);
                char[] tmp = suffix.toCharArray();
                System.arraycopy(tmp, 0, target, tagLength, tmp.length);
            } else {
                target = new char[targetLength];
                System.arraycopy(tagNames[tag], 0, target, 0, targetLength);
            }
            // Tag names longer than 10 characters and sections longer than 1024 characters
            // overflow these buffers and throw.
            char[] targetBuff = new char[10];
            char[] contentBuff = new char[1024];
            int targetIdx = 0;
            int contentIdx = 0;
            boolean keepReading = false;
            boolean readComplete = false;
            boolean hasContent = false;
            // 跳过文件开头的字节序标记
            readChar(in);
            // Both the start and the end of a section are written as the same "</tag>" marker.
            // Text between the first and second match is kept, without CR and LF. Reading stops at
            // the second match or at end of file.
            try {
                while (true) {
                    char c;
                    if ((c = readChar(in)) != '\n' && c != '\r') {
                        // A '<' not followed by '/' is dropped, and the character after it is
                        // treated as content.
                        if (c == '<') {
                            if ((c = readChar(in)) == '/') {
                                do {
                                    targetBuff[targetIdx++] = readChar(in);
                                } while (targetBuff[targetIdx - 1] != '>');
                                // A marker matches only when its length equals the target's and
                                // every character agrees, so "</D12>" does not match "D1".
                                if (--targetIdx == targetLength) {
                                    for (int j = 0; j < targetIdx; j++) {
                                        if (targetBuff[j] != target[j]) {
                                            targetIdx = 0;
                                            break;
                                        }
                                    }
                                    // The first match starts collection and the second marks it
                                    // complete.
                                    if (targetIdx != 0) {
                                        if (keepReading) {
                                            readComplete = true;
                                        } else {
                                            keepReading = true;
                                        }
                                    }
                                }
                                targetIdx = 0;
                            }
                        } else if (keepReading) {
                            // Content starts with the first ordinary character after the opening
                            // marker.
                            hasContent = true;
                        }
                        // Collection stops before the character that ends the closing marker is
                        // stored.
                        if (keepReading && hasContent) {
                            if (readComplete) {
                                break;
                            }
                            contentBuff[contentIdx++] = c;
                        }
                    }
                }
            } catch (EOFException e) {
            }
            in.close();
            this.textChars = null;
            // The text length is the number of characters collected. A missing section gives zero,
            // and layoutText then produces no lines.
            this.textLength = contentIdx;
            this.textChars = new char[textLength];
            System.arraycopy(contentBuff, 0, this.textChars, 0, this.textLength);
            System.gc();
        } catch (IOException e) {
            // I/O failures surface as IllegalArgumentException, so a missing file fails loudly to
            // the caller.
            throw new IllegalArgumentException();
        }
    }

    // 读取一个小端序的UTF-16字符
    private static char readChar(DataInputStream dis) throws IOException {
        // Reads one UTF-16 little-endian character: bytes 0x41, 0x00 give 'A'. A missing byte in
        // either position throws EOFException, which loadText treats as the end of the file.
        int ch1 = dis.read();
        int ch2 = dis.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        // The second byte is the high byte.
        return (char) ((ch2 << 8) + ch1);
    }

    // ========== 地图 ==========
    private void releaseMap() {
        // After this every map query fails until the next loadMap.
        tileSheets = null;
        tileInfo = null;
        mapLayers = null;
        System.gc();
    }

    // totalLayers: 地图总层数, tileLayers: 图块层数, collision: 保存标记位的层
    private void loadMap(String path, int totalLayers, int tileLayers, int collision) {
        try {
            // Accepts at most 15 flag layers, the bits hasFlag can test, and requires the flag
            // layer to be a drawable one. Bad arguments print a stack trace and return with the
            // map unset.
            if (totalLayers - tileLayers <= 15 && collision < tileLayers && totalLayers >= 0 && tileLayers >= 0
                    && collision >= 0) {
                this.collisionLayer = collision;
                this.totalLayerCount = totalLayers;
                this.layerCount = tileLayers;
                mapStream = new DataInputStream(getClass().getResourceAsStream(path));
                // The 10-byte file header is skipped unread.
                mapStream.skipBytes(10);
                // Per sheet: one skipped byte, a name length byte, six skipped bytes, then the
                // name as UTF-16 little-endian shorts. The pixels load from "/name.pixels".
                short tileSheetCount = readByteAsShort(mapStream);
                tileSheets = new short[tileSheetCount][][];
                for (int i = 0; i < tileSheetCount; i++) {
                    String name = "";
                    mapStream.skipBytes(1);
                    short namePathLength = readByteAsShort(mapStream);
                    mapStream.skipBytes(6);
                    for (int j = 0; j < namePathLength; j++) {
                        name += (char) readLittleShort(mapStream);
                    }
                    // Each sheet is loaded right away, in file order, so sheet numbers in cells
                    // index tileSheets directly.
                    loadTiles("/" + name + ".pixels", i);
                }
                // tileInfo's pair count is a little-endian short, followed by the pairs
                // themselves.
                tileInfo = new short[readLittleShort(mapStream)][2];
                for (int i = 0; i < tileInfo.length; i++) {
                    tileInfo[i][0] = readLittleShort(mapStream);
                    tileInfo[i][1] = readLittleShort(mapStream);
                }
                // One byte separates the table from the layers.
                mapStream.skip(1L);
                mapLayers = new short[this.layerCount][][];
                for (int i = 0; i < this.layerCount; i++) {
                    short layerType = readByteAsShort(mapStream);
                    mapLayers[i] = new short[2][];
                    // A tile layer header holds three indexes into tileInfo: origin, tile size,
                    // rows and columns. Each cell then has a skipped byte, a sheet byte and a
                    // frame index.
                    if ((layerType & 0xf0) == LAYER_TYPE_TILE) {
                        mapLayers[i][0] = new short[4];
                        mapLayers[i][0][0] = 1;
                        for (int j = 0; j < 3; j++) {
                            mapLayers[i][0][j + 1] = readLittleShort(mapStream);
                        }
                        short cellCount = readLittleShort(mapStream);
                        // 标记层每格多存一个标记位
                        if (i == this.collisionLayer) {
                            // The flag layer keeps a third short per cell for flags, which starts
                            // at 0 and is filled from the remaining layers below.
                            mapLayers[i][1] = new short[3 * cellCount];
                            int k = 0;
                            for (int j = 0; j < cellCount; j++) {
                                mapStream.skip(1L);
                                mapLayers[i][1][k++] = readByteAsShort(mapStream);
                                mapLayers[i][1][k++] = readLittleShort(mapStream);
                                mapLayers[i][1][k++] = 0;
                            }
                        } else {
                            mapLayers[i][1] = new short[2 * cellCount];
                            int k = 0;
                            for (int j = 0; j < cellCount; j++) {
                                mapStream.skip(1L);
                                mapLayers[i][1][k++] = readByteAsShort(mapStream);
                                mapLayers[i][1][k++] = readLittleShort(mapStream);
                            }
                        }
                    } else if ((layerType & 0xf0) == LAYER_TYPE_RECT) {
                        // A rect layer header holds origin and size indexes. Each rect stores a
                        // sheet byte and three tileInfo indexes: position, frame and size.
                        mapLayers[i][0] = new short[3];
                        mapLayers[i][0][0] = 2;
                        for (int j = 0; j < 2; j++) {
                            mapLayers[i][0][j + 1] = readLittleShort(mapStream);
                        }
                        short rectCount = readLittleShort(mapStream);
                        mapLayers[i][1] = new short[4 * rectCount];
                        int k = 0;
                        for (int j = 0; j < rectCount; j++) {
                            mapStream.skip(1L);
                            mapLayers[i][1][k++] = readByteAsShort(mapStream);
                            mapLayers[i][1][k++] = readLittleShort(mapStream);
                            mapLayers[i][1][k++] = readLittleShort(mapStream);
                            mapLayers[i][1][k++] = readLittleShort(mapStream);
                        }
                    }
                }
                // 其余各层合并为标记层上的位
                for (int i = 0; i < this.totalLayerCount - this.layerCount; i++) {
                    // Each remaining layer contributes one bit. Cell j of that layer sets bit i on
                    // cell j of the flag layer whenever its sheet byte is not 255, so these layers
                    // must list their cells in the same order as the flag layer.
                    mapStream.skip(7L);
                    short cellCount = readLittleShort(mapStream);
                    for (int j = 0; j < cellCount; j++) {
                        mapStream.skip(1L);
                        // 255 is the empty-cell sheet value, matching the check in drawLayer.
                        if (readByteAsShort(mapStream) != 255) {
                            // Adding is the same as setting here, because each bit is added at
                            // most once per cell.
                            mapLayers[this.collisionLayer][1][j * 3 + 2] += intPow(2, i);
                        }
                        mapStream.skip(2L);
                    }
                }
                mapStream.close();
                System.gc();
                return;
            }
            // Reached when the argument checks fail; the catch below prints it and returns.
            throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            // Fields set before the failure stay as they are; callers do not check.
            e.printStackTrace();
            return;
        } catch (IOException ioe) {
            // A read failure prints a message and returns, leaving a partly loaded map.
            System.out.println("fuck, call Kim");
            return;
        }
    }

    private boolean clearFlagAtWorld(int x, int y, int flag) {
        // Converts world coordinates to a cell through the layer origin and tile size, then clears
        // the bit.
        return clearFlag((y - getLayerOriginY(collisionLayer)) / getTileHeight(collisionLayer),
                (x - getLayerOriginX(collisionLayer)) / getTileWidth(collisionLayer), flag);
    }

    private boolean clearFlag(int i, int j, int flag) {
        // Clears one flag bit on a cell. Out-of-range cells or flags return false and change
        // nothing.
        if (i >= 0 && i < getLayerRows(collisionLayer) && j >= 0 && j < getLayerCols(collisionLayer) && flag >= 0
                && flag < 15) {
            // The flag word sits at (cols × i + j) × 3 + 2. With 40 columns, cell (2, 5) is at
            // 255, so its flags are at 257.
            int index = getLayerCols(collisionLayer) * 3 * i + j * 3;
            mapLayers[collisionLayer][1][index + 2] &= ~intPow(2, flag);
            return true;
        }
        return false;
    }

    private boolean hasFlag(int i, int j, int flag) {
        // Out-of-range cells and flags 15 and above test false, so the space around the map is
        // empty: no ground, walls or ladders.
        if (i >= 0 && i < getLayerRows(collisionLayer) && j >= 0 && j < getLayerCols(collisionLayer) && flag >= 0
                && flag < 15) {
            int index = getLayerCols(collisionLayer) * 3 * i + j * 3;
            if ((mapLayers[collisionLayer][1][index + 2] & intPow(2, flag)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean hasFlagAtWorld(int x, int y, int flag) {
        // The integer division truncates toward zero, so with origin 0 and 16 px tiles, x from -15
        // to -1 still maps to column 0.
        return hasFlag((y - getLayerOriginY(collisionLayer)) / getTileHeight(collisionLayer),
                (x - getLayerOriginX(collisionLayer)) / getTileWidth(collisionLayer), flag);
    }

    // 标记层上一格的全部标记位, 越界为0
    private short getCellValue(int i, int j) {
        // Out-of-range cells return 0, no flags, so the upward column counts end at the map's top.
        if (i >= 0 && i < getLayerRows(collisionLayer) && j >= 0 && j < getLayerCols(collisionLayer)) {
            int index = getLayerCols(collisionLayer) * 3 * i + j * 3;
            return mapLayers[collisionLayer][1][index + 2];
        }
        return 0;
    }

    // 地图层宽度(像素)
    private short getLayerSize(int i) {
        // The width in pixels: tile width × columns for a tile layer, or the stored width for a
        // rect layer. 80 columns of 16 px give 1280. Other types return -1.
        switch (getLayerType(i)) {
            case 1:
                return (short) (getTileWidth(i) * getLayerCols(i));
            case 2:
                return tileInfo[mapLayers[i][0][2]][0];
            default:
                return -1;
        }
    }

    private short getLayerRows(int i) {
        // The rows/cols pair stores rows in [0] and columns in [1]. Non-tile layers return -1,
        // which stops the scan loops.
        if (getLayerType(i) == 1) {
            return tileInfo[mapLayers[i][0][3]][0];
        }
        return -1;
    }

    private short getLayerCols(int i) {
        // Columns also set the row stride of the cell arrays.
        if (getLayerType(i) == 1) {
            return tileInfo[mapLayers[i][0][3]][1];
        }
        return -1;
    }

    private short getTileWidth(int i) {
        // Tile width and height come from the size pair in header slot [2].
        if (getLayerType(i) == 1) {
            return tileInfo[mapLayers[i][0][2]][0];
        }
        return -1;
    }

    private short getTileHeight(int i) {
        if (getLayerType(i) == 1) {
            return tileInfo[mapLayers[i][0][2]][1];
        }
        return -1;
    }

    // 1=图块层 2=矩形层
    private short getLayerType(int i) {
        // Reads the type stored in the header's first slot: 1 tile, 2 rect.
        return mapLayers[i][0][0];
    }

    private short getLayerOriginX(int i) {
        // The origin pair comes from header slot [1].
        return tileInfo[mapLayers[i][0][1]][0];
    }

    private short getLayerOriginY(int i) {
        return tileInfo[mapLayers[i][0][1]][1];
    }

    // 绘制一个地图层(只画裁剪区内的部分)
    private void drawLayer(Graphics g, int layer) {
        // Draws only the part of a layer that meets the current clip, which is in world
        // coordinates inside drawWorld. Tile layers are drawn as opaque 444 pixels and rect layers
        // with 4444 alpha. The clip is restored at the end.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        switch (getLayerType(layer)) {
            case 1: {
                int sy = 0;
                int ey;
                // From the clip, works out the visible rows and columns. With origin 0, 16 px
                // tiles and a clip at x 100, width 128: sx = 6 and ex = 228/16 + 1 = 15, so
                // columns 6 to 14 are drawn, the first at x 96. The ends are clamped to the layer
                // size.
                if (getLayerOriginY(layer) < oy) {
                    sy = (oy - getLayerOriginY(layer)) / getTileHeight(layer);
                    ey = (oy - getLayerOriginY(layer) + oh) / getTileHeight(layer) + 1;
                } else {
                    ey = oh / getTileHeight(layer) + 1;
                }
                if (ey > getLayerRows(layer)) {
                    ey = getLayerRows(layer);
                }
                int sx = 0;
                int ex;
                if (getLayerOriginX(layer) < ox) {
                    sx = (ox - getLayerOriginX(layer)) / getTileWidth(layer);
                    ex = (ox - getLayerOriginX(layer) + ow) / getTileWidth(layer) + 1;
                } else {
                    ex = ow / getTileWidth(layer) + 1;
                }
                if (ex > getLayerCols(layer)) {
                    ex = getLayerCols(layer);
                }
                int baseX = getLayerOriginX(layer) + sx * getTileWidth(layer);
                int baseY = getLayerOriginY(layer) + sy * getTileHeight(layer);
                int ux = baseX;
                int uy = baseY;
                for (int i = sy; i < ey; i++) {
                    for (int j = sx; j < ex; j++) {
                        // Sheet 255 marks an empty cell.
                        if (getTileData(i, j, layer, DATA_SHEET) != 255) {
                            drawPixelBlock(dg, tileSheets[getTileData(i, j, layer, DATA_SHEET)][1], ux, uy,
                                    getTileData(i, j, layer, DATA_FRAME_X), getTileData(i, j, layer, DATA_FRAME_Y),
                                    getTileWidth(layer), getTileHeight(layer), 0, false,
                                    tileSheets[getTileData(i, j, layer, DATA_SHEET)][0][0]);
                        }
                        ux += getTileWidth(layer);
                    }
                    ux = baseX;
                    uy += getTileHeight(layer);
                }
                break;
            }
            case 2:
                // Each rect takes four shorts, so the rect count is the array length / 4.
                for (int i = 0; i < mapLayers[layer][1].length / 4; i++) {
                    int rx = getRectData(layer, i, DATA_POS_X) + getLayerOriginX(layer);
                    int ry = getRectData(layer, i, DATA_POS_Y) + getLayerOriginY(layer);
                    short rw = getRectData(layer, i, DATA_WIDTH);
                    short rh = getRectData(layer, i, DATA_HEIGHT);
                    // Rects that do not meet the clip are skipped.
                    if (rx <= ox + ow && rx + rw >= ox && ry <= oy + oh && ry + rh >= oy) {
                        short fx = getRectData(layer, i, DATA_FRAME_X);
                        short fy = getRectData(layer, i, DATA_FRAME_Y);
                        short sheet = getRectData(layer, i, DATA_SHEET);
                        drawPixelBlock(dg, tileSheets[sheet][1], rx, ry, fx, fy, rw, rh, 0, true,
                                tileSheets[sheet][0][0]);
                    }
                }
                break;
            default:
                break;
        }
        // Restores the clip that the pixel draws may have changed.
        g.setClip(ox, oy, ow, oh);
    }

    private void loadTiles(String fileName, int index) {
        // A failed load stores null, and it fails later when that sheet is drawn.
        tileSheets[index] = loadPixelTable(fileName);
    }

    private static short readByteAsShort(DataInputStream dis) throws IOException {
        // Returns 0..255, reading the byte as unsigned.
        return (short) dis.readUnsignedByte();
    }

    private static short readLittleShort(DataInputStream dis) throws IOException {
        // Little-endian: bytes 0x34, 0x12 give 0x1234. Values from 0x8000 up come back negative
        // once cast to short.
        byte[] buf = new byte[2];
        dis.readFully(buf, 0, 2);
        return (short) (buf[0] & 0xff | buf[1] << 8 & 0xff00);
    }

    // 图块层一格的数据
    private short getTileData(int i, int j, int layerIndex, int dataType) {
        // Looks up a tile layer cell's sheet or frame position. The cell stride is 3 on the flag
        // layer and 2 elsewhere: with 40 columns, cell (1, 3) of a plain layer starts at 80 + 6 =
        // 86. Non-tile layers return -1 and unknown selectors -2.
        if (getLayerType(layerIndex) != 1) {
            return -1;
        }
        int index;
        // The stride must match the layout loadMap used for this layer.
        if (layerIndex == collisionLayer) {
            index = getLayerCols(layerIndex) * 3 * i + j * 3;
        } else {
            index = getLayerCols(layerIndex) * 2 * i + j * 2;
        }
        switch (dataType) {
            case DATA_SHEET:
                return mapLayers[layerIndex][1][index];
            case DATA_FRAME_X:
                return tileInfo[mapLayers[layerIndex][1][index + 1]][0];
            case DATA_FRAME_Y:
                return tileInfo[mapLayers[layerIndex][1][index + 1]][1];
            default:
                return -2;
        }
    }

    // 矩形层一块的数据
    private short getRectData(int layerIndex, int i, int dataType) {
        // Reads a rect's sheet directly and its position, frame and size through tileInfo indexes.
        // Non-rect layers and unknown selectors return -1.
        if (getLayerType(layerIndex) != 2) {
            return -1;
        }
        switch (dataType) {
            case DATA_SHEET:
                return mapLayers[layerIndex][1][i * 4];
            case DATA_FRAME_X:
                return tileInfo[mapLayers[layerIndex][1][i * 4 + 2]][0];
            case DATA_FRAME_Y:
                return tileInfo[mapLayers[layerIndex][1][i * 4 + 2]][1];
            case DATA_POS_X:
                return tileInfo[mapLayers[layerIndex][1][i * 4 + 1]][0];
            case DATA_POS_Y:
                return tileInfo[mapLayers[layerIndex][1][i * 4 + 1]][1];
            case DATA_WIDTH:
                return tileInfo[mapLayers[layerIndex][1][i * 4 + 3]][0];
            case DATA_HEIGHT:
                return tileInfo[mapLayers[layerIndex][1][i * 4 + 3]][1];
            default:
                return -1;
        }
    }

    private static int intPow(int a, int b) {
        // Integer power for flag masks: intPow(2, 13) = 8192. b = 0 returns 1, and a negative b
        // returns a unchanged.
        int i = a;
        if (b == 0) {
            return 1;
        }
        for (int j = 0; j < b - 1; j++) {
            i *= a;
        }
        return i;
    }

    // 像素格式: 4444=带透明的ARGB, 444=RGB
    private static void drawPixelBlock(DirectGraphics dg, short[] pixels, int xDest, int yDest, int xSrc, int ySrc,
                                       int srcWidth, int srcHeight, int manipulation, boolean hasAlpha, int width) {
        // The source offset is ySrc × sheet width + xSrc, and the scan length is the sheet width.
        // A sheet 64 px wide with a frame at (16, 32) starts at 32×64 + 16 = 2064.
        if (hasAlpha) {
            // 4444 and 444 are the DirectGraphics formats for 16-bit ARGB with 4-bit alpha and
            // 12-bit RGB.
            dg.drawPixels(pixels, true, ySrc * width + xSrc, width, xDest, yDest, srcWidth, srcHeight, manipulation,
                    4444);
            return;
        }
        dg.drawPixels(pixels, false, ySrc * width + xSrc, width, xDest, yDest, srcWidth, srcHeight, manipulation, 444);
    }

    // 读取图块像素(.pixels): [0]={宽, 高}, [1]=像素
    private short[][] loadPixelTable(String path) {
        // Reads a .pixels file: width and height as little-endian shorts, then width × height
        // pixels. Returns {{width, height}, pixels}, or null on any failure.
        short[][] pixelTable;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            short width = readLittleShort(in);
            short height = readLittleShort(in);
            pixelTable = new short[2][];
            pixelTable[0] = new short[2];
            // The pixel array is allocated before reading, so a short file throws and returns
            // null.
            pixelTable[1] = new short[width * height];
            pixelTable[0][0] = width;
            pixelTable[0][1] = height;
            for (int i = 0; i < pixelTable[1].length; i++) {
                pixelTable[1][i] = readLittleShort(in);
            }
            in.close();
        } catch (Exception e) {
            // Returns null for any exception, including a missing resource.
            return null;
        }
        System.gc();
        return pixelTable;
    }
}
