/*
 * download claims the target path in sPending, then runs fetch through SlowOperations rather than
 * on the caller's thread. fetch streams the body into a sibling .part file, counting bytes against
 * maxSize, and renames the file over the target only after the stream ends.
 */
package com.brirevex.ads;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches a URL into a file on the SlowOperations thread. With an ETag the request is
 * conditional: 304 leaves the file as it is. The file is replaced only once the whole body, at
 * most maxSize bytes, has arrived. A 404 reports FileNotFoundException. A download into a file
 * that another pending download is already fetching is dropped.
 */
class Downloader {

	interface Finished {
		void complete(String etag);
		void error(Exception e);
	}

	/**
	 * Holds the paths being fetched. It is synchronized because download adds from the caller's
	 * thread while the worker thread removes.
	 */
	private static final Set<String> sPending = Collections.synchronizedSet(new HashSet<String>());

	static void download(final String url, final File file, final int maxSize, final Finished finished, final String etag) {
		// add returns false when the path is already present, so a second request for the same
		// file returns without ever calling finished.
		if (!sPending.add(file.getPath())) return;
		SlowOperations.call(new Runnable() {
			@Override
			public void run() {
				String newEtag;
				try {
					newEtag = fetch(url, file, maxSize, etag);
				} catch (Exception e) {
					sPending.remove(file.getPath());
					finished.error(e);
					return;
				}
				// The path is released before the callback in both branches, so a callback can
				// queue the same file again.
				sPending.remove(file.getPath());
				finished.complete(newEtag);
			}
		});
	}

	/** @return the ETag the server gives for the file, or the one passed in on 304 */
	static String fetch(String url, File file, int maxSize, String etag) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// A null etag makes the request unconditional, so a first download always gets the
			// body.
			if (etag != null) connection.setRequestProperty("If-None-Match", etag);
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_MODIFIED) return etag;
			if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new FileNotFoundException(url);
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);
			// getContentLength is -1 when the server sends no length, which passes this check; the
			// loop below then enforces the limit.
			if (connection.getContentLength() > maxSize) throw new IOException(url + " is larger than " + maxSize + " bytes");

			file.getParentFile().mkdirs();
			File partial = new File(file.getPath() + ".part");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[8192];
				int total = 0;
				for (int read; (read = in.read(buffer)) != -1;) {
					total += read;
					// Example: with maxSize 10000 and full 8192-byte reads, the second read brings
					// total to 16384 and fails after only the first 8192 bytes were written; the
					// part file is then deleted.
					if (total > maxSize) throw new IOException(url + " is larger than " + maxSize + " bytes");
					out.write(buffer, 0, read);
				}
			} catch (IOException e) {
				out.close();
				partial.delete();
				throw e;
			} finally {
				in.close();
			}
			out.close();
			// The old file is replaced only here, so a failed transfer leaves the previous copy in
			// place.
			if (!partial.renameTo(file)) throw new IOException("Cannot replace " + file);
			// This may be null when the server sends no ETag; the next call is then unconditional.
			return connection.getHeaderField("ETag");
		} finally {
			connection.disconnect();
		}
	}
}
