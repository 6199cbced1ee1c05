/*
 * Drives the real game through Phone, one player-like key at a time, and checks the game's public
 * fields and state numbers as play moves from a level to its summary, the save, 继续, pause, death
 * and the two endings. Each test begins with a fresh MIDlet at the main menu. The helpers build on
 * each other: blockAt scans the live obstacle list, breakColumn walks to a column and fires until
 * blockAt says it is gone, and kill steers the hero and shoots until the monster leaves the actor
 * list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** From level to level: goals, the save, continue, pause, death and the endings. */
public class ProgressTest {

    /**
     * These values mirror the game's state field and agree with the numbers Phone waits on, such
     * as 1, 3 and 22.
     */
    private static final int STATE_MAIN_MENU = 1;
    private static final int STATE_GAMEPLAY = 3;
    private static final int STATE_PAUSE_MENU = 5;
    private static final int STATE_LEVEL_INTRO = 22;
    private static final int STATE_QUEST_COMPLETE = 23;
    private static final int STATE_ENDING = 24;
    private static final int STATE_DEATH_WAIT = 25;
    private static final int STATE_LEVEL_SUMMARY = 27;

    @Before
    public void startPhone() throws Exception {
        // Restarting here means a save written by one test can be read after the restart, as 继续 in
        // the first test relies on.
        Phone.start();
    }

    /** Whether a block still stands at that x. */
    private static boolean blockAt(int x) throws Exception {
        // A block counts as standing only if its x equals columnX exactly, so columns are matched
        // by their left x.
        Vector blocks = (Vector) Phone.get("obstacleVector");
        for (int i = 0; i < blocks.size(); i++) {
            if (Phone.num(blocks.elementAt(i), "x") == x) {
                return true;
            }
        }
        return false;
    }

    /** Walks right into the block column at that x and shoots it down, taking what it drops. */
    private static void breakColumn(int columnX) throws Exception {
        // walkTo can stop early when the hero stops moving, so it is repeated until the hero is
        // within 10 px; for columnX 80 the loop ends once x reaches 71.
        while (Phone.hero("x") + 10 <= columnX) {
            Phone.walkTo(columnX);
        }
        Phone.press(Phone.game, Phone.FIRE);
        // The hp check ends the wait if the hero dies in front of the block.
        while (blockAt(columnX) && Phone.hero("hp") > 0) {
            Thread.sleep(20);
        }
        Phone.release(Phone.game, Phone.FIRE);
        // the drop falls where the block stood
        Thread.sleep(500);
        // Four pixels past the column's x is where the hero picks up the drop.
        Phone.walkTo(columnX + 4);
    }

    /** Shoots the monster until it is dead, from out of its sight (96 px) where the shots reach. */
    private static void kill(Object monster) throws Exception {
        Vector actors = (Vector) Phone.get("currentActorList");
        // The 40 s limit and the hp check keep a missed or unreachable monster from hanging the
        // test; the assertion below then reports it.
        long end = System.currentTimeMillis() + 40000;
        boolean firing = false;
        while (actors.contains(monster) && System.currentTimeMillis() < end && Phone.hero("hp") > 0) {
            int distance = Phone.num(monster, "x") - Phone.hero("x");
            // The loop takes direction 2 as facing right: for monster x 300 and hero x 100 the
            // distance 200 is over 145, so fire is let go and right is held for a frame.
            if (Math.abs(distance) > 145 || (distance > 0) != (Phone.hero("direction") == 2)) {
                if (firing) {
                    Phone.release(Phone.game, Phone.FIRE);
                    Thread.sleep(100);
                    firing = false;
                }
                Phone.hold(distance > 0 ? Phone.RIGHT : Phone.LEFT, 1);
            } else if (!firing) {
                Phone.press(Phone.game, Phone.FIRE);
                firing = true;
            }
            Thread.sleep(40);
        }
        Phone.release(Phone.game, Phone.FIRE);
        assertFalse("hero hp " + Phone.hero("hp") + ", monster hp " + Phone.num(monster, "hp"), actors.contains(monster));
    }

