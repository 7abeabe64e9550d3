// Stand-in for the system ResultReceiver under Robolectric (the host's part): Robolectric's own
// shadow calls onReceiveResult at once on the sending thread, even when the receiver was made with
// a Handler. This shadow implements nothing, so the framework's ResultReceiver runs as on a device
// and posts each result to its Handler's thread.
package standin.host;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

@Implements(ResultReceiver.class)
public class HostResultReceiver {
}
