/*
 * Drives a real MainActivity under Robolectric against a local server process. startStub launches
 * stubs/StubServer.java in a child JVM unless something already answers on port 443. launch resets
 * shared static state, stores the account, builds the activity and waits until its category data
 * and rates have loaded. Tests then use search and menu to act, and await or run to advance: step
 * runs main-looper tasks one at a time, and record appends each new script the WebView evaluates
 * to page, which is what tests check.
 */
package com.galranor.birdeye;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.galranor.birdeye.model.SearchHistory;
import com.galranor.birdeye.util.ProductHelper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the stand-in servers (stubs/StubServer.java) once per test JVM, launches MainActivity as
 * Android does and collects every script the WebView is handed.
 */
public class Harness {

    /**
     * One child process per test JVM, shared by every test and test class in it.
     */
    private static Process stub;
    public final List<String> page = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public WebView webView;
    /**
     * The script seen at the previous step, so one evaluation is not recorded twice.
     */
    private String last;

    public static synchronized void startStub() throws Exception {
        // Synchronized so that concurrent callers start at most one server; one already listening
        // is reused.
        if (stub != null || listening()) {
            return;
        }
        // The java launcher runs the source file directly, and its combined output goes to
        // target/stub.log.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java")
            .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // The child process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // Polls every 100 ms for up to 600 tries, about 60 seconds, and returns even if the port
        // never opens.
        for (int i = 0; i < 600 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // Opening a connection only tests that something listens; try-with-resources closes it at
        // once.
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static SharedPreferences prefs() {
        // The preferences file the tests write the account into and read it back from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BirdeyeProfile", Context.MODE_PRIVATE);
    }

    /** Saves the account (none for a null user) and launches MainActivity. */
    public static Harness launch(String user, String password) throws Exception {
        startStub();
        // Clearing the singleton makes this launch build a fresh history rather than reuse one
        // from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(SearchHistory.class, "singleton", null);
        if (user != null) {
            // commit() writes synchronously, so the activity built below sees the account.
            prefs().edit().putString("galranorUsername", user).putString("galranorPassword", password).commit();
        }
        // Cleared so that the wait below counts only rates loaded by this launch.
        ProductHelper.CATEGORY_RATES.clear();
        Harness h = new Harness();
        // setup() runs the activity through create, start and resume.
        h.controller = Robolectric.buildActivity(MainActivity.class).setup();
        h.activity = h.controller.get();
        h.webView = h.activity.findViewById(R.id.webView);
        // Captures any script the page was handed during setup.
        h.record();
        // The category data and rates load in the background, one line at a time; searches made
        // before they are complete miss ranks and rates. Wait for every line the stand-in serves.
        Map<?, ?> categories = ReflectionHelpers.getField(h.activity, "catVolumeMap");
        // Each non-blank line is expected to add one entry. If the file held 40 lines the loop
        // waits until the map has 40; duplicate keys would keep the map smaller, and the loop
        // would then run the full 30 s.
        int categoryLines = lines("stubs/categories.txt");
        int rateLines = lines("stubs/catrates.txt");
        // Reaching the deadline is not an error; the harness is returned either way.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end
                && (categories.size() < categoryLines || ProductHelper.CATEGORY_RATES.size() < rateLines)) {
            h.step();
        }
        return h;
    }

    /** The number of lines in the stand-in's data file that hold something. */
    private static int lines(String file) throws IOException {
        // Lines that are empty or only whitespace are not counted.
        return (int) Files.readAllLines(Paths.get(file)).stream().filter(line -> !line.trim().isEmpty()).count();
    }

    /** Types the text into the search field and presses Enter. */
    public void search(String text) {
        EditText field = activity.findViewById(R.id.editSearch);
        field.setText(text);
        // Only the key-down event is dispatched, so the search must start on key-down of Enter.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Opens the menu from its button and picks the item with that title. */
    public void menu(String title) {
        activity.findViewById(R.id.btnMenu).performClick();
        // The menu is the latest popup window, and its content view is the ListView of items.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString())) {
                // The position and the id passed are both i.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** Runs the main looper until the page has been handed a script holding text, and returns it. */
    public String await(String text) {
        // The whole page history is searched, so a script received earlier in the test also
        // matches; the first match in arrival order is returned.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (String script : page) {
                if (script.contains(text)) {
                    return script;
                }
            }
            step();
        }
        // The message lists every script received, to show what the page got instead.
        throw new AssertionError("The page never got \"" + text + "\"; it got " + page);
    }

    /** Runs the main looper for the given time, collecting what the page gets. */
    public void run(long millis) {
        // Runs for the full time even when nothing happens, letting background work complete and
        // post results.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // When idle it sleeps 5 ms so background threads can post work, and returns without
        // recording.
        if (looper.isIdle()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            return;
        }
        // Running one task at a time lets record see each script in between; if one task evaluates
        // two scripts, only the last is kept.
        looper.runOneTask();
        record();
    }

    /** Keeps the script the WebView was last handed, if it is new. */
    private void record() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && script != last) {
            last = script;
            page.add(script);
        }
    }
}
