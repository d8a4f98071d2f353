/*
 * Drives ActivityHome under Robolectric through its Play-installer check, update prompt, launch
 * counter, exit dialog, interstitial retry delays and tab choice. The update request is sent to an
 * https host that a JVM-wide URL handler diverts to whatever URL "home.update" holds. System
 * properties carry this URL, the fetching thread ("home.fetch") and a hold flag ("home.hold")
 * across sandboxes. start() builds the activity, waits for and joins the fetch thread, then drains
 * the main looper so any dialog is already shown when assertions run.
 */
package ui;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import app.download.progress.ProgressFragment;
import com.dalvelor.videodownload.MaxApp;
import com.dalvelor.videodownload.R;
import com.dalvelor.videodownload.activitys.ActivityHome;
import java.net.*;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import support.Loopback;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  static final String PKG = "com.dalvelor.videodownload", STORE = "https://play.google.com/store/apps/details?id=" + PKG;
  /**
   * System properties live in the JVM outside Robolectric's per-test class loaders, so the handler
   * installed once still sees values written by later tests.
   */
  static final java.util.Properties JVM = System.getProperties();
  Loopback loop;
  ShadowLooper main = shadowOf(Looper.getMainLooper());
  ActivityController<ActivityHome> c;
  Context app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // Once per JVM: every sandbox sees the System properties.
    if (!JVM.containsKey("home.update")) {
      // Created before the factory is installed, so it keeps the default https handler. Resolving
      // an absolute https spec against it reuses that handler, which lets every host except the
      // update host connect normally.
      URL web = new URL("https://a/");
      // The JVM accepts this factory only once, which is why it sits behind the property check.
      // Returning null for other protocols leaves their default handlers in place.
      URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws java.io.IOException {
          if (!u.getHost().equals("updates.example")) return new URL(web, u.toString()).openConnection();
          JVM.put("home.fetch", Thread.currentThread());
          // While the hold flag is set the fetch parks in 1 ms steps, for at most 5000 × 1 ms = 5
          // s, so start() can destroy the activity before the reply arrives.
          for (int n = 0; n < 5000 && JVM.containsKey("home.hold"); n++) java.util.concurrent.locks.LockSupport.parkNanos(1000000);
          return new URL(JVM.getProperty("home.update")).openConnection();
        }
      });
    }
    loop = new Loopback();
    // No file is registered at this path, so unless a test changes it the update fetch gets a 404
    // and shows nothing.
    JVM.setProperty("home.update", loop.url("/xv.json"));
    // The Play installer is the default, so the install check passes unless a test changes it.
    installer("com.android.vending");
  }

  @After
  public void tearDown() {
    loop.close();
  }

  void installer(String name) {
    app.getPackageManager().setInstallerPackageName(PKG, name);
  }

  SharedPreferences prefs() {
    return app.getSharedPreferences("settings", 0);
  }

  String json(String path, String body) {
    return loop.put(path, "application/json", body.getBytes());
  }

  ActivityHome start(Intent i) throws Exception {
    // Clears a thread left from an earlier start so the wait below only sees this launch's fetch.
    JVM.remove("home.fetch");
    c = Robolectric.buildActivity(ActivityHome.class, i.setClass(app, ActivityHome.class)).setup();
    if (JVM.containsKey("home.hold")) {
      // The activity is destroyed while the fetch is still parked. Releasing the hold only
      // afterwards makes the reply arrive after destruction.
      c.pause().stop().destroy();
      JVM.remove("home.hold");
    }
    Object t = null;
    // Polls for up to 3000 × 10 ms = 30 s for the fetch thread to announce itself, then joins it
    // so its result is already posted to the main looper.
    for (int n = 0; n < 3000 && (t = JVM.remove("home.fetch")) == null; n++) Thread.sleep(10);
    ((Thread) t).join(20000);
    main.idle();
    return c.get();
  }

  ActivityHome start() throws Exception {
    return start(new Intent());
  }

  static Fragment byId(ActivityHome h, int id) {
    return h.getSupportFragmentManager().findFragmentById(id);
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static String message() {
    return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
  }

  void click(int which) {
    dialog().getButton(which).performClick();
    main.idle();
  }

  static void assertStore(ActivityHome h, String url) {
    // The store link is expected as a VIEW intent wrapped in a chooser.
    Intent chooser = shadowOf(h).getNextStartedActivity(), view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());
  }

  /**
   * A store button must open the link and then show a new, still-visible dialog in place of the
   * old one.
   */
  void assertReshown(ActivityHome h, int which, String url) {
    AlertDialog first = dialog();
    click(which);
    assertStore(h, url);
    assertNotSame(first, dialog());
    assertTrue(dialog().isShowing());
  }

  @Test
  public void installCheck() throws Exception {
    for (String name : new String[]{"com.android.vending", "com.google.android.feedback"}) {
      installer(name);
      ActivityHome h = start();
      assertTrue(byId(h, R.id.home_content) instanceof FacebookFragment);
      assertNotNull(h.findViewById(R.id.action_link));
      assertNotNull(h.findViewById(R.id.action_down));
      assertTrue(byId(h, R.id.main_content) instanceof LinkFragment);
      assertNull(dialog());
    }
    // With no installer the content fragment is never added and only the install dialog remains;
    // its positive button finishes the activity.
    installer(null);
    ActivityHome h = start();
    assertEquals("Install the application by Google Play!", message());
    assertNull(byId(h, R.id.home_content));
    assertReshown(h, BUTTON_NEGATIVE, STORE);
    click(BUTTON_POSITIVE);
    assertTrue(h.isFinishing());
  }

  @Test
  public void updateCheck() throws Exception {
    String url = "https://x.example/new.apk", two = json("/c", "{\"url\":\"" + url + "\",\"versionCode\":2}");
    // an install already at the published version is not asked again
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).versionCode = 2;
    JVM.setProperty("home.update", two);
    start();
    assertNull(dialog());
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).versionCode = 1;
    // An unreachable port, a 404, JSON without the fields, and a published versionCode of 1 that
    // is not above the installed 1 all end without a dialog.
    for (String u : new String[]{"http://127.0.0.1:1/", loop.url("/404"), json("/a", "{}"), json("/b", "{\"url\":\"u\",\"versionCode\":1}")}) {
      JVM.setProperty("home.update", u);
      start();
      assertNull(dialog());
    }
    JVM.setProperty("home.update", two);
    ActivityHome h = start();
    assertEquals(h.getString(R.string.go_to_page), dialog().getButton(BUTTON_POSITIVE).getText().toString());
    assertReshown(h, BUTTON_POSITIVE, url);
    // a reply that comes after a configuration change destroyed the screen shows nothing there
    AlertDialog shown = dialog();
    // The latest dialog stays the one from before, so the reply that lands after destruction adds
    // no dialog.
    JVM.put("home.hold", true);
    start();
    assertSame(shown, dialog());
  }

  @Test
  public void fourthLaunch() throws Exception {
    // The counter starts at 2, so the launches below are the 3rd, 4th and 5th; the stored count
    // goes 3, 4, 4.
    prefs().edit().putInt("start", 2).commit();
    for (int n = 3; n < 6; n++) {
      ActivityHome h = start();
      assertEquals(Math.min(n, 4), prefs().getInt("start", 0));
      assertEquals(n == 3 ? null : "Help :)", ShadowToast.getTextOfLatestToast());
      // The store is opened only on the 4th launch; on the other launches nothing is started.
      if (n == 4) assertStore(h, STORE);
      assertNull(shadowOf(h).getNextStartedActivity());
    }
  }

  @Test
  public void back() throws Exception {
    // "down" starts on the Link tab and then taps Downloads.
    for (String tab : new String[]{"plusf", "pluss", "down"}) {
      // "plusf" puts the back handler on main_content and "pluss" puts it on home_content.
      prefs().edit().putString("fb", tab.equals("down") ? "plusf" : tab).commit();
      ActivityHome h = start();
      if (tab.equals("down")) {
        h.findViewById(R.id.action_down).performClick();
        main.idle();
      }
      assertSame(byId(h, tab.equals("plusf") ? R.id.main_content : R.id.home_content), MaxApp.getInstance().getBackHandler());
      h.onBackPressed();
      assertEquals(h.getString(R.string.sair_app_text), message());
      assertEquals(h.getString(R.string.sim), dialog().getButton(BUTTON_POSITIVE).getText().toString());
      click(BUTTON_POSITIVE);
      assertTrue(h.isFinishing());
    }
  }

  @Test
  public void interstitialBackoff() throws Exception {
    ActivityHome h = start();
    var ad = ActivityHome.class.getDeclaredField("interstitialAd");
    ad.setAccessible(true);
    // Waits for up to 600 × 100 ms = 60 s for the activity to set its interstitialAd field before
    // driving the callbacks.
    for (int n = 0; n < 600 && ad.get(h) == null; n++) {
      Thread.sleep(100);
      main.idleFor(Duration.ofMillis(100));
    }
    // Each failure must schedule a retry at the listed delay: 2, 4 … 64 s doubling, held at 64.
    // The final 2 follows onAdLoaded, which resets the delay; the first pass also calls it before
    // the first failure.
    for (int s : new int[]{2, 4, 8, 16, 32, 64, 64, 2}) {
      if (s == 2) h.onAdLoaded(null);
      h.onAdLoadFailed("YOUR_AD_UNIT_ID", null);
      assertEquals(s * 1000L, main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
      // Advancing by exactly the delay runs the scheduled retry before the next failure is
      // reported.
      main.idleFor(Duration.ofSeconds(s));
    }
  }

  @Test
  public void tabs() throws Exception {
    ActivityHome h = start();
    h.findViewById(R.id.action_down).performClick();
    main.idle();
    assertTrue(byId(h, R.id.main_content) instanceof ProgressFragment);
    assertEquals("pluss", prefs().getString("fb", null));
    // A new launch restores the Downloads tab from the saved "pluss".
    assertTrue(byId(start(), R.id.main_content) instanceof ProgressFragment);
    String link = "https://www.xvideos.com/video1/a";
    // A shared text link switches to the Link tab and loads that link in its WebView.
    h = start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
    assertTrue(byId(h, R.id.main_content) instanceof LinkFragment);
    assertEquals(link, shadowOf((WebView) h.findViewById(R.id.webLink)).getLastLoadedUrl());
    c.destroy();
  }
}
