import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 载入的单位和它们的图片.
 *
 * A unit file (.sfb) is read with DataInputStream, so numbers are big-endian:
 * <pre>
 * byte  sheet count, then per sheet its image path (writeUTF)
 * three motion tables, A, B and C in that order, each:
 *   byte  motion count; motions are numbered from 0 in file order, then per motion:
 *     byte  frame count, then per frame:
 *       byte  sheet index
 *       short source x, y, width, height in that sheet
 *       short x and y of the frame's top-left relative to the unit's x, y
 * </pre>
 */
public final class Stage {

    /** 每个loadUnit和Unit.copy生成的单位 */
    public static final Vector units = new Vector();
    /** 路径 -> 图片 */
    private static final Hashtable images = new Hashtable();

    private Stage() {
    }

    // 每张图只载入一次
    public static void loadImage(String path) {
        if (images.get(path) == null) {
            try {
                images.put(path, Image.createImage(path));
            } catch (IOException e) {
            }
        }
    }

    public static Image getImage(String path) {
        return (Image) images.get(path);
    }

    // 读出单位文件, 返回模板; 图片在finishLoading中载入
    public static Unit loadUnit(String path) {
        try {
            InputStream in = Stage.class.getResourceAsStream(path);
            if (in == null) {
                throw new IOException(path);
            }
            DataInputStream dis = new DataInputStream(in);
            String[] sheetNames = new String[dis.readByte()];
            for (int i = 0; i < sheetNames.length; i++) {
                sheetNames[i] = dis.readUTF();
            }
            short[][][][] motions = new short[3][][][];
            for (int t = 0; t < motions.length; t++) {
                motions[t] = new short[dis.readByte()][][];
                for (int m = 0; m < motions[t].length; m++) {
                    motions[t][m] = new short[dis.readByte()][7];
                    for (int f = 0; f < motions[t][m].length; f++) {
                        motions[t][m][f][0] = dis.readByte();
                        for (int k = 1; k < 7; k++) {
                            motions[t][m][f][k] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
            Unit unit = new Unit(sheetNames, new Image[sheetNames.length], motions);
            units.addElement(unit);
            return unit;
        } catch (IOException e) {
            // A missing or short unit file fails loudly, as a missing text file does.
            throw new IllegalArgumentException(path);
        }
    }

    // 载入单位文件用到而还没载入的图片, 交给各单位
    public static void finishLoading() {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            for (int j = 0; j < unit.sheetNames.length; j++) {
                loadImage(unit.sheetNames[j]);
                unit.sheets[j] = getImage(unit.sheetNames[j]);
            }
        }
    }

    public static void reset() {
        units.removeAllElements();
        images.clear();
    }

    // 每个单位的动作走一帧
    public static void update() {
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).update();
        }
    }
}
