import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Start, the main menu and exit. */
public class StartTest {

    /** Nokia sound states. */
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    @Before
    public void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheMenuWithMusic() throws Exception {
        assertEquals(PLAYING, Phone.music());
        assertEquals(0, Phone.num("menuIdx"));
        // the menu logo, a 100 × 56 placeholder, is on the screen
        assertEquals(100 * 56, Phone.count(Phone.screen(Phone.game), 0x783CA0, 0));
    }

    @Test
    public void upAndDownWrapTheMenuAndAnyKeyStopsTheMusic() throws Exception {
        Phone.tap(Phone.UP);
        assertEquals(5, Phone.num("menuIdx"));
        assertEquals(STOPPED, Phone.music());
        Phone.tap(Phone.DOWN);
        assertEquals(0, Phone.num("menuIdx"));
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.num("menuIdx"));
    }

    @Test
    public void continueDoesNothingWithoutASave() throws Exception {
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(1, Phone.num("state"));
        assertEquals(1, Phone.num("menuIdx"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet");
            }
        }, 3000));
        assertFalse(Phone.shown() == Phone.game);
    }
}
