// Stand-in for the system DownloadManager's work under Robolectric (the host's part): Robolectric's
// DownloadManager only records a request; this shadow also fetches the request's URI, with its
// headers, to its destination on a background thread and reports the status and bytes that
// DownloadManager.query() shows, as the system service would.
package standin.host;

import android.app.DownloadManager;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class HostDownloads extends ShadowDownloadManager {

	private static final Set<Long> removed = ConcurrentHashMap.newKeySet();

	private static volatile boolean held;

	/** Holds every transfer after its first block, as a stalled network would, until released. */
	public static void hold(boolean hold) {
		held = hold;
	}

	/** Forgets the downloads of an earlier run (their ids come again) and releases a hold. */
	public static void resetAll() {
		removed.clear();
		held = false;
	}

	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		final ShadowRequest shadow = Shadow.extract(request);
		shadow.setStatus(DownloadManager.STATUS_PENDING);
		Thread fetch = new Thread(() -> fetch(id, shadow), "download-" + id);
		fetch.setDaemon(true);
		fetch.start();
		return id;
	}

	@Implementation
	@Override
	protected int remove(long... ids) {
		for (long id : ids) {
			removed.add(id);
		}
		return super.remove(ids);
	}

	private static void fetch(long id, ShadowRequest request) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
			for (Pair<String, String> header : request.getRequestHeaders()) {
				connection.setRequestProperty(header.first, header.second);
			}
			if (connection.getResponseCode() != 200) {
				request.setStatus(DownloadManager.STATUS_FAILED);
				return;
			}
			request.setTotalSize(connection.getContentLengthLong());
			request.setStatus(DownloadManager.STATUS_RUNNING);
			File target = new File(Uri.parse(request.getDestination().toString()).getPath());
			target.getParentFile().mkdirs();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					if (removed.contains(id)) {
						target.delete();
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					request.setBytesSoFar(done);
					while (held && !removed.contains(id)) {
						Thread.sleep(10);
					}
				}
			}
			request.setTotalSize(done);
			request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		} catch (Exception e) {
			request.setStatus(DownloadManager.STATUS_FAILED);
		}
	}
}
