/*
 * Keeps MIDP records as files: initRecordStore sets the root folder under the app's files dir,
 * openRecordStore maps a name to a subfolder, and each record id is a file name in it.
 * initRecordStore must run before any store is opened.
 */
package javax.microedition.rms;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A named list of byte records kept in the app's private storage: one folder per store under
 * files/rms, one file per record, numbered from 1.
 */
public class RecordStore {
	private static File root;
	private final File dir;

	private RecordStore(File dir) {
		this.dir = dir;
	}

	public static void initRecordStore(Activity activity) {
		root = new File(activity.getFilesDir(), "rms");
	}

	public static RecordStore openRecordStore(String name, boolean create) {
		File dir = new File(root, name);
		// Without create the folder may not exist; getNumRecords then gives 0.
		if (create) {
			dir.mkdirs();
		}
		return new RecordStore(dir);
	}

	public int getNumRecords() {
		String[] names = dir.list();
		return names == null ? 0 : names.length;
	}

	public byte[] getRecord(int id) {
		File file = new File(dir, String.valueOf(id));
		// The array is sized from the file length; a missing file makes FileInputStream throw,
		// which comes out as IllegalStateException.
		byte[] data = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int n = 0;
			while (n < data.length) {
				n += in.read(data, n, data.length - n);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return data;
	}

	public int addRecord(byte[] data, int offset, int length) {
		// The new id follows the record count: with records 1 to 3 stored, the next is 4.
		int id = getNumRecords() + 1;
		setRecord(id, data, offset, length);
		return id;
	}

	public void setRecord(int id, byte[] data, int offset, int length) {
		// Each write replaces the whole record file.
		try (OutputStream out = new FileOutputStream(new File(dir, String.valueOf(id)))) {
			out.write(data, offset, length);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
