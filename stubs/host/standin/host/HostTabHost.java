// Stand-in for the system TabHost under Robolectric (the host's part): Robolectric's own shadows of
// TabHost and TabSpec keep the tabs in a list of their own and add each tab's indicator to the
// TabHost itself (not to its TabWidget), so the indicators cover the screen and the TabWidget never
// counts a tab. These shadows implement nothing, so the framework's TabHost runs as on a device
// (list both in @Config(shadows = ...)).
package standin.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
