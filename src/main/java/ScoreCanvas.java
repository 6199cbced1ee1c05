/*
 * Shows a local top-five score table and an online ranking on a full-screen canvas. A background
 * loop in run drives the screen by a state number, advancing it about every 100 ms from keys that
 * keyPressed stores. startSubmit or showRanking resets the view and starts that loop. Each pass
 * repaints and then acts on the state: it may open a text Form (answered in commandAction),
 * rewrite the "score_send" record store, or make a blocking HTTP request whose reply fills lines
 * for the result screens. The user name, password and the name/score pairs persist across runs in
 * that store, which the constructor reads or first creates.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class ScoreCanvas
  extends FullCanvas
  implements Runnable, CommandListener
{
  /**
   * Pixel height of one table row; the drawn box is 4 px shorter, which leaves a gap between rows.
   */
  public int rowHeight;
  public String uploadUrl;
  public String signupUrl;
  public boolean running;
  public int width;
  public int height;
  /**
   * 1-based table slot a new score takes, set by startSubmit; names.length + 1 means the score did
   * not place.
   */
  public int insertPos;
  public int bgColor;
  public int fieldColor;
  public int focusFieldColor;
  public int buttonColor;
  public int accentColor;
  public int rowColor;
  /**
   * Number of local table entries; names and scores are sized from it, and their length fixes the
   * record ids used in the store.
   */
  public int maxRecords;
  /**
   * Sent as the top parameter of the ranking request; it also sizes lines as topCount * 4 slots.
   */
  public int topCount;
  /**
   * Names and scores are kept as strings; scores are parsed with Integer.parseInt only when a new
   * score is compared.
   */
  public String[] names;
  public String[] scores;
  public Display display;
  public Displayable returnScreen;
  public Command okCommand;
  public Command cancelCommand;
  public Form form;
  public TextField nameField;
  public TextField passField;
  public String userName;
  public String userPass;
  public int score;
  public int gameId;
  public int gameAction;
  public int keyCode;
  /**
   * Screen number that run and paint switch on: 0 local table, 1 name entry after a high score, 2
   * and 3 name and password entry, 4 to 6 network requests behind a wait screen, 7 to 9 their
   * results.
   */
  public int state;
  /**
   * State that FIRE on a result screen (7 to 9) moves to; each request sets it according to its
   * outcome.
   */
  public int nextState;
  public int rowsPerPage;
  /**
   * For the online ranking, index of the last row to draw, so rows 0 to entryCount inclusive are
   * shown; it is set by the reply parsing in run.
   */
  public int entryCount;
  public int selection;
  public int page;
  /**
   * Counted up once per loop pass; tick % 3 makes the page arrows bob by up to 2 pixels.
   */
  public int tick;
  /**
   * Text for the result screens: either message lines or, for a ranking, rank, name, score
   * triples.
   */
  public String[] lines;
  public HttpConnection connection;
  public InputStream inputStream;
  public String chartUrl;
  /**
   * True when lines holds ranking triples rather than a message; state 7 draws a table or the
   * message by it.
   */
  public boolean hasScores;
  /**
   * Whether the table offers upload; the numbering of selection in state 0 shifts with it.
   */
  public boolean canUpload;

  /**
   * Builds the canvas with default settings and loads the saved name, password and table; parent
   * is the screen shown again when the user leaves the board.
   */
  public ScoreCanvas(Display display, Displayable parent) {
    this.rowHeight = 40;
    this.uploadUrl = "http://203.0.113.10/recvGS.aspx?";
    this.signupUrl = "http://203.0.113.10/signup.aspx?";
    this.chartUrl = "http://203.0.113.10/chart.aspx?";
    // a setting can point the board at another server, such as a stand-in on this machine
    String server = System.getProperty("score.server");
    // The setting is used as a prefix, so its value must end where the page name can follow
    // directly, such as with a slash.
    if (server != null) {
      this.uploadUrl = server + "recvGS.aspx?";
      this.signupUrl = server + "signup.aspx?";
      this.chartUrl = server + "chart.aspx?";
    }
    this.hasScores = false;

    this.running = true;

    this.bgColor = 8623811;
    this.fieldColor = 13359346;
    this.focusFieldColor = 16316664;
    this.buttonColor = 10930928;
    this.accentColor = 1191025;
    this.rowColor = 13359346;

    this.maxRecords = 5;
    this.topCount = 10;
    this.names = new String[this.maxRecords];
    this.scores = new String[this.maxRecords];

    this.okCommand = new Command("确定", Command.BACK, 1);
    this.cancelCommand = new Command("取消", Command.BACK, 1);

    this.nextState = 0;

    this.canUpload = true;

    this.rowsPerPage = 0;
    this.entryCount = 9;

    this.selection = 0;
    this.page = 0;
    this.tick = 0;
    this.state = 0;

    this.display = display;
    this.returnScreen = parent;

    this.width = getWidth();
    this.height = getHeight();

    // Reserves 40 px below the rows for the button bar; a 208 px tall screen gives (208 - 40) / 40
    // = 4 rows per page.
    this.rowsPerPage = (this.height - 40) / this.rowHeight;

    try {
      // Records are read by fixed id: 1 user name, 2 password, 3 + 2i and 4 + 2i the name and
      // score of entry i, and names.length * 2 + 3 (13 for five entries) the length table; a new
      // store numbers records from 1, so the adds below must keep this order.
      RecordStore store = RecordStore.openRecordStore("score_send", true);
      int count = store.getNumRecords();
      // An empty store is seeded with defaults so that every fixed id exists before run rewrites
      // them with setRecord.
      if (count <= 0) {
        this.userName = "YourName";
        this.userPass = "123456";
        byte[] bytes = this.userName.getBytes();

        store.addRecord(bytes, 0, bytes.length);

        bytes = this.userPass.getBytes();

        store.addRecord(bytes, 0, bytes.length);

        for (int i = 0; i < this.names.length; i++)
        {
          this.names[i] = "empty";
        }

        for (int i = 0; i < this.scores.length; i++)
        {
          this.scores[i] = "0";
        }

        for (int i = 0; i < this.names.length; i++) {

          byte[] nameBytes = this.names[i].getBytes();

          store.addRecord(nameBytes, 0, nameBytes.length);

          byte[] scoreBytes = this.scores[i].getBytes();

          store.addRecord(scoreBytes, 0, scoreBytes.length);
        }

        // last record holds the string lengths of all previous records
        byte[] lengthBytes = new byte[this.names.length * 2 + 2];

        // Each length is cast to one byte, and reading keeps only that many characters of each
        // record; the seed gives 8 and 6, then 5 and 1 for every "empty" and "0" pair.
        lengthBytes[0] = (byte)this.userName.length();
        lengthBytes[1] = (byte)this.userPass.length();
        for (int i = 0; i < this.names.length; i++) {

          lengthBytes[i * 2 + 2] = (byte)this.names[i].length();
          lengthBytes[i * 2 + 2 + 1] = (byte)this.scores[i].length();
        }
        store.addRecord(lengthBytes, 0, lengthBytes.length);
      }
      else {

        // The length table is read first because every other record is trimmed to the lengths it
        // holds.
        byte[] lengthBytes = store.getRecord(this.names.length * 2 + 3);
        byte userNameLen = lengthBytes[0];
        byte userPassLen = lengthBytes[1];

        byte[] userNameBytes = store.getRecord(1);

        this.userName = new String(userNameBytes);
        // Records are decoded with the platform default charset and cut to the stored character
        // count.
        this.userName = this.userName.substring(0, userNameLen);

        byte[] userPassBytes = store.getRecord(2);

        this.userPass = new String(userPassBytes);
        this.userPass = this.userPass.substring(0, userPassLen);

        for (int i = 0; i < this.names.length; i++) {

          byte[] nameBytes = store.getRecord(3 + i * 2);

          this.names[i] = new String(nameBytes);
          this.names[i] = this.names[i].substring(0, lengthBytes[i * 2 + 2]);

          byte[] scoreBytes = store.getRecord(3 + i * 2 + 1);

          this.scores[i] = new String(scoreBytes);
          this.scores[i] = this.scores[i].substring(0, lengthBytes[i * 2 + 2 + 1]);
        }
      }

      store.closeRecordStore();
    } catch (Exception exception) {}
  }

  /**
   * Opens the board after a game: resets the view, enables upload, starts a new run loop and
   * decides whether finalScore enters the local table.
   */
  public final void startSubmit(int gameId, int finalScore) {
    selection = 0;
    page = 0;
    tick = 0;
    state = 0;
    canUpload = true;

    this.gameId = gameId;
    score = finalScore;
    running = true;

    new Thread(this).start();

    // Scans from the last entry upward, so insertPos ends at the highest slot whose score
    // finalScore beats; with scores 500, 300, 200, 100, 0 and finalScore 250, slots 5, 4 and 3
    // match and 2 and 1 do not, giving 3. An equal score does not place.
    insertPos = names.length + 1;
    for (int i = names.length; i > 0; i--) {

      if (finalScore > Integer.parseInt(scores[i - 1])) {
        insertPos = i;
      }
    }

    // A placing score leads to the name entry screen (state 1); otherwise the table shows as it
    // is. The loop started above picks up the state on its next pass.
    if (insertPos != names.length + 1) {

      state = 1;
      page = 0;
    } else {
      state = 0;
    }
    display.setCurrent(this);
  }

  /**
   * Shows the online ranking without a new score, always asking for the top 10.
   */
  public final void showRanking(int gameId) {
    startRanking(gameId, 10);
  }

  /**
   * Same reset as startSubmit without scoring; canUpload false makes the table offer only download
   * and back.
   */
  private void startRanking(int gameId, int top) {
    topCount = top;
    this.gameId = gameId;

    selection = 0;
    page = 0;
    tick = 0;
    state = 0;
    canUpload = false;

    running = true;

    new Thread(this).start();

    display.setCurrent(this);
  }

  /**
   * Clears the screen, draws the view for the current state and page, then a double frame on the
   * border; it is driven by the repaint calls in run and reads the fields that loop changes.
   */
  public final void paint(Graphics g) {
    g.setColor(this.bgColor);
    g.fillRect(0, 0, this.width, this.height + 20);

    g.setColor(0);

    switch (this.state) {
      case 0:
        // Draws only the rows of the current page, placed relative to its first row; with 4 rows
        // per page, page 0 covers entries 0 to 3 and page 1 entry 4.
        for (int i = this.page * this.rowsPerPage; i < this.maxRecords && i < this.page * this.rowsPerPage + this.rowsPerPage; i++) {

          g.setColor(this.rowColor);
          g.fillRect(5, 12 + (i - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);

          g.setColor(this.accentColor);
          g.drawRect(5, 12 + (i - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);

          g.setColor(0);

          // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, so rank numbers sit at the left and name
          // and score are centred right of the middle.
          g.drawString((i + 1) + "", 8, 19 + (i - this.page * this.rowsPerPage) * this.rowHeight, 20);

          g.setColor(0);
          g.drawString(this.names[i], this.width / 2 + 7, 16 + (i - this.page * this.rowsPerPage) * this.rowHeight, 17);

          g.drawString(this.scores[i], this.width / 2 + 7, 14 + this.rowHeight / 2 + (i - this.page * this.rowsPerPage) * this.rowHeight, 17);
        }

        if (this.page > 0) {
          drawUpArrow(this.width / 2, 3 + this.tick % 3, g);
        }
        // Same bound as the DOWN key in run, so the arrow shows exactly when another page can be
        // reached; with 4 rows per page, 4 / 4 = 1 allows pages 0 and 1.
        if (this.page < 4 / this.rowsPerPage)
        {
          drawDownArrow(this.width / 2, this.rowsPerPage * this.rowHeight + 16 - this.tick % 3, g);
        }

        // Button order matches the selection numbers in run: with upload, 0 is upload and 1
        // download; without it, 0 is download and the second button is not drawn.
        if (this.selection == 0) {

          if (this.canUpload) {

            drawButton(20, this.height - 22, "上传", true, g);
          } else {

            drawButton(20, this.height - 22, "下载", true, g);
          }
        } else {

          if (this.canUpload) {

            drawButton(20, this.height - 22, "上传", false, g);
          } else {

            drawButton(20, this.height - 22, "下载", false, g);
          }
        }

        if (this.selection == 1) {

          if (this.canUpload) {

            drawButton(this.width / 2, this.height - 22, "下载", true, g);

          }

        }
        else if (this.canUpload) {

          drawButton(this.width / 2, this.height - 22, "下载", false, g);
        }

        break;

      case 1:
        // Name entry screen: selection 0 is the name field, 1 the confirm button.
        g.drawString("高分！", 20, 10, 20);
        g.drawString("请输入姓名:", 20, 30, 20);

        if (this.selection == 0) {

          g.setColor(this.focusFieldColor);
          g.fillRect(5, 50, this.width - 10, 20);
        } else {

          g.setColor(this.fieldColor);
          g.fillRect(5, 50, this.width - 10, 20);
        }

        if (this.selection == 1) {

          drawButton(25, this.height - 22, "确定", true, g);
        } else {

          drawButton(25, this.height - 22, "确定", false, g);
        }

        g.setColor(0);
        g.drawString(this.userName, this.width / 2, 50, 17);
        break;
      case 2:
      case 3:
        // Credential screen: selection 0 name field, 1 password field, 2 upload, 3 register, which
        // is the order RIGHT and LEFT cycle through in run.
        g.drawString("请输入姓名密码:", 5, 10, 20);

        if (this.selection == 0) {

          g.setColor(this.focusFieldColor);
          g.fillRect(42, 30, this.width - 47, 20);
        } else {

          g.setColor(this.fieldColor);
          g.fillRect(42, 30, this.width - 47, 20);
        }

        if (this.selection == 1) {

          g.setColor(this.focusFieldColor);
          g.fillRect(42, 60, this.width - 47, 20);
        } else {

          g.setColor(this.fieldColor);
          g.fillRect(42, 60, this.width - 47, 20);
        }

        if (this.selection == 2) {

          drawButton(25, this.height - 22, "上传", true, g);
        } else {

          drawButton(25, this.height - 22, "上传", false, g);
        }

        if (this.selection == 3) {

          drawButton(this.width / 2, this.height - 22, "注册", true, g);
        } else {

          drawButton(this.width / 2, this.height - 22, "注册", false, g);
        }

        g.setColor(0);

        g.drawString("姓名:", 3, 30, 20);
        g.drawString(this.userName, this.width / 2 + 20, 30, 17);

        g.drawString("密码:", 3, 60, 20);
        g.drawString(this.userPass, this.width / 2 + 20, 60, 17);
        break;
      case 4:
        // Wait screens are drawn at the top of a loop pass, before that pass makes its blocking
        // request.
        g.drawString("正在查询高分", this.width / 2, this.height / 2 - 30, 17);

        g.drawString("请稍候.....", this.width / 2, this.height / 2, 17);
        break;

      case 5:
        g.drawString("正在上传成绩", this.width / 2, this.height / 2 - 30, 17);

        g.drawString("请稍候.....", this.width / 2, this.height / 2, 17);
        break;

      case 6:
        g.drawString("正在注册", this.width / 2, this.height / 2 - 30, 17);

        g.drawString("请稍候.....", this.width / 2, this.height / 2, 17);
        break;

      case 7:
        // Without scores, lines holds a message drawn one line every 20 px from 50 px above the
        // centre.
        if (!this.hasScores) {

          for (int i = 0; i < this.lines.length; i++)
          {
            g.drawString(this.lines[i], this.width / 2, this.height / 2 - 50 + i * 20, 17);
          }
        } else {

          // Row i reads tokens 3i, 3i + 1 and 3i + 2 as rank, name and score; rows run from the
          // page start up to entryCount inclusive.
          for (int i = this.page * this.rowsPerPage; i < this.entryCount + 1 && i < this.page * this.rowsPerPage + this.rowsPerPage; i++) {

            g.setColor(this.rowColor);
            g.fillRect(5, 12 + (i - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);

            g.setColor(this.accentColor);
            g.drawRect(5, 12 + (i - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);

            g.setColor(0);

            g.drawString(this.lines[i * 3], 8, 19 + (i - this.page * this.rowsPerPage) * this.rowHeight, 20);

            g.setColor(0);
            g.drawString(this.lines[i * 3 + 1], this.width / 2 + 7, 16 + (i - this.page * this.rowsPerPage) * this.rowHeight, 17);

            g.drawString(this.lines[i * 3 + 2], this.width / 2 + 7, 14 + this.rowHeight / 2 + (i - this.page * this.rowsPerPage) * this.rowHeight, 17);
          }

          if (this.page > 0) {
            drawUpArrow(this.width / 2, 3 + this.tick % 3, g);
          }
          if (this.page < this.entryCount / this.rowsPerPage)
          {
            drawDownArrow(this.width / 2, this.rowsPerPage * this.rowHeight + 16 - this.tick % 3, g);
          }
        }

        // Result screens have a single button; FIRE or key -6 goes on to nextState.
        drawButton(this.width / 2, this.height - 22, "确定", true, g);
        break;

      case 8:
        for (int i = 0; i < this.lines.length; i++)
        {
          g.drawString(this.lines[i], this.width / 2, this.height / 2 - 50 + i * 20, 17);
        }

        drawButton(this.width / 2, this.height - 22, "确定", true, g);
        break;

      case 9:
        for (int i = 0; i < this.lines.length; i++)
        {
          g.drawString(this.lines[i], this.width / 2, this.height / 2 - 50 + i * 20, 17);
        }

        drawButton(this.width / 2, this.height - 22, "确定", true, g);
        break;
    }

    g.setColor(this.accentColor);
    g.drawRect(0, 0, this.width - 1, this.height - 1);

    g.drawRect(1, 1, this.width - 3, this.height - 3);
  }

  /**
   * Draws a 34 by 20 button centred on x with the label's top at y; a focused one is filled with
   * accentColor, an unfocused one with buttonColor and outlined in accentColor.
   */
  private void drawButton(int x, int y, String label, boolean focused, Graphics g) {
    if (focused) {

      g.setColor(this.accentColor);
      g.fillRect(x - 17, y - 1, 34, 20);

      g.setColor(16777215);

      g.drawRect(x - 17, y - 2, 34, 20);

      g.drawString(label, x, y, 17);
    }
    else {

      g.setColor(this.buttonColor);
      g.fillRect(x - 17, y - 1, 34, 20);

      g.setColor(this.accentColor);
      g.drawRect(x - 17, y - 2, 34, 20);

      g.drawString(label, x, y, 17);
    }
  }

  /**
   * Only records the key; the run loop acts on it on its next pass and then clears both fields, so
   * one press is handled once and a later press within the same pass replaces it.
   */
  public final void keyPressed(int keyCode) {
    this.gameAction = getGameAction(keyCode);
    this.keyCode = keyCode;
  }

  /**
   * Releases are ignored; every action happens on a press.
   */
  public final void keyReleased(int keyCode) {}

  /**
   * Screen loop: on each pass it counts a tick, resets selection and page when the state changed,
   * repaints synchronously, then handles the current state and sleeps 100 ms. Network states make
   * their request inside this thread, so the wait screen painted earlier in the pass stays until a
   * reply or an error. The loop ends after a back choice sets running false.
   */
  public final void run() {
    int lastState = 0;
    while (this.running) {
      byte[] buffer;
      int length;
      String requestUrl;
      this.tick++;
      // Each screen numbers its own choices, so a carried-over selection could point at a button
      // the new screen lacks.
      if (lastState != this.state) {

        this.selection = 0;
        this.page = 0;
      }

      // serviceRepaints waits for paint to finish, so the current state is on screen before any
      // blocking request below.
      repaint();
      serviceRepaints();

      lastState = this.state;

      switch (this.state) {
        case 0:
          if (this.gameAction == RIGHT) {

            if (this.canUpload) {

              this.selection = (this.selection + 1) % 2;
            } else {
              // Without upload there is one button choice, and % 1 keeps selection at 0.
              this.selection = (this.selection + 1) % 1;
            }
          }
          if (this.gameAction == LEFT) {

            if (this.canUpload) {

              this.selection = (this.selection + 1) % 2;
            } else {
              this.selection = (this.selection + 1) % 1;
            }
          }
          if (this.gameAction == UP && this.page > 0)
          {
            this.page--;
          }
          // Mirrors the down-arrow test in paint.
          if (this.gameAction == DOWN && this.page < 4 / this.rowsPerPage)
          {
            this.page++;
          }
          // right soft key selects the back entry and confirms it like the left soft key
          if (this.keyCode == -7) {

            if (this.canUpload) {

              this.selection = 2;
            } else {
              this.selection = 1;
            }
            this.keyCode = -6;
          }

          if (this.gameAction == FIRE || this.keyCode == -6)
          {
            // With upload: 0 goes to credentials, 1 fetches the ranking, 2 leaves. Without upload:
            // 0 fetches the ranking, 1 leaves.
            switch (this.selection) {

              case 0:
                if (this.canUpload) {

                  this.state = 2; break;
                }
                this.state = 4;
                break;

              case 1:
                if (this.canUpload) {

                  this.state = 4; break;
                }
                // Clearing running ends this loop after the current pass, and the parent screen is
                // shown again.
                this.running = false;

                this.display.setCurrent(this.returnScreen);
                break;
              case 2:
                if (this.canUpload) {

                  this.running = false;

                  this.display.setCurrent(this.returnScreen);
                }
                break;
            }

          }
          break;
        case 1:
          if (this.gameAction == RIGHT)
          {
            this.selection = (this.selection + 1) % 2;
          }
          if (this.gameAction == LEFT)
          {
            this.selection = (this.selection + 1) % 2;
          }
          if (this.keyCode == -7)
          {
            // Selection 2 is reached only by this key and returns to the table without saving the
            // score.
            this.selection = 2;
            this.keyCode = -6;
          }
          if (this.gameAction == FIRE || this.keyCode == -6)
          {
            switch (this.selection) {

              case 0:
                // passField is built though only the name field is shown, because validateInput
                // and commandAction read both fields; the form answers through commandAction,
                // which returns to this canvas.
                this.nameField = new TextField("姓名:", this.userName, 8, TextField.ANY);

                this.passField = new TextField("密码:", this.userPass, 8, TextField.NUMERIC);

                this.form = new Form("输入姓名");
                this.form.append(this.nameField);
                this.form.append("姓名是由英文字符和数字组成，不超过8个字符。\n");
                this.form.addCommand(this.cancelCommand);
                this.form.addCommand(this.okCommand);
                this.display.setCurrent(this.form);
                this.form.setCommandListener(this);
                break;
              case 1:
                // Shifts entries from slot insertPos down by one, dropping the last; for insertPos
                // 3, entry 3 moves to 4 and entry 2 to 3, then entry 2 takes the new name and
                // score, giving 500, 300, 250, 200, 100.
                for (int i = this.names.length - 1; i >= this.insertPos; i--) {

                  this.names[i] = this.names[i - 1];

                  this.scores[i] = this.scores[i - 1];
                }

                this.names[this.insertPos - 1] = this.userName;

                this.scores[this.insertPos - 1] = this.score + "";

                // Rewrites each record in place by id, so the store must already hold the ids the
                // constructor creates; the length table is rebuilt from the new arrays so reading
                // trims each record correctly.
                try {
                  RecordStore store = RecordStore.openRecordStore("score_send", true);

                  byte[] bytes = this.userName.getBytes();

                  store.setRecord(1, bytes, 0, bytes.length);

                  bytes = this.userPass.getBytes();

                  store.setRecord(2, bytes, 0, bytes.length);

                  for (int i = 0; i < this.names.length; i++) {

                    bytes = this.names[i].getBytes();

                    store.setRecord(3 + i * 2, bytes, 0, bytes.length);

                    bytes = this.scores[i].getBytes();
                    store.setRecord(3 + i * 2 + 1, bytes, 0, bytes.length);
                  }
                  byte[] lengthBytes = new byte[this.names.length * 2 + 2];

                  lengthBytes[0] = (byte)this.userName.length();
                  lengthBytes[1] = (byte)this.userPass.length();
                  for (int j = 0; j < this.names.length; j++) {

                    lengthBytes[j * 2 + 2] = (byte)this.names[j].length();
                    lengthBytes[j * 2 + 2 + 1] = (byte)this.scores[j].length();
                  }
                  store.setRecord(2 + this.names.length * 2 + 1, lengthBytes, 0, lengthBytes.length);
                  store.closeRecordStore();
                }
                catch (Exception exception) {}

                // falls through to return to the table view

              case 2:
                this.state = 0;
                break;
            }

          }
          break;
        case 2:
        case 3:
          if (this.gameAction == RIGHT)
          {
            // RIGHT steps forward; LEFT's (selection + 3) % 4 steps back one, so LEFT from 0 gives
            // 3.
            this.selection = (this.selection + 1) % 4;
          }
          if (this.gameAction == LEFT)
          {
            this.selection = (this.selection + 3) % 4;
          }
          if (this.keyCode == -7)
          {
            // Selection 4 is reached only by this key and means back to the table.
            this.selection = 4;
            this.keyCode = -6;
          }
          if (this.gameAction == FIRE || this.keyCode == -6) {

            switch (this.selection) {

              case 0:
                this.nameField = new TextField("姓名:", this.userName, 8, TextField.ANY);

                this.passField = new TextField("密码:", this.userPass, 8, TextField.NUMERIC);

                this.form = new Form("输入姓名");
                this.form.append(this.nameField);
                this.form.append("姓名是由英文字符和数字组成，不超过8个字符。\n");
                this.form.addCommand(this.cancelCommand);
                this.form.addCommand(this.okCommand);
                this.display.setCurrent(this.form);
                this.form.setCommandListener(this);
                break;
              case 1:
                // Password form; its field is NUMERIC and, like the name field, takes at most 8
                // characters.
                this.nameField = new TextField("姓名:", this.userName, 8, TextField.ANY);

                this.passField = new TextField("密码:", this.userPass, 8, TextField.NUMERIC);

                this.form = new Form("输入姓名");
                this.form.append(this.passField);
                this.form.append("密码由数字组成，不超过8个字符。\n");
                this.form.addCommand(this.cancelCommand);
                this.form.addCommand(this.okCommand);
                this.display.setCurrent(this.form);
                this.form.setCommandListener(this);
                break;
              case 2:
              case 3:
                // Saves the current name and password before going online, so they persist
                // whatever the request returns; only the credential records and the length table
                // are rewritten.
                try {
                  RecordStore store = RecordStore.openRecordStore("score_send", true);

                  byte[] bytes = this.userName.getBytes();

                  store.setRecord(1, bytes, 0, bytes.length);

                  bytes = this.userPass.getBytes();

                  store.setRecord(2, bytes, 0, bytes.length);

                  byte[] lengthBytes = new byte[this.names.length * 2 + 2];

                  lengthBytes[0] = (byte)this.userName.length();
                  lengthBytes[1] = (byte)this.userPass.length();
                  for (int j = 0; j < this.names.length; j++) {

                    lengthBytes[j * 2 + 2] = (byte)this.names[j].length();
                    lengthBytes[j * 2 + 2 + 1] = (byte)this.scores[j].length();
                  }
                  store.setRecord(2 + this.names.length * 2 + 1, lengthBytes, 0, lengthBytes.length);
                  store.closeRecordStore();
                }
                catch (Exception exception) {}

                if (this.selection == 2) {

                  this.state = 5; break;
                }
                if (this.selection == 3) {

                  this.state = 6;
                }
                break;
              case 4:
                this.state = 0;
                break;
            }

          }
          break;
        case 4:
          // The ranking is requested with gameId and topCount in the query string.
          requestUrl = this.chartUrl + "gameId=" + this.gameId + "&top=" + this.topCount;

          try {
            this.connection =
              (HttpConnection)Connector.open(requestUrl);
            this.inputStream = this.connection.openInputStream();
            buffer = new byte[1000];
            // the ranking may come in several pieces: read to its end or a full buffer
            length = 0;
            int got;
            while (length < 1000 && (got = this.inputStream.read(buffer, length, 1000 - length)) > 0) {
              length += got;
            }

            // An empty reply or one whose first byte is 48 is treated as a failed query.
            if (length < 1 || buffer[0] == 48) {

              this.lines = new String[3];
              this.lines[0] = "查询高分失败！";
              this.lines[1] = "网络连接未成功";
              this.lines[2] = "请检查手机设置";
              this.hasScores = false;
            }
            else {

              this.hasScores = true;

              String returnText = new String(buffer, 0, length);

              returnText = returnText.substring(0, length);

              this.lines = new String[this.topCount * 4];

              int position = returnText.indexOf(' ');

              // A reply under 3 characters gives entryCount 0 and one placeholder row, so state 7
              // still draws a one-row table.
              if (returnText.length() < 3) {

                this.entryCount = 0;
                this.lines[0] = " ";
                this.lines[1] = "目前还没有用户";
                this.lines[2] = "上传积分！";
              } else {
                int j = 0;

                // response is a space separated list: rank, name, score per entry
                while (position <= returnText.length() - 1) {

                  // A token is stored only when a space follows it; "1 A 100 2 B 90 " stores six
                  // tokens and ends with j = 5, so entryCount = 5 / 3 = 1 and rows 0 and 1 are
                  // drawn.
                  this.lines[j] = returnText.substring(0, position);

                  returnText = returnText.substring(position + 1);

                  position = returnText.indexOf(' ');

                  if (position == -1) {
                    break;
                  }
                  j++;
                }

                this.entryCount = j / 3;
              }
            }

            // On success both the stream and the connection are closed and cleared before the next
            // request can reuse the fields.
            if (this.inputStream != null) {

              this.inputStream.close();

              this.inputStream = null;
            }

            if (this.connection != null) {

              this.connection.close();

              this.connection = null;
            }
          }
          catch (Exception e) {

            // Close errors during cleanup are ignored; both fields are cleared either way so the
            // next request starts fresh.
            try {
              if (this.inputStream != null) {
                this.inputStream.close();
              }
              if (this.connection != null) {
                this.connection.close();
              }
            } catch (Exception exception) {}
            this.inputStream = null;
            this.connection = null;

            this.lines = new String[3];
            this.lines[0] = "查询高分失败！";
            this.lines[1] = "网络连接未成功";
            this.lines[2] = "请检查手机设置";
            this.hasScores = false;

            System.out.println(e);
          }

          // Either outcome goes to state 7, and its FIRE returns to the table.
          this.state = 7;
          this.nextState = 0;

          break;
        case 5:
          // gameId, user name and score go in the query string; the password is written to the
          // body below.
          requestUrl = this.uploadUrl +
            "gameId=" + this.gameId + "&userName=" + this.userName +
            "&userScore=" + this.score;

          try {
            this.connection = (HttpConnection)Connector.open(requestUrl);
            // the password goes in the request body, not in the address
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream outputStream = this.connection.openOutputStream();
            outputStream.write(("userPass=" + this.userPass).getBytes());
            outputStream.close();
            this.inputStream = this.connection.openInputStream();
            buffer = new byte[1000];
            // A single read of up to 1000 bytes; on success the reply text is shown as the rank
            // exactly as received.
            length = this.inputStream.read(buffer, 0, 1000);

            if (length < 1 || buffer[0] == 48) {

              // A rejected upload returns to the credential screen so the name or password can be
              // corrected.
              this.nextState = 2;
              this.lines = new String[4];
              this.lines[0] = "用户名未注册";
              this.lines[1] = "或密码错误，";
              this.lines[2] = "请重新输入，";
              this.lines[3] = "然后再试！";
            }
            else {

              String result = new String(buffer, 0, length).substring(0, length);

              this.lines = new String[4];
              this.lines[0] = "上传成功！";
              this.lines[1] = this.userName + ":";
              this.lines[2] = "您的成绩为: " + this.score;
              this.lines[3] = "目前排名：" + result;

              this.nextState = 0;

              // After a successful upload the table shows only download and back.
              this.canUpload = false;
            }

            if (this.inputStream != null) {

              this.inputStream.close();

              this.inputStream = null;
            }

            if (this.connection != null) {

              this.connection.close();

              this.connection = null;
            }

          } catch (Exception e) {

            try {
              if (this.inputStream != null) {
                this.inputStream.close();
              }
              if (this.connection != null) {
                this.connection.close();
              }
            } catch (Exception exception) {}
            this.inputStream = null;
            this.connection = null;

            this.lines = new String[3];
            this.lines[0] = "上传失败！";
            this.lines[1] = "网络连接未成功";
            this.lines[2] = "请检查手机设置";
            this.nextState = 2;
            System.out.println(e);
          }

          // State 8 shows lines and then moves to the nextState chosen above.
          this.state = 8;

          break;
        case 6:
          // Registration sends the name in the query string and the password in the body, as the
          // upload does.
          requestUrl = this.signupUrl + "&userName=" + this.userName;

          try {
            this.connection = (HttpConnection)Connector.open(requestUrl);
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream outputStream = this.connection.openOutputStream();
            outputStream.write(("userPass=" + this.userPass).getBytes());
            outputStream.close();
            this.inputStream = this.connection.openInputStream();
            buffer = new byte[1000];
            length = this.inputStream.read(buffer, 0, 1000);

            // An empty reply or one starting with byte 48 is shown as the name already being
            // taken.
            if (length < 1 || buffer[0] == 48) {

              this.lines = new String[4];
              this.lines[0] = "您的用户名";
              this.lines[1] = "已被使用，";
              this.lines[2] = "请换个用户名，";
              this.lines[3] = "然后再试！";
            }
            else {

              this.lines = new String[4];
              this.lines[0] = "您的用户名为：";
              this.lines[1] = this.userName;
              this.lines[2] = "您的密码为:";
              this.lines[3] = this.userPass;
            }

            if (this.inputStream != null) {

              this.inputStream.close();

              this.inputStream = null;
            }

            if (this.connection != null) {

              this.connection.close();

              this.connection = null;
            }

          } catch (Exception e) {

            try {
              if (this.inputStream != null) {
                this.inputStream.close();
              }
              if (this.connection != null) {
                this.connection.close();
              }
            } catch (Exception exception) {}
            this.inputStream = null;
            this.connection = null;

            this.lines = new String[3];
            this.lines[0] = "注册失败！";
            this.lines[1] = "网络连接未成功";
            this.lines[2] = "请检查手机设置";

            System.out.println(e);
          }

          this.state = 9;

          // Registration returns to the credential screen whatever the result, so the user can
          // then upload.
          this.nextState = 2;

          break;
        case 7:
          if (this.gameAction == FIRE || this.keyCode == -6)
          {
            this.state = this.nextState;
          }

          if (this.gameAction == UP && this.page > 0)
          {
            this.page--;
          }
          // Paging through the ranking uses the same bound as its down arrow in paint.
          if (this.gameAction == DOWN && this.page < this.entryCount / this.rowsPerPage)
          {
            this.page++;
          }
          break;
        case 8:
          if (this.gameAction == FIRE || this.keyCode == -6)
          {
            this.state = this.nextState;
          }
          break;
        case 9:
          if (this.gameAction == FIRE || this.keyCode == -6)
          {
            this.state = this.nextState;
          }
          break;
      }

      // Input is cleared after every pass, so each key acts on one pass only.
      this.gameAction = 0;
      this.keyCode = 0;

      try {
        // Paces the loop at roughly ten passes a second, which also sets the arrow animation
        // speed.
        Thread.sleep(100L);
      }
      catch (Exception exception) {}
    }

    // Leaves the flag true after the loop ends; startSubmit and startRanking also set it before
    // starting a new thread.
    this.running = true;
  }

  /**
   * Returns true only when both fields are non-empty and the name has only ASCII letters and
   * digits; otherwise it shows a 2-second Alert over the form and returns false. The password's
   * characters are not checked here, as its field is NUMERIC.
   */
  private boolean validateInput() {
    String usrName = this.nameField.getString();
    String usrPass = this.passField.getString();
    if (usrName.length() == 0 || usrPass.length() == 0) {

      Alert alert = new Alert("错误！", "用户名只能由英文字母和数字组成，请正确输入您的用户名和密码，然后再试！", null, null);

      alert.setTimeout(2000);

      this.display.setCurrent(alert);

      return false;
    }

    for (int i = 0; i < usrName.length(); i++) {

      char singleChar = usrName.charAt(i);
      if ((singleChar < '0' || singleChar > '9') && (singleChar < 'a' || singleChar > 'z') && (singleChar < 'A' || singleChar > 'Z')) {

        Alert alert = new Alert("错误！", "用户名只能由英文字母和数字组成，请正确输入您的用户名和密码，然后再试！", null, null);

        alert.setTimeout(2000);

        this.display.setCurrent(alert);

        return false;
      }
    }

    return true;
  }

  /**
   * OK copies both fields into userName and userPass only after validation; Cancel keeps the old
   * values. Both return to the canvas, whose loop repaints it; the new values reach the store only
   * when run later saves them in state 1 or 2.
   */
  public final void commandAction(Command c, Displayable s) {
    if (c == this.okCommand) {

      if (!validateInput())
      {
        return;
      }

      this.userName = this.nameField.getString();

      this.userPass = this.passField.getString();

      this.display.setCurrent(this);
      this.form = null;

    }
    else if (c == this.cancelCommand) {

      this.display.setCurrent(this);
      this.form = null;
    }
  }

  /**
   * Draws a 4-pixel-tall arrow with its tip at (x, y), widening downward to 5 px.
   */
  private static void drawUpArrow(int x, int y, Graphics g) {
    g.fillRect(x, y, 1, 1);
    g.fillRect(x - 1, y + 1, 3, 1);
    g.fillRect(x - 1, y + 2, 3, 1);
    g.fillRect(x - 2, y + 3, 5, 1);
  }

  /**
   * Mirror of drawUpArrow: the tip is at (x, y) and the arrow widens upward.
   */
  private static void drawDownArrow(int x, int y, Graphics g) {
    g.fillRect(x, y, 1, 1);
    g.fillRect(x - 1, y - 1, 3, 1);
    g.fillRect(x - 1, y - 2, 3, 1);
    g.fillRect(x - 2, y - 3, 5, 1);
  }
}
