/*
 * Stand-in for the APK-expansion zip library (not served by any registry): a small working
 * replacement over java.util.zip. Entries of files added later (the patch) override earlier ones.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

	/** Where the bytes of one entry lie: its zip file and, for stored entries, the data offset. */
	private static final class Entry {
		ZipFile zip;
		ZipEntry entry;
		File file;
		long dataOffset;
	}

	private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();

	public ZipResourceFile(String zipFileName) throws IOException {
		addPatchFile(zipFileName);
	}

	void addPatchFile(String zipFileName) throws IOException {
		File file = new File(zipFileName);
		ZipFile zip = new ZipFile(file);
		HashMap<String, Long> localHeaders = readLocalHeaderOffsets(file);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			java.util.Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()) {
				Entry entry = new Entry();
				entry.zip = zip;
				entry.entry = e.nextElement();
				entry.file = file;
				Long header = localHeaders.get(entry.entry.getName());
				if (header != null && entry.entry.getMethod() == ZipEntry.STORED) {
					// Local header: 30 fixed bytes, then the name and the extra field.
					byte[] fixed = new byte[30];
					raf.seek(header);
					raf.readFully(fixed);
					ByteBuffer b = ByteBuffer.wrap(fixed).order(ByteOrder.LITTLE_ENDIAN);
					entry.dataOffset = header + 30 + (b.getShort(26) & 0xffff) + (b.getShort(28) & 0xffff);
				}
				mEntries.put(entry.entry.getName(), entry);
			}
		}
	}

	/** Reads the central directory for the offset of each entry's local header. */
	private static HashMap<String, Long> readLocalHeaderOffsets(File file) throws IOException {
		HashMap<String, Long> offsets = new HashMap<String, Long>();
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			int tail = (int) Math.min(raf.length(), 65557);
			byte[] end = new byte[tail];
			raf.seek(raf.length() - tail);
			raf.readFully(end);
			ByteBuffer b = ByteBuffer.wrap(end).order(ByteOrder.LITTLE_ENDIAN);
			int eocd = tail - 22;
			while (eocd >= 0 && b.getInt(eocd) != 0x06054b50)
				eocd--;
			if (eocd < 0)
				throw new IOException("No zip end record in " + file);
			byte[] dir = new byte[b.getInt(eocd + 12)];
			raf.seek(b.getInt(eocd + 16) & 0xffffffffL);
			raf.readFully(dir);
			ByteBuffer d = ByteBuffer.wrap(dir).order(ByteOrder.LITTLE_ENDIAN);
			for (int pos = 0, n = b.getShort(eocd + 10) & 0xffff; n > 0; n--) {
				int nameLength = d.getShort(pos + 28) & 0xffff;
				String name = new String(dir, pos + 46, nameLength, "UTF-8");
				offsets.put(name, d.getInt(pos + 42) & 0xffffffffL);
				pos += 46 + nameLength + (d.getShort(pos + 30) & 0xffff) + (d.getShort(pos + 32) & 0xffff);
			}
		}
		return offsets;
	}

	/** The entry's bytes, inflated if needed; null when there is no such entry. */
	public InputStream getInputStream(String assetPath) throws IOException {
		Entry entry = mEntries.get(assetPath);
		return entry == null ? null : entry.zip.getInputStream(entry.entry);
	}

	/** A descriptor on the entry's bytes inside the zip; null for a missing or compressed entry. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		Entry entry = mEntries.get(assetPath);
		if (entry == null || entry.entry.getMethod() != ZipEntry.STORED)
			return null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.dataOffset, entry.entry.getSize());
		} catch (IOException e) {
			return null;
		}
	}
}
