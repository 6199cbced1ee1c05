/*
 * Drives the real game through Phone from a fresh main menu for each test: it taps or holds keys,
 * then waits for public fields of the canvas, the hero or a monster to reach expected values.
 * Timing-based waits absorb the game's own frame loop, so most checks poll with a deadline instead
 * of asserting at once. A few rules that no key reaches on demand are exercised by calling private
 * canvas methods through reflection on a paused level, where the game loop no longer changes the
 * state being inspected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Playing a level: its files load, and the hero walks, jumps, climbs, fights and uses things. */
public class LevelTest {

    private static final int STATE_GAMEPLAY = 3;
    private static final int STATE_PAUSE_MENU = 5;
    private static final int STATE_LEVEL_INTRO = 22;
    /** Feet of a hero standing on side 0 (row 5) and side 1 (row 7). */
    private static final int BACK_FEET = 86;
    private static final int FRONT_FEET = 118;

    @Before
    public void startPhone() throws Exception {
        Phone.start();
    }

    /** A private method of the game canvas, for a rule that no key reaches on demand. */
    private static Method method(String name, Class<?>... types) throws Exception {
        // getDeclaredMethod finds private methods declared on the canvas class itself, which
        // Phone.call (public methods only) cannot reach; setAccessible lifts the access check.
        Method method = Phone.game.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    private static Object field(String name) throws Exception {
        // The same reflection route for private fields, since Phone.get only sees public ones.
        Field field = Phone.game.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Phone.game);
    }

    /** Level 1 is being played, then paused: the game's own loop leaves the level alone. */
    private static void pausedLevel() throws Exception {
        // The game is paused after play starts so that reflective calls do not race the game
        // thread over the same lists and map.
        Phone.newGame();
        Phone.tap(Phone.POUND);
        assertTrue(Phone.waitState(STATE_PAUSE_MENU, 1000));
    }

