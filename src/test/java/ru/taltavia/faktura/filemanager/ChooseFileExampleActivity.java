package ru.taltavia.faktura.filemanager;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import ru.taltavia.faktura.multibank.AppMain;

/**
 * An example host of the file manager (nothing in the app opens DirectoryFragment): an Activity implementing
 * DirectoryFragment.ChooseFileActivityDelegate that makes a folder of documents on the device's storage, shows
 * the fragment and keeps the file the user picks.
 * Run under Robolectric: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=ru.taltavia.faktura.filemanager.ChooseFileExampleActivity
 */
public class ChooseFileExampleActivity extends FragmentActivity implements DirectoryFragment.ChooseFileActivityDelegate {
    public static final String FOLDER = "Bank documents";

    private DirectoryFragment directory;
    private File selectedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        makeFolder();
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        setContentView(content);
        directory = new DirectoryFragment();
        getSupportFragmentManager().beginTransaction().add(content.getId(), directory).commitNow();
    }

    /** The folder the example lists: two documents and a subfolder of scans. */
    private static void makeFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        File scans = new File(folder, "Scans");
        scans.mkdirs();
        write(new File(folder, "statement.pdf"), "%PDF-1.4 account statement");
        write(new File(folder, "setup.exe"), "MZ");
        write(new File(scans, "passport.jpg"), "JPEG scan");
    }

    private static void write(File file, String content) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    @Override
    public void updateToolBarName(String name) {
        setTitle(name);
    }

    @Override
    public void selectFile(File file) {
        selectedFile = file;
        setTitle(file.getName());
    }

    @Override
    public List<String> getAllowedExt() {
        return Arrays.asList("pdf", "jpg", "png");
    }

    @Override
    public void onBackPressed() {
        if (!directory.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    /** Clicks the row of the list showing that title, as a user taps it. */
    public void clickItem(String title) {
        RecyclerView list = findViewById(R.id.directory_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppMain.visibleTexts(row).contains(title)) {
                row.performClick();
                Robolectric.flushForegroundThreadScheduler();
                return;
            }
        }
        throw new IllegalArgumentException("No row " + title + " in " + AppMain.visibleTexts(list));
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(Walk.class, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the example and walks the folder as a user would, printing each screen. */
    @RunWith(RobolectricTestRunner.class)
    public static class Walk {
        @Test
        public void run() {
            ChooseFileExampleActivity activity = Robolectric.buildActivity(ChooseFileExampleActivity.class).setup().get();
            print(activity);
            activity.clickItem(activity.getString(R.string.fm_internal_storage));
            print(activity);
            activity.clickItem(FOLDER);
            print(activity);
            activity.clickItem("Scans");
            print(activity);
            activity.clickItem("..");
            activity.clickItem("statement.pdf");
            System.out.println("[example] selected: " + activity.getSelectedFile());
        }

        private static void print(ChooseFileExampleActivity activity) {
            System.out.println("[example] " + activity.getTitle() + ": " + AppMain.visibleTexts(activity.findViewById(R.id.directory_recycler_view)));
        }
    }
}
