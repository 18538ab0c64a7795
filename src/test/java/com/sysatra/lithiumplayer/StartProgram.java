/*
 * Starts the app as a single test and prints what each screen shows. start fills the library,
 * resolves the MAIN/LAUNCHER activity of this package, and then loops. Each pass builds the
 * activity the intent names, shows it, waits until it finishes or Await.IDLE passes, and takes the
 * next started intent; the loop ends when there is none. show prints the visible view tree through
 * print and draws the decor view into a PNG.
 */
package com.sysatra.lithiumplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the program the way Android does, with Robolectric as the host:
 * {@code mvn test -Dtest=StartProgram [-Dtracks=FILE]}. It fills the MediaStore stand-in from the
 * track list (the sample tracks.tsv unless -Dtracks names another), starts the manifest's launcher
 * activity, follows each activity it starts, and prints what each screen shows (views with their ids
 * and texts), saving a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String tracks = System.getProperty("tracks");
        // An unset or empty tracks property falls back to the sample list.
        if (tracks == null || tracks.isEmpty()) {
            TrackLibrary.installSample(context);
        } else {
            TrackLibrary.install(context, new File(tracks));
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
        int screen = 0;
        while (intent != null) {
            // The first intent names no component, so the launcher found above supplies the class.
            // Later intents come from getNextStartedActivity and carry their own component.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : launchers.get(0).activityInfo.name;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Screens are numbered from 1 in start order. The number labels the printout and
            // prefixes the PNG name, e.g. 1-LauncherActivity.png.
            show(activity, ++screen);
            // Answers that come from other threads (such as the licence check) reach the screen here.
            Await.until(activity::isFinishing, Await.IDLE);
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println(activity.isFinishing() ? "(the screen closed)" : "(the screen stays open)");
            // Null means the screen started nothing more, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        // Runs pending main-looper work first, so views filled by posted tasks are printed and
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + screen + ": " + activity.getClass().getName()
                + " \"" + activity.getTitle() + "\"");
        print(root, "");
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured root still gets a
        // 1x1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getPath());
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry name make getResourceEntryName throw, and the number
                // is printed instead.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text are not printed, but their children are still walked,
        // two spaces deeper per level.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
