/*
 * Wraps an HTTP entity so that writing its body reports upload progress as a whole-number
 * percentage to a callback. writeTo puts a counting filter in front of the output stream. On each
 * write, the filter forwards the bytes, adds their count and passes the new percentage to the
 * callback.
 */
package com.elteren.npd.connection;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

	private final ProgressCallback progressCallback;

	public static interface ProgressCallback {
		public void progress(long progress) throws IOException;
	}

	public ProgressHttpEntityWrapper(final HttpEntity wrappedEntity,
			final ProgressCallback progressListener) {
		super(wrappedEntity);
		progressCallback = progressListener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// An already-counting stream is reused rather than wrapped again, so bytes are not counted
		// twice when wrappers are nested.
		wrappedEntity.writeTo(out instanceof ProgressFilterOutputStream ? out
				: new ProgressFilterOutputStream(out, progressCallback,
						getContentLength()));
	}

	static class ProgressFilterOutputStream extends FilterOutputStream {

		private final ProgressCallback progressCallback;
		/**
		 * Accumulates across all writes for the life of this stream and is never reset.
		 */
		private long transferred;
		private long totalBytes;

		ProgressFilterOutputStream(final OutputStream out,
				ProgressCallback listener,long totalBytes) {
			super(out);
			progressCallback = listener;
			transferred = 0;
			this.totalBytes = totalBytes;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Bytes are counted only after the underlying write returns. An IOException thrown by
			// the callback propagates and aborts writing the entity.
			out.write(b, off, len);
			transferred += len;
			progressCallback.progress(getCurrentProgress());
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			++transferred;
			progressCallback.progress(getCurrentProgress());
		}

		private long getCurrentProgress() {
			// Integer percentage: 512 of 2048 bytes gives 25. It is reported after every write, so
			// the same value may repeat. An unknown (-1) or zero length reports 0.
			return totalBytes > 0 ? (transferred * 100) / totalBytes : 0;
		}
	}
}