    @Test
    public void levelOneEndsWhenEveryFlyingMonsterIsDeadAndTheRightEdgeReachedThenSavesAndContinues()
            throws Exception {
        Phone.newGame();
        breakColumn(80);
        kill(Phone.monster(3));
        // One flying monster is left after the first kill, so the goal must not hold yet.
        assertEquals(1, Phone.num("flyingMonsterCount"));
        assertFalse(((Boolean) Phone.get("goalReached")).booleanValue());
        breakColumn(304);
        kill(Phone.monster(3));
        // the goal holds: the exit marker flashes in the HUD
        Thread.sleep(200);
        assertTrue(((Boolean) Phone.get("goalReached")).booleanValue());
        boolean marker = false;
        // it blinks on every third frame, and each paint may flip it: sample off the frame beat
        for (int i = 0; i < 20 && !marker; i++) {
            // Counts pixels near the marker colour from row 40 down.
            marker = Phone.count(Phone.screen(Phone.game), 0xE6C828, 40) > 0;
            Thread.sleep(100);
        }
        assertTrue(marker);
        Phone.walkTo(480);
        assertTrue("state " + Phone.num("state") + " x " + Phone.hero("x") + " status " + Phone.hero("status") + " hp " + Phone.hero("hp") + " scroll " + Phone.num("scrollOffset") + " dir " + Phone.hero("direction"), Phone.waitState(STATE_QUEST_COMPLETE, 2000));
        int score = Phone.num("currentScore");
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_LEVEL_SUMMARY, 1000));
        // the time bonus is at least 100 for a level under 20 minutes
        assertTrue(Phone.num("currentScore") >= score + 100);
        assertEquals(1, Phone.num("lastLevel"));
        byte[] save = ((RecordStore) Phone.get("saveStore")).getRecord(1);
        assertEquals(1, save[0]);
        // Rebuilds the big-endian int; the lower three bytes are masked to stop sign extension,
        // which the top byte's shift pushes out anyway. Score 300 is stored as 0, 0, 1, 44, giving
        // 256 + 44.
        assertEquals(Phone.num("currentScore"), (save[1] << 24) | (save[2] & 0xFF) << 16 | (save[3] & 0xFF) << 8
                | (save[4] & 0xFF));
        // the summary takes no key for 30 frames
        Phone.tap(Phone.FIRE);
        // The key fell inside the 30-frame wait, so the state is unchanged.
        assertEquals(STATE_LEVEL_SUMMARY, Phone.num("state"));
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num("levelWait") == 0;
            }
        }, 4000));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_LEVEL_INTRO, 10000));
        assertEquals(1, Phone.num("currentLevel"));
        int saved = Phone.num("currentScore");

        // 继续 after a restart plays the saved level with the saved score
        Phone.start();
        // DOWN moves the menu cursor to 继续, as Phone.continueAt also does.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_LEVEL_INTRO, 10000));
        assertEquals(1, Phone.num("currentLevel"));
        assertEquals(saved, Phone.num("currentScore"));
    }

    @Test
    public void poundPausesContinueResumesAndEndReturnsToTheMenuWithMusic() throws Exception {
        Phone.newGame();
        Phone.tap(Phone.POUND);
        assertTrue(Phone.waitState(STATE_PAUSE_MENU, 1000));
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_GAMEPLAY, 1000));
        Phone.tap(Phone.SOFT_LEFT);
        assertTrue(Phone.waitState(STATE_PAUSE_MENU, 1000));
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitState(STATE_GAMEPLAY, 1000));
        Phone.tap(Phone.POUND);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_MAIN_MENU, 1000));
        assertEquals(0, Phone.music());
        assertEquals(null, Phone.get("hero"));
    }

    @Test
    public void healthAtZeroLeadsToTheLossScreen() throws Exception {
        // The saved level byte counts from 0, so 1 resumes the second level, 3 the fourth and 4
        // the fifth.
        Phone.continueAt(1, 0);
        // the thorns in column 2 take 5 a frame
        Phone.walkTo(40);
        assertTrue(Phone.waitState(STATE_DEATH_WAIT, 5000));
        assertTrue(Phone.waitState(STATE_ENDING, 5000));
        assertEquals(1, Phone.num("endingState"));
    }

    @Test
    public void theRightEdgeOfLevelFiveWinsTheGame() throws Exception {
        Phone.continueAt(4, 0);
        // 28 × 16 = 448 px, the x the test walks to as level five's right edge.
        Phone.walkTo(28 * 16);
        assertTrue(Phone.waitState(STATE_ENDING, 2000));
        // 0 marks the won ending, against 1 for the loss screen in the test above.
        assertEquals(0, Phone.num("endingState"));
    }

    @Test
    public void theTimeBonusCountsFromPlayAlsoWhenTheIntroEndsByItself() throws Exception {
        Phone.save(3, 0);
        Phone.start();
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_LEVEL_INTRO, 10000));
        // Fire is not pressed, so play starts only when the intro times out.
        assertTrue(Phone.waitState(STATE_GAMEPLAY, 30000));
        // level 4 ends at the right edge
        Phone.walkTo(28 * 16);
        assertTrue(Phone.waitState(STATE_QUEST_COMPLETE, 2000));
        int score = Phone.num("currentScore");
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_LEVEL_SUMMARY, 1000));
        int seconds = ((int[]) Phone.get("clearedCount"))[0];
        assertTrue(seconds < 60);
        // The bonus uses integer division: for 25 seconds, (180 − 25) / 10 = 15, times 5 is 75,
        // plus 100 gives 175.
        assertEquals(score + (180 - seconds) / 10 * 5 + 100, Phone.num("currentScore"));
    }
}
