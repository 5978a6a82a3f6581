// Stand-in device: what the phone does for the app under Robolectric, which only records what the
// app starts. It runs the activities and services that the app starts, pauses the one under a new
// one, delivers results, grants the VPN consent, and is the browser: an app registered for https in
// the package manager that opens the page the app launches against the sign-in stand-in without
// following its redirect, and hands the app's own redirect (ananda://...) back as a phone would.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

public final class Phone {
  private static final String VPN_CONSENT = "stand.in.VPN_CONSENT";

  private final Application app = RuntimeEnvironment.getApplication();
  /** The live activities, the top one last. */
  private final List<Screen> screens = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

  private static final class Screen {
    final ActivityController<? extends Activity> controller;
    final Intent intent;
    final Screen caller;
    boolean resumed = true;

    Screen(ActivityController<? extends Activity> controller, Intent intent, Screen caller) {
      this.controller = controller;
      this.intent = intent;
      this.caller = caller;
    }

    Activity activity() {
      return controller.get();
    }
  }

  /** A phone that asks for VPN consent (and grants it), with or without a browser. */
  public Phone(boolean withBrowser) {
    ShadowVpnService.setPrepareResult(new Intent(VPN_CONSENT));
    // The browser has no custom tabs service: the page opens as a plain browser intent.
    shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    if (withBrowser) {
      ComponentName browser = new ComponentName("stand.in.browser", "stand.in.browser.Browser");
      IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      filter.addCategory(Intent.CATEGORY_BROWSABLE);
      filter.addDataScheme("http");
      filter.addDataScheme("https");
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
  }

  /** Opens an activity as the launcher does. */
  public <T extends Activity> T open(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent);
    pauseTop();
    screens.add(new Screen(controller, intent, top()));
    controller.setup();
    return controller.get();
  }

  /** The live activity of this type, or null. */
  public <T extends Activity> T find(Class<T> type) {
    for (Screen screen : screens) {
      if (type.isInstance(screen.activity())) {
        return type.cast(screen.activity());
      }
    }
    return null;
  }

  /** The service of this type that the app started, or null. */
  public <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> controller = services.get(type.getName());
    return controller == null ? null : type.cast(controller.get());
  }

  /** Runs the phone until [done] holds. */
  public void runUntil(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!step() && done.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new AssertionError("Timed out waiting for " + what);
  }

  /** Does what the app asked for since the last step; false when it asked for nothing. */
  private boolean step() {
    boolean acted = false;
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      startService(intent);
      acted = true;
    }
    for (Screen screen : new ArrayList<>(screens)) {
      if (screen.activity().isFinishing()) {
        close(screen);
        acted = true;
      }
    }
    while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
      startActivity(intent);
      acted = true;
    }
    return acted;
  }

  private void startService(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass(name), intent).create();
      services.put(name, controller);
    } else {
      controller.withIntent(intent);
    }
    controller.startCommand(0, ++startId);
  }

  private void startActivity(Intent intent) {
    Uri data = intent.getData();
    if (VPN_CONSENT.equals(intent.getAction())) {
      shadowOf(top().activity()).receiveResult(intent, Activity.RESULT_OK, null);
    } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
        && data.getScheme().startsWith("http")) {
      browse(data);
    } else {
      if (intent.getComponent() == null) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
      }
      Screen existing = null;
      for (Screen screen : screens) {
        if (screen.activity().getClass().getName().equals(intent.getComponent().getClassName())) {
          existing = screen;
        }
      }
      // Any live instance is reused here; Android reuses one for FLAG_ACTIVITY_SINGLE_TOP only
      // when it is on top, and launch modes in the manifest are ignored.
      if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
        existing.controller.newIntent(intent);
        resume(existing);
      } else {
        open(activityClass(intent.getComponent().getClassName()), intent);
      }
    }
  }

  /** The browser: opens the page and hands the app's own redirect back to it. */
  private void browse(Uri page) {
    pauseTop();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
      connection.setInstanceFollowRedirects(false);
      String location = connection.getHeaderField("Location");
      connection.disconnect();
      if (location != null && !location.startsWith("http")) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location))
            .addCategory(Intent.CATEGORY_BROWSABLE));
      }
    } catch (java.io.IOException e) {
      throw new IllegalStateException("The browser could not open " + page, e);
    }
  }

  private void close(Screen screen) {
    if (screen.resumed) {
      screen.controller.pause();
    }
    screen.controller.stop().destroy();
    screens.remove(screen);
    ShadowActivity shadow = shadowOf(screen.activity());
    // Results reach the caller only when a result intent was set, and even if it did not ask for
    // one; Android also delivers a bare result code.
    if (screen.caller != null && screens.contains(screen.caller) && shadow.getResultIntent() != null) {
      shadowOf(screen.caller.activity())
          .receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
    }
    if (top() != null) {
      resume(top());
    }
  }

  private Screen top() {
    return screens.isEmpty() ? null : screens.get(screens.size() - 1);
  }

  private void pauseTop() {
    Screen top = top();
    if (top != null && top.resumed) {
      top.controller.pause();
      top.resumed = false;
    }
  }

  private void resume(Screen screen) {
    if (!screen.resumed) {
      screen.controller.resume();
      screen.resumed = true;
    }
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Activity> activityClass(String name) {
    return (Class<? extends Activity>) load(name);
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Service> serviceClass(String name) {
    return (Class<? extends Service>) load(name);
  }

  private static Class<?> load(String name) {
    try {
      return Class.forName(name, true, Phone.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
