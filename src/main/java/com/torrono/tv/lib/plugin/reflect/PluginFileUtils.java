/*
 * Copies an asset from the APK or a file on disk onto a target path, and deletes files or whole
 * directory trees. Both copy methods delete any existing target first, stream the data in
 * 1024-byte chunks, and print errors instead of rethrowing them, so callers cannot tell from the
 * call whether a copy succeeded.
 */
package com.torrono.tv.lib.plugin.reflect;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PluginFileUtils {

	public static void copyAssetToFile(Context context, String asset, String targetPath) {
		InputStream input = null;
		FileOutputStream output = null;
		try {
			input = context.getAssets().open(asset);
			File outFile = new File(targetPath);
			// The old target is removed before writing, so a copy that fails midway leaves a
			// partial or missing file rather than the previous contents.
			if (outFile.exists()) {
				outFile.delete();
			}
			output = new FileOutputStream(outFile);
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = input.read(buffer)) != -1) {
				output.write(buffer, 0, byteCount);
			}
			output.flush(); // 刷新缓冲区
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Copies the source to the target and then deletes the source; a failed copy keeps it.
	public static void copyFile(String sourcePath, String targetPath) {
		InputStream input = null;
		OutputStream output = null;
		File sourceFile = new File(sourcePath);
		File target = new File(targetPath);
		try {
			if (target.exists()) {
				target.delete();
			}
			input = new FileInputStream(sourceFile);
			output = new FileOutputStream(target);
			byte[] buf = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = input.read(buf)) != -1) {
				output.write(buf, 0, bytesRead);
			}
			output.flush();// 刷新缓冲区
			sourceFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes children depth-first, then lists the directory again and removes it only if that
	 * listing is null or empty, so a child that could not be deleted keeps its parent directory in
	 * place.
	 */
	public static void deleteRecursively(File file) {
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteRecursively(f);
				}
			}
			File[] remaining = file.listFiles();
			if (remaining == null || remaining.length <= 0) {
				file.delete();
			}
		} else {
			file.delete();
		}
	}
}
