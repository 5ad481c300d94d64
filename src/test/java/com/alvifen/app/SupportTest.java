/*
 * Covers three small helpers: where MainThreadExecutor runs its tasks, how GeneratorSequence
 * produces its values, and the order in which WebStateAction stores a setting and calls its
 * writer.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import app.export.WebStateAction;
import app.sequences.GeneratorSequence;
import app.threading.MainThreadExecutor;

import java.util.Iterator;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import prefs.EditablePrefs;
import util.SettingsWriter;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test
    public void mainThreadExecutorRunsOnTheMainLooperOrTheGivenService() throws Exception {
        Thread[] ranOn = new Thread[1];
        // With no service, the task is posted to the main looper, so nothing runs until the looper
        // is idled.
        new MainThreadExecutor().execute(() -> ranOn[0] = Thread.currentThread());
        assertNull(ranOn[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
        ExecutorService service = Executors.newSingleThreadExecutor();
        CountDownLatch ran = new CountDownLatch(1);
        // Given a service, the task runs on that service's thread. The latch waits up to 5 s for
        // it.
        new MainThreadExecutor(service).execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        service.shutdown();
    }

    @Test
    public void sequenceStartsFromARandomSeedAndAppliesItsFunctionUntilNull() {
        // The first value is a random seed of at least 65536. Each later value is the function
        // applied to the one before, and a null result ends the sequence.
        Iterator<Object> values = new GeneratorSequence(value -> (Integer) value * 2).iterator();
        int seed = (Integer) values.next();
        assertTrue(seed >= 65536);
        assertTrue(values.hasNext());
        assertEquals(seed * 2, values.next());
        assertEquals(seed * 4, values.next());
        Iterator<Object> ending = new GeneratorSequence(value -> null).iterator();
        ending.next();
        assertFalse(ending.hasNext());
    }

    @Test
    public void webStateActionStoresTheSettingThenCallsTheWriter() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        String[] written = new String[1];
        // The writer reads the stored value back, so dark/dark shows the setting was saved before
        // the writer ran. invoke itself returns null.
        SettingsWriter writer = (prefs, value) -> written[0] = prefs.preferences.getString(SettingsWriter.KEY, null) + "/" + value;
        assertNull(new WebStateAction(1, writer, "dark").invoke(new EditablePrefs(preferences)));
        assertEquals("dark/dark", written[0]);
    }
}
