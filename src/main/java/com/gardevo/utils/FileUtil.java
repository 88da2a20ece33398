package com.gardevo.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileUtil {

	/**
	 * The whole file as text in the default charset; an empty file gives "".
	 */
	public static String readFileContent(File aFile) throws IOException {
		FileInputStream pInput = new FileInputStream(aFile);
		try {
			ByteArrayOutputStream pOutput = new ByteArrayOutputStream();
			byte[] pBlock = new byte[1024];
			int nLen;
			while ((nLen = pInput.read(pBlock)) != -1) {
				pOutput.write(pBlock, 0, nLen);
			}
			// Decoded with the platform default charset, whatever the file was written in.
			return pOutput.toString();
		} finally {
			// Closed even when a read throws.
			pInput.close();
		}
	}

	private FileUtil() {
	}
}
