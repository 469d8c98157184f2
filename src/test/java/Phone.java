import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: starts ToxicTerror in MicroEmulator's headless mode in this JVM, as the phone
 * starts it, and presses its keys through the phone's event queue.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = '#';

    interface Check {
        boolean holds() throws Exception;
    }

    /** A new phone with empty record stores; returns once the menu is up. */
    static GameCanvas start() throws Exception {
        launch();
        return menu(null);
    }

    /** A new phone with empty record stores; returns the canvas while its intro runs. */
    static GameCanvas launch() throws Exception {
        final GameCanvas before = MIDletBridge.getMicroEmulator() == null ? null : canvas();
        stopPlay();
        // A new phone loads the game's classes afresh: no game exists before the first menu.
        Field gameState = GameCanvas.class.getDeclaredField("gameState");
        gameState.setAccessible(true);
        gameState.set(null, null);
        Headless.main(new String[] {"--quiet", "--appclassloader", "system", "ToxicTerror"});
        waitFor(() -> canvas() != null && canvas() != before);
        return canvas();
    }

    /** The same phone starts the MIDlet again: its record stores are kept. */
    static GameCanvas restart() throws Exception {
        GameCanvas before = canvas();
        stopPlay();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return menu(before);
    }

    private static void stopPlay() throws Exception {
        // A game left running by an earlier start would keep drawing with the shared images,
        // and would save itself into the new phone's record stores when its canvas is hidden.
        if (MIDletBridge.getMicroEmulator() != null && state() != null) {
            state().paused = true;
            state().active = false;
        }
    }

    static GameCanvas menu(final GameCanvas before) throws Exception {
        waitFor(() -> canvas() != null && canvas() != before && !flag("showIntro") && flag("menuActive") && flag("menuReady"));
        settle();
        return canvas();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameCanvas canvas() {
        // A MIDlet that has quit keeps its access for a while, without a display.
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : display();
        Object current = display == null ? null : display.getCurrent();
        return current instanceof GameCanvas ? (GameCanvas) current : null;
    }

    static GameState state() throws Exception {
        return (GameState) get(GameCanvas.class, null, "gameState");
    }

    /** Presses and releases a key, then waits until the canvas has handled it and repainted. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        settle();
    }

    static void hold(int key) throws Exception {
        display().keyPressed(key);
        settle();
    }

    static void release(int key) throws Exception {
        display().keyReleased(key);
        settle();
    }

    /** Waits for the events queued so far, and for the repaints that they queue. */
    static void settle() throws Exception {
        for (int i = 0; i < 2; i++) {
            final Object done = new Object();
            final boolean[] ran = new boolean[1];
            synchronized (done) {
                display().getDisplay().callSerially(() -> {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                });
                done.wait(5000);
                if (!ran[0]) {
                    fail("the phone's event queue did not answer");
                }
            }
        }
    }

    /** Starts a new game from the menu and returns once level 1 is in play. */
    static GameState newGame() throws Exception {
        while (intField("menuIndex") > 0) {
            press(UP);
        }
        press(FIRE);
        waitFor(() -> intField("screenState") == 0 && state().active);
        return state();
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) get(GameCanvas.class, canvas(), name)).booleanValue();
    }

    static int intField(String name) throws Exception {
        return ((Integer) get(GameCanvas.class, canvas(), name)).intValue();
    }

    static Object get(Class type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static boolean storeExists(String name) {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    static int[] savedInts() throws Exception {
        RecordStore store = RecordStore.openRecordStore("rec_ints", false);
        int[] values = new int[store.getNumRecords()];
        for (int i = 0; i < values.length; i++) {
            byte[] record = store.getRecord(i + 1);
            values[i] = ((record[0] & 0xff) << 24) | ((record[1] & 0xff) << 16) | ((record[2] & 0xff) << 8) | (record[3] & 0xff);
        }
        store.closeRecordStore();
        return values;
    }
}
