import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** 帮助 and 关于: texts cut from /word.txt, paged with up and down. */
public class HelpTest {

    private static final int STATE_MAIN_MENU = 1;
    private static final int STATE_HELP = 4;
    private static final int STATE_ABOUT_TEXT = 20;
    private static final int STATE_HELP_TEXT = 21;
    /** The colour text pages are drawn in. */
    private static final int TEXT = 0x00FF00;
    /** The text box starts below the title. */
    private static final int BOX_TOP = 21;

    @Before
    public void startPhone() throws Exception {
        Phone.start();
    }

    /** Moves the main menu cursor down to the entry and fires. */
    private static void choose(int menuIdx) throws Exception {
        while (Phone.num("menuIdx") != menuIdx) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
    }

    /** Pages down to the last page and back up to the first, checking each step. */
    private static void pageThrough() throws Exception {
        int pages = Phone.num("textPageCount");
        assertTrue(pages >= 1);
        for (int page = 2; page <= pages + 1; page++) {
            Phone.tap(Phone.DOWN);
            assertEquals(Math.min(page, pages), Phone.num("textPage"));
            assertTrue(Phone.count(Phone.screen(Phone.game), TEXT, BOX_TOP) > 0);
        }
        for (int page = pages - 1; page >= 0; page--) {
            Phone.tap(Phone.UP);
            assertEquals(Math.max(page, 1), Phone.num("textPage"));
        }
    }

    @Test
    public void helpOpensEachTextPagesItAndGoesBack() throws Exception {
        choose(3);
        assertTrue(Phone.waitState(STATE_HELP, 1000));
        int[][] firstPages = new int[5][];
        for (int entry = 0; entry < 5; entry++) {
            assertEquals(entry, Phone.num("helpIndex"));
            Phone.tap(Phone.FIRE);
            assertTrue(Phone.waitState(STATE_HELP_TEXT, 1000));
            firstPages[entry] = Phone.screen(Phone.game);
            assertTrue(Phone.count(firstPages[entry], TEXT, BOX_TOP) > 0);
            pageThrough();
            Phone.tap(Phone.SOFT_RIGHT);
            assertTrue(Phone.waitState(STATE_HELP, 1000));
            Phone.tap(Phone.DOWN);
        }
        // each entry shows its own text
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                assertFalse(Arrays.equals(firstPages[i], firstPages[j]));
            }
        }
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(STATE_MAIN_MENU, 1000));
    }

    @Test
    public void aboutOpensItsTextPagesItAndGoesBack() throws Exception {
        choose(4);
        assertTrue(Phone.waitState(STATE_ABOUT_TEXT, 1000));
        assertTrue(Phone.count(Phone.screen(Phone.game), TEXT, BOX_TOP) > 0);
        pageThrough();
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(STATE_MAIN_MENU, 1000));
    }
}
