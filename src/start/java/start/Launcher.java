/*
 * Drives ActivityHome through Robolectric. It builds the start intent, runs the activity up to
 * visible and advances the main looper, then prints the visible text and renders the topmost
 * window to a PNG. When a dialog is showing, both windows' text is printed, but only the dialog is
 * drawn.
 */
package start;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvelor.videodownload.activitys.ActivityHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start, not a test: Robolectric is the Android host here. It starts ActivityHome as the
 * launcher does (with -Dlink=URL, as a shared ACTION_SEND text), lets the main looper run a few
 * seconds, prints what the screen shows and saves it to target/screen.png. It sets no installer.
 * Run: mvn test -Dtest=Launcher [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            // A non-empty link swaps the launcher intent for a plain-text share; an empty -Dlink=
            // keeps the launcher intent.
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        }
        // Targets ActivityHome explicitly, so no intent resolution is involved.
        intent.setClass(RuntimeEnvironment.getApplication(), ActivityHome.class);
        // setup runs create, start, postCreate, resume and visible, so the window is attached
        // before the dump.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
        // Advances Robolectric's clock by three seconds and runs the tasks due in that time, so
        // delayed posts and dialogs appear before the dump.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        View screen = home.getWindow().getDecorView();
        System.out.println("== screen");
        print(screen);
        // The last dialog created may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
            screen = dialog.getWindow().getDecorView();
        }
        // Sized from the drawn view; a width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, which under mvn test is the
        // module root where target is.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
    }

    private static void print(View view) {
        // isShown also checks ancestors, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Depth-first, a parent's text before its children's. Every visible TextView with text
        // prints, buttons included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
