package com.calvodor.android.http.mime.content;

import java.io.File;

/** A file part of a multipart body. */
public class FileBody extends org.apache.http.entity.mime.content.FileBody {
	public FileBody(File file) {
		super(file);
	}
}
