/*
 * Reports upload progress by wrapping the output stream handed to the multipart writer, so that
 * every byte written passes through a counter before reaching the real stream. The listener then
 * receives a running total after each write.
 */
package com.calvodor.android.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that tells its listener how many bytes have been written.
 */
public class BaseCustomMultipartEntity extends MultipartEntity {
	public interface UploadProgressListener {
		void setTotalUploadFilesSize(long totalUploadFilesSize);

		void progress(long num);
	}

	private final UploadProgressListener listener;

	public BaseCustomMultipartEntity(UploadProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// The counter is local to each writeTo call, so writing the entity a second time starts
		// again from 0. A null listener makes the first write throw NullPointerException.
		super.writeTo(new FilterOutputStream(outstream) {
			private long written = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Overriding the array write sends the bytes on in one call; FilterOutputStream's
				// default would otherwise loop through write(int) one byte at a time.
				out.write(b, off, len);
				written += len;
				listener.progress(written);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				written++;
				listener.progress(written);
			}
		});
	}
}
