/*
 * Loads a packed resource file, from the classpath or else from record 1 of a record store, and
 * serves its entries by name as bytes, images or strings. load reads a 12-byte header, hands the
 * index bytes to parseIndex to build parallel tables of names, offsets and lengths, then reads the
 * remaining payload into data. Every lookup goes through indexOfName, so load must succeed before
 * any getter is used.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourcePack {

	/**
	 * Parallel tables indexed by entry number; each offset is relative to the start of data, not
	 * of the file.
	 */
	private byte[][] nameBytes;
	private short[] lengths;
	public int[] offsets;
	public byte[] data;
	public boolean loaded;
	private int fileSize;
	private int indexSize;
	private int count;
	public static byte key = 109;
	
	public ResourcePack(String name) {
		load(openResource(name));
	}
	
	public ResourcePack() {
	}
	
	// Compares the stored name with the given bytes, skipping the first byte of str
	private boolean nameMatches(int idx, byte[] str)
	{
		// A lookup of "/a.png" (6 bytes) matches a stored "a.png" (5 bytes), so the stored name
		// must be exactly one byte shorter.
		if (nameBytes[idx].length != str.length - 1)
			return false;
		for (int i = 1; i < str.length; i++)
			if (nameBytes[idx][i - 1] != str[i])
				return false;
		return true;
	}
	
	public static String removePathSeparators(String input) {
		String result = "";
		for (int i = 0; i < input.length(); i++) {
			// For "/res/a.pak" this yields "resapak", which openResource uses as the record store
			// name.
			if (input.charAt(i) == '/' || input.charAt(i) == '.') {
				continue;
			}
			result = result + input.charAt(i);
		}
		return result;
	}
	
	public void clear() {
		nameBytes = null;
		lengths = null;
		offsets = null;
		data = null;
		System.gc();
	}
	
	public byte[] getBytes(String name) {
		
		// The name must be in the index, since indexOfName returns -1 otherwise and that is used
		// directly as an array index.
		int idx = indexOfName(name);
		byte[] b = new byte[lengths[idx]];
		for (int i = 0; i < b.length; i++) {
			b[i] = data[offsets[idx] + i];
		}
		return b;
	}
	
	public int indexOfName(String name) {
		if (name == null) {
			return -1;
		}
		
		byte[] b = name.getBytes();
		// Scans in index order, so with duplicate names the first entry wins.
		for (int i = 0; i < offsets.length; i++) {
			if (nameMatches(i, b)) { return i; }
		}
		return -1;
    }
	
	public static InputStream openResource(String name) {
		boolean success = false;
		InputStream res = null;
		try {
			// A null result or any exception here leaves success false, which falls through to the
			// record store.
			res = "o".getClass().getResourceAsStream(name);
			if (res == null) {
				success = false;
			} else {
				success = true;
			}
		} catch (Exception e) {
			success = false;
		}
		
		if (!success) {
			// Fall back to a copy saved in the record store
			try {
				// The true argument creates the store if it is absent; a new store has no records,
				// so the method then returns null.
				RecordStore rs = RecordStore.openRecordStore(
						removePathSeparators(name), true);
				if (rs.getNumRecords() > 0) {
					byte[] data = rs.getRecord(1);
					res = new ByteArrayInputStream(data);
					success = true;
				}
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				// not found
			}
		}
		
		if (success) {
			return res;
		}
		return null;
	}
	
	// Index entries: 4-byte length followed by the name, separated by carriage returns
	private void parseIndex(byte[] index) {

		
		nameBytes = new byte[count][];
		offsets = new int[count];
		lengths = new short[count];
		int start = 0;
		int entry = 0;
		int currentOffset = 0;
		for (int i = 0; i <= index.length; i++) {
			// An entry ends at a carriage return or at the end of the index.
			if (i == index.length || index[i] == 13) {
				// Only a segment longer than its 4 length bytes, meaning it has at least one name
				// byte, becomes an entry.
				if (i - start - 4 > 0) {
					// Builds the length from 4 big-endian bytes and narrows it to short; offsets
					// accumulate, so lengths 10 and 20 give offsets 0 and 10.
					lengths[entry] = (short)((index[start] << 24) | 
							(index[start+1] << 16) | 
							(index[start+2] << 8) | 
							(index[start+3] & 0xFF));
					offsets[entry] = currentOffset;
					currentOffset += lengths[entry];
					nameBytes[entry] = new byte[i-start-4];
					for (int j = 0; j < nameBytes[entry].length; j++) {
						nameBytes[entry][j] = index[start+4+j];
					}
					// The next entry begins just after the carriage return.
					start = i + 1;
					entry++;
				}
			}
		}
		

		System.gc();
	}
	
	public Image getImage(String name) {
		Image img = null;
		int idx = indexOfName(name);
		if (idx == -1) {
			return null;
		}
		try {
			// Decodes the entry's slice of data in place, and a decoding failure returns null just
			// as an unknown name does.
			return Image.createImage(data, offsets[idx], lengths[idx]);
		} catch (Exception e) {
		}
		return null;
	}
	
	// Header: file size, index size and entry count, each as 4 bytes
	public void load(InputStream res)
	{
		if (res != null) {
			try {
				// A stream may hand out fewer bytes a call than asked, so each part is read whole.
				DataInputStream in = new DataInputStream(res);
				byte[] intBuf = new byte[4];
				in.readFully(intBuf);
				fileSize = GameScreen.readInt32(intBuf);
				in.readFully(intBuf);
				indexSize = GameScreen.readInt32(intBuf);
				in.readFully(intBuf);
				count = GameScreen.readInt32(intBuf);
				byte[] v = new byte[indexSize];
				in.readFully(v);
				parseIndex(v);
				// The payload is whatever follows the header and index: fileSize 1000 with
				// indexSize 88 leaves 1000 - 88 - 12 = 900 bytes.
				data = new byte[fileSize - indexSize - 12];
				in.readFully(data);
				res.close();
				v = null;
				
				System.gc();
				loaded = true;
			} catch (IOException e) {
				loaded = false;
			}
		}
		// When res is null nothing is read and loaded keeps its previous value.
		System.gc();
	}
	
	public String getStringAt(int i) {
		// i must be a valid entry index, because getStringByName passes indexOfName's result
		// straight through.
		return GameScreen.decodeUtf8(data, offsets[i], lengths[i]);
	}
	
	public String getStringByName(String name) {
		return getStringAt(indexOfName(name));
	}
}
