// The launcher, run by the README's start command (not a test: surefire's default run skips it).
// Under Robolectric, the Android host here, it does what a phone does when the user opens the app:
// starts the sign-in stand-in, opens MainActivity, grants the VPN consent, signs in through the
// stand-in browser, and prints what the signed-in screen shows, saving a screenshot of it as
// target/signed-in.png.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.vmware.orchestrator.sdwanclient.LogOutActivity;
import com.vmware.orchestrator.sdwanclient.MainActivity;
import com.vmware.orchestrator.sdwanclient.R;

import device.AndroidKeyStoreProvider;
import device.Phone;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AndroidKeyStoreProvider.install();
    FirebaseApp.initializeApp(app);
    Process server = SignInServer.launch(app.getString(R.string.com_auth0_client_id), "Jane Roe",
        "jane@example.com", 3600);
    try {
      Phone phone = new Phone(true);
      phone.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
      phone.runUntil("the signed-in screen", () -> phone.find(LogOutActivity.class) != null);
      LogOutActivity screen = phone.find(LogOutActivity.class);
      TextView download = screen.findViewById(R.id.edit_text_download);
      // The screen asks the service for the traffic every 5 s.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      phone.runUntil("the traffic", () -> !download.getText().toString().equals("0.00 MB"));

      System.out.println("Signed in as Jane Roe <jane@example.com>");
      System.out.println("Tunnel address: " + text(screen, R.id.ip_edit_text));
      System.out.println("Download: " + download.getText());
      System.out.println("Upload: " + text(screen, R.id.edit_text_upload));
      View root = screen.getWindow().getDecorView();
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (OutputStream out = new FileOutputStream("target/signed-in.png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: target/signed-in.png");
    } finally {
      server.destroy();
    }
  }

  private static CharSequence text(LogOutActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText();
  }
}