    @Test
    public void startLoadsLevelOneAndItsIntroAndFireStartsPlay() throws Exception {
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_LEVEL_INTRO, 10000));
        // Loading must be complete (100) by the time the intro shows, with level index 0, a hero
        // at full byte health 127, three actors and four obstacles.
        assertEquals(100, Phone.num("loadProgress"));
        assertEquals(0, Phone.num("currentLevel"));
        assertEquals(127, Phone.hero("hp"));
        assertEquals(3, ((Vector) Phone.get("currentActorList")).size());
        assertEquals(4, ((Vector) Phone.get("obstacleVector")).size());
        // Counting from row 0 finds green pixels anywhere on the intro screen.
        assertTrue(Phone.count(Phone.screen(Phone.game), 0x00FF00, 0) > 0);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_GAMEPLAY, 1000));
        // the hero falls in and lands on the back floor
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.hero("y") == BACK_FEET && Phone.hero("status") == 50;
            }
        }, 3000));
    }

    @Test
    public void theIntroScrollsAndEndsByItself() throws Exception {
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.waitState(STATE_LEVEL_INTRO, 10000));
        int[] before = Phone.screen(Phone.game);
        Thread.sleep(500);
        // Two frames taken 500 ms apart differing shows that the intro is moving without any key.
        assertFalse(Arrays.equals(before, Phone.screen(Phone.game)));
        // Waiting up to 30 s with no key pressed checks that the intro hands over to play by
        // itself.
        assertTrue(Phone.waitState(STATE_GAMEPLAY, 30000));
    }

    @Test
    public void walkingMovesTheHeroAndTheCameraAndTurningPans() throws Exception {
        Phone.newGame();
        Phone.walkTo(70);
        int x = Phone.hero("x");
        assertTrue(x >= 70);
        // facing right the camera keeps the hero 42 px from the left edge
        assertEquals(x - 42, Phone.num("cameraX"));
        Phone.tap(Phone.LEFT);
        assertEquals(1, Phone.hero("direction"));
        // A single tap of the opposite key only turns the hero; its x stays unchanged.
        assertEquals(x, Phone.hero("x"));
        // near the left end the turn pans the camera back to 0, 8 px a frame
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num("cameraX") == 0;
            }
        }, 2000));
        Phone.walkTo(40);
        // walkTo also stops once the hero has not moved for 1.5 s, so only an upper bound is
        // asserted.
        assertTrue(Phone.hero("x") <= 40);
    }

    @Test
    public void upJumpsAndTheLadderClimbsToTheOtherSide() throws Exception {
        Phone.newGame();
        // Up stays pressed until the hero is 35 px above the floor, then is released so the jump
        // can end and the hero can land.
        Phone.press(Phone.game, Phone.UP);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.hero("y") <= BACK_FEET - 35;
            }
        }, 2000));
        Phone.release(Phone.game, Phone.UP);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.hero("y") == BACK_FEET && Phone.hero("status") == 50;
            }
        }, 3000));
        // the ladder stands in column 3 (x 48 to 63)
        Phone.walkTo(50);
        // About 10 frames of 80 ms on the ladder column carry the hero across to side 1.
        Phone.hold(Phone.DOWN, 10);
        assertEquals(1, Phone.hero("side"));
        assertEquals(FRONT_FEET, Phone.hero("y"));
        // held longer, up would also jump once the climb is over
        Phone.press(Phone.game, Phone.UP);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.hero("status") == 0;
            }
        }, 1000));
        Phone.release(Phone.game, Phone.UP);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.hero("status") == 50;
            }
        }, 2000));
        assertEquals(0, Phone.hero("side"));
        assertEquals(BACK_FEET, Phone.hero("y"));
    }

    @Test
    public void oneSwitchesWeapons() throws Exception {
        Phone.newGame();
        assertEquals(1, Phone.num("currentWeapon"));
        Phone.tap(Phone.NUM1);
        assertEquals(0, Phone.num("currentWeapon"));
        assertEquals(0, Phone.hero("weapon"));
        // the melee weapon walks faster
        assertEquals(7, Phone.hero("speed"));
        Phone.tap(Phone.NUM1);
        assertEquals(1, Phone.hero("weapon"));
        assertEquals(5, Phone.hero("speed"));
    }

    @Test
    public void shotsHurtAMonsterAndADeadMonsterScores() throws Exception {
        Phone.newGame();
        // down the ladder to the regular monster on the front side
        Phone.walkTo(50);
        Phone.hold(Phone.DOWN, 10);
        final Object monster = Phone.monster(4);
        assertNotNull(monster);
        // One frame of walking at a time brings the hero within 70 px of the monster before
        // firing.
        while (Phone.num(monster, "x") - Phone.hero("x") > 70) {
            Phone.hold(Phone.RIGHT, 1);
        }
        // If the hero has walked past the monster, one tap turns it to face the monster without
        // moving.
        if (Phone.hero("x") > Phone.num(monster, "x")) {
            Phone.tap(Phone.LEFT);
        }
        Phone.press(Phone.game, Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                // Fire is held until the monster's hp drops below 50, then until it leaves the
                // actor list.
                return Phone.num(monster, "hp") < 50;
            }
        }, 5000));
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return !((Vector) Phone.get("currentActorList")).contains(monster);
            }
        }, 10000));
        Phone.release(Phone.game, Phone.FIRE);
        // Entry 2 of clearedCount and the score both rise once the monster is removed.
        assertTrue(((int[]) Phone.get("clearedCount"))[2] >= 1);
        assertTrue(Phone.num("currentScore") >= 5);
    }

    @Test
    public void aBlockColumnLosesBlocksToShotsAndItsDropIsTaken() throws Exception {
        Phone.newGame();
        // the column in column 5 stops the hero; its top block drops a weapon
        Phone.walkTo(90);
        // The column blocks the hero at x 75 even though the walk aims for 90.
        assertEquals(75, Phone.hero("x"));
        Phone.press(Phone.game, Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                // Four obstacles load with the level, so fewer than 4 means a block has been shot
                // away.
                return ((Vector) Phone.get("obstacleVector")).size() < 4;
            }
        }, 5000));
        Phone.release(Phone.game, Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num("currentWeapon") == 2;
            }
        }, 3000));
        // The weapon held in slot 2 is either 2 or 3, and the hero's weapon field must match it.
        byte weapon = ((byte[][]) Phone.get("playerWeaponState"))[2][0];
        assertTrue(weapon == 2 || weapon == 3);
        assertEquals(weapon, Phone.hero("weapon"));
    }

    @Test
    public void holdingDownOnAMechanismWithItsItemUsesIt() throws Exception {
        // The saved level 1 is loaded through 继续, so this test plays the second level with a score
        // of 0.
        Phone.continueAt(1, 0);
        assertEquals(1, Phone.num("currentLevel"));
        assertEquals(2, Phone.num("mechanismCount"));
        // the column in column 5 drops item A
        Phone.walkTo(90);
        Phone.press(Phone.game, Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return ((Vector) Phone.get("collectibleVector")).size() > 0;
            }
        }, 5000));
        Phone.release(Phone.game, Phone.FIRE);
        Phone.walkTo(100);
        final byte[][] slots = (byte[][]) Phone.get("playerWeaponState");
        // After walking over the dropped item, entry 0 of slot 3 holds 2.
        assertEquals(2, slots[3][0]);
        // column 7 also stands in the way: break it to reach the mechanism for A in column 10
        Phone.press(Phone.game, Phone.FIRE);
        // The result is not asserted here; the walk and the mechanism check that follow show
        // whether the way is clear.
        Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return ((Vector) Phone.get("obstacleVector")).size() == 0;
            }
        }, 5000);
        Phone.release(Phone.game, Phone.FIRE);
        // x 165 lies within column 10 (160 to 175), where the mechanism stands.
        Phone.walkTo(165);
        Phone.press(Phone.game, Phone.DOWN);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num("mechanismCount") == 1;
            }
        }, 4000));
        Phone.release(Phone.game, Phone.DOWN);
        // Using the mechanism consumes the item, leaving -111 in that entry.
        assertEquals(-111, slots[3][0]);
        // the mechanism works once: with another item A, holding down on it does nothing
        slots[3][0] = 2;
        // About 30 frames of holding down: the count and the item must both stay as they were.
        Phone.hold(Phone.DOWN, 30);
        assertEquals(1, Phone.num("mechanismCount"));
        assertEquals(2, slots[3][0]);
    }

    @Test
    public void aSummonerNextToTheHeroSummonsBetweenThem() throws Exception {
        pausedLevel();
        // summonMinion takes an int and two bytes; each call is expected to append the new minion
        // at the end of the actor list.
        Method decide = method("summonMinion", int.class, byte.class, byte.class);
        Vector actors = (Vector) Phone.get("currentActorList");
        int x = Phone.hero("x");
        // facing left 9 px right of the hero; 4 summons in 10 land between the two
        for (int i = 0; i < 30; i++) {
            decide.invoke(Phone.game, x + 9, (byte) 1, (byte) 0);
            int minion = Phone.num(actors.lastElement(), "x");
            // Thirty calls all land within a window from 50 px left of the hero to 59 px right of
            // it.
            assertTrue(minion >= x - 50 && minion <= x + 59);
        }
    }

    @Test
    public void aColumnBaseInTheTopRowLoads() throws Exception {
        pausedLevel();
        // The row at index 1 of the collision layer, taken from the private map fields.
        short[] flags = ((short[][][]) field("mapLayers"))[((Integer) field("collisionLayer")).intValue()][1];
        // flag 0, a column base, on cell (0, 0)
        flags[2] |= 1;
        final Method initTraps = method("initTraps");
        // initTraps runs on its own thread so that a scan that never ends fails the test after 3 s
        // instead of hanging it.
        Thread scan = new Thread() {
            public void run() {
                try {
                    initTraps.invoke(Phone.game);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // As a daemon, a stuck scan thread does not keep the JVM alive after the tests finish.
        scan.setDaemon(true);
        scan.start();
        scan.join(3000);
        assertFalse(scan.isAlive());
    }

    @Test
    public void thornsSlowTheHeroAndCostHealth() throws Exception {
        Phone.continueAt(1, 0);
        // thorns in column 2 (x 32 to 47), right of the start
        Phone.press(Phone.game, Phone.RIGHT);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.hero("mode") == 3;
            }
        }, 2000));
        // Inside the thorns speed drops to 2 and hp falls below the full 127.
        assertEquals(2, Phone.hero("speed"));
        assertTrue(Phone.hero("hp") < 127);
        Phone.walkTo(60);
        // Once the hero is past the thorns, speed returns to 5, the ranged weapon's walking speed.
        assertEquals(5, Phone.hero("speed"));
    }
}
