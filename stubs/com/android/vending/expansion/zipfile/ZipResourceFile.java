package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play expansion-file zip library (outside code that is not here): reads a zip's
 * central directory and hands out descriptors for its stored (uncompressed) entries.
 */
public class ZipResourceFile {
	private static final int END_SIGNATURE = 0x06054b50;
	private static final int CENTRAL_SIGNATURE = 0x02014b50;

	private final File mFile;
	/** entry name -> {data offset, length} of each stored entry */
	private final Map<String, long[]> mEntries = new HashMap<String, long[]>();

	public ZipResourceFile(String zipFileName) throws IOException {
		mFile = new File(zipFileName);
		RandomAccessFile zip = new RandomAccessFile(mFile, "r");
		try {
			int tail = (int) Math.min(zip.length(), 65557);
			ByteBuffer end = read(zip, zip.length() - tail, tail);
			int at = tail - 22;
			while (at >= 0 && end.getInt(at) != END_SIGNATURE) at--;
			if (at < 0) throw new IOException("Not a zip file: " + zipFileName);
			int count = end.getShort(at + 10) & 0xffff;
			ByteBuffer central = read(zip, end.getInt(at + 16) & 0xffffffffL, end.getInt(at + 12));
			for (int i = 0, pos = 0; i < count; i++) {
				if (central.getInt(pos) != CENTRAL_SIGNATURE) throw new IOException("Bad zip directory: " + zipFileName);
				int method = central.getShort(pos + 10);
				long size = central.getInt(pos + 24) & 0xffffffffL;
				int nameLength = central.getShort(pos + 28) & 0xffff;
				int skip = (central.getShort(pos + 30) & 0xffff) + (central.getShort(pos + 32) & 0xffff);
				long header = central.getInt(pos + 42) & 0xffffffffL;
				byte[] name = new byte[nameLength];
				central.position(pos + 46);
				central.get(name);
				if (method == 0) {
					ByteBuffer local = read(zip, header, 30);
					long data = header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
					mEntries.put(new String(name, "UTF-8"), new long[] {data, size});
				}
				pos += 46 + nameLength + skip;
			}
		} finally {
			zip.close();
		}
	}

	private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
		byte[] bytes = new byte[length];
		file.seek(offset);
		file.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** @return a descriptor of the stored entry's bytes, or null when there is no such entry */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		long[] entry = mEntries.get(assetPath);
		if (entry == null) return null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry[0], entry[1]);
		} catch (IOException e) {
			return null;
		}
	}
}
