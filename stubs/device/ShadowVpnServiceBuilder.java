// Stand-in device part: the VPN interface. Robolectric's VpnService.Builder.establish() gives no
// descriptor; this shadow (listed in robolectric.properties) hands back a real one, the read end
// of a pipe, as the tunnel device.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    return ParcelFileDescriptor.createPipe()[0];
  }
}
