// Stand-in device part: the VPN interface. Robolectric's VpnService.Builder.establish() gives no
// descriptor; this shadow (listed in robolectric.properties) hands back a real one, the read end
// of a pipe, as the tunnel device. The builder's String overloads parse addresses with a libcore
// method that the JVM lacks; here they parse them with the JVM and go on as Android does.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  @RealObject private VpnService.Builder builder;

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    return builder.addAddress(numeric(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    return builder.addRoute(numeric(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    return builder.addDnsServer(numeric(address));
  }

  /**
   * Never null here, though Android gives null when the app is not prepared.
   */
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    return ParcelFileDescriptor.createPipe()[0];
  }

  private static InetAddress numeric(String address) {
    if (!address.matches("[0-9a-fA-F:.]+")) {
      throw new IllegalArgumentException("Not a numeric address: " + address);
    }
    try {
      return InetAddress.getByName(address);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
