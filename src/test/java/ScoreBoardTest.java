import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The score board: local top five, sign-up, upload and ranking against the stand-in server. */
public class ScoreBoardTest {

    private static final int PORT = 18089;
    private static final String SERVER = "http://127.0.0.1:" + PORT + "/";

    private HttpServer server;

    @Before
    public void startServerAndPhone() throws Exception {
        server = ScoreServer.start(PORT);
        System.setProperty("score.server", SERVER);
        Phone.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The board last shown: a form or an alert may stand in front of it. */
    private static Object board;

    private static Object board() throws Exception {
        Object shown = Phone.shown();
        if (shown.getClass().getName().equals("ScoreCanvas")) {
            board = shown;
        }
        return board;
    }

    private static int state() throws Exception {
        return Phone.num(board(), "state");
    }

    private static String line(int i) throws Exception {
        return ((String[]) Phone.get(board(), "lines"))[i];
    }

    /** One key on the board, waiting until its loop has read it. */
    private static void key(int key) throws Exception {
        final Object board = board();
        assertEquals(board, Phone.shown());
        Phone.press(board, key);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(board, "keyCode") == 0;
            }
        }, 1000);
        Thread.sleep(150);
    }

    /** Waits for the board to reach a state. */
    private static void waitBoard(final int state) throws Exception {
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.shown().getClass().getName().equals("ScoreCanvas") && state() == state;
            }
        }, 5000));
    }

    /** Types into the form's field and presses 确定, as the player's soft key does. */
    private static void fill(String field, String text) throws Exception {
        final Object board = board();
        Form form = (Form) Phone.get(board, "form");
        ((TextField) Phone.get(board, field)).setString(text);
        board.getClass().getMethod("commandAction", Command.class, Displayable.class)
                .invoke(board, Phone.get(board, "okCommand"), form);
        // the board comes back, or an alert stands in front of the form
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return Phone.shown() == board || Phone.shown() instanceof Alert;
            }
        }, 2000);
    }

    /** Moves the board's cursor to an entry with right, then fires. */
    private static void choose(int selection) throws Exception {
        while (Phone.num(board(), "selection") != selection) {
            key(Phone.RIGHT);
        }
        key(Phone.FIRE);
    }

    /** Loses on the thorns of level 2 with a score and fires on 游戏失败: the board comes up. */
    private static void loseWith(int score) throws Exception {
        Phone.continueAt(1, score);
        Phone.walkTo(40);
        assertTrue(Phone.waitState(24, 10000));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return Phone.shown().getClass().getName().equals("ScoreCanvas");
            }
        }, 3000));
    }

    /** 积分榜 in the main menu. */
    private static void openFromMenu() throws Exception {
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        waitBoard(0);
    }

    private static String get(String address) throws Exception {
        InputStream in = new URL(SERVER + address).openStream();
        byte[] buffer = new byte[1000];
        int length = in.read(buffer);
        in.close();
        return new String(buffer, 0, length);
    }

    @Test
    public void aRankingScoreEntersTheLocalTableUnderTheTypedNameAndStays() throws Exception {
        loseWith(500);
        assertEquals(1, state());
        key(Phone.FIRE);
        fill("nameField", "Tester1");
        waitBoard(1);
        choose(1);
        waitBoard(0);
        assertEquals("Tester1", ((String[]) Phone.get(board(), "names"))[0]);
        // after a restart the menu's 积分榜 shows the same table
        Phone.start();
        openFromMenu();
        assertEquals("Tester1", ((String[]) Phone.get(board(), "names"))[0]);
        assertEquals(Phone.num("lastScore"), Integer.parseInt(((String[]) Phone.get(board(), "scores"))[0]));
        // the right soft key goes back to the game's menu
        key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return Phone.shown() == Phone.game;
            }
        }, 2000));
        assertEquals(1, Phone.num("state"));
    }

    @Test
    public void anEmptyNameOrOneWithOtherCharactersGetsTheAlertAndChangesNothing() throws Exception {
        loseWith(300);
        Object name = Phone.get(board(), "userName");
        key(Phone.FIRE);
        fill("nameField", "");
        assertTrue(Phone.shown() instanceof Alert);
        fill("nameField", "ab c!");
        assertTrue(Phone.shown() instanceof Alert);
        assertEquals(name, Phone.get(board(), "userName"));
    }

    @Test
    public void signUpAndUploadAnswerWithTheServersWord() throws Exception {
        // the addresses the server is asked for
        final List<String> addresses = new ArrayList<String>();
        final ScoreServer scores = new ScoreServer();
        server.removeContext("/");
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                addresses.add(exchange.getRequestURI().toString());
                scores.handle(exchange);
            }
        });
        get("signup.aspx?&userName=taken&userPass=1");
        addresses.clear();
        loseWith(400);
        // skip the local table, then 上传 opens the name and password screen
        key(Phone.SOFT_RIGHT);
        waitBoard(0);
        choose(0);
        waitBoard(2);
        choose(0);
        fill("nameField", "taken");
        choose(1);
        fill("passField", "2468");
        choose(3);
        waitBoard(9);
        assertEquals("已被使用，", line(1));
        key(Phone.FIRE);
        waitBoard(2);
        choose(2);
        waitBoard(8);
        assertEquals("用户名未注册", line(0));
        key(Phone.FIRE);
        waitBoard(2);
        choose(0);
        fill("nameField", "newcomer");
        choose(3);
        waitBoard(9);
        assertEquals("您的用户名为：", line(0));
        assertEquals("newcomer", line(1));
        key(Phone.FIRE);
        waitBoard(2);
        choose(2);
        waitBoard(8);
        assertEquals("上传成功！", line(0));
        assertEquals("目前排名：1", line(3));
        key(Phone.FIRE);
        waitBoard(0);
        // the game sends the password in the request body, never in an address
        assertEquals(4, addresses.size());
        for (String address : addresses) {
            assertFalse(address, address.contains("2468"));
        }
    }

    @Test
    public void downloadShowsTheRankingAndPagesIt() throws Exception {
        for (int i = 1; i <= 3; i++) {
            get("signup.aspx?&userName=player" + i + "&userPass=1");
            get("recvGS.aspx?gameId=104&userName=player" + i + "&userPass=1&userScore=" + i * 100);
        }
        openFromMenu();
        key(Phone.FIRE);
        waitBoard(7);
        assertEquals("1", line(0));
        assertEquals("player3", line(1));
        assertEquals("300", line(2));
        assertEquals("player1", line(7));
        key(Phone.DOWN);
        assertEquals(1, Phone.num(board(), "page"));
        key(Phone.UP);
        assertEquals(0, Phone.num(board(), "page"));
        key(Phone.FIRE);
        waitBoard(0);
    }

    @Test
    public void withTheServerStoppedEachPathSaysTheNetworkFailed() throws Exception {
        server.stop(0);
        openFromMenu();
        key(Phone.FIRE);
        waitBoard(7);
        assertEquals("查询高分失败！", line(0));
        assertEquals("网络连接未成功", line(1));
        // a score of 0 does not rank, so the table comes up at once
        loseWith(0);
        waitBoard(0);
        choose(0);
        waitBoard(2);
        choose(2);
        waitBoard(8);
        assertEquals("上传失败！", line(0));
        key(Phone.FIRE);
        waitBoard(2);
        choose(3);
        waitBoard(9);
        assertEquals("注册失败！", line(0));
        assertEquals("网络连接未成功", line(1));
        server = ScoreServer.start(PORT);
    }
}
