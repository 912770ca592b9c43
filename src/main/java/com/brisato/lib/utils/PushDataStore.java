package com.brisato.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of each package, kept in files/push/PACKAGE/push.dat, and each package's unit.
 * The known packages are listed in the prefs push_store. A null package means the app's own.
 */
public class PushDataStore {
	private final Context context;
	private final SharedPreferences store;
	public final Map<String, PkgUnit> pkgUnits = new LinkedHashMap<String, PkgUnit>();
	private final Map<String, List<PushData>> pushes = new HashMap<String, List<PushData>>();

	public PushDataStore(Context context) {
		this.context = context;
		this.store = context.getSharedPreferences("push_store", Context.MODE_PRIVATE);
	}

	public synchronized void open() {
		for (String pkg : store.getStringSet("units", new HashSet<String>())) {
			pkgUnits.put(pkg, new PkgUnit(context, pkg));
		}
	}

	public synchronized void close() {
		pkgUnits.clear();
		pushes.clear();
	}

	private String key(String pkg) {
		return pkg == null ? context.getPackageName() : pkg;
	}

	/** The package's unit, made when it is new. */
	private PkgUnit unit(String pkg) {
		PkgUnit unit = pkgUnits.get(key(pkg));
		if (unit == null) {
			unit = new PkgUnit(context, key(pkg));
			pkgUnits.put(unit.packageName, unit);
			saveUnits();
		}
		return unit;
	}

	private void saveUnits() {
		store.edit().putStringSet("units", new HashSet<String>(pkgUnits.keySet())).apply();
	}

	private File file(String pkg) {
		return new File(context.getFilesDir(), "push/" + key(pkg) + "/push.dat");
	}

	@SuppressWarnings("unchecked")
	private List<PushData> list(String pkg) {
		List<PushData> list = pushes.get(key(pkg));
		if (list == null) {
			list = new ArrayList<PushData>();
			File file = file(pkg);
			if (file.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
					list = (List<PushData>) in.readObject();
				} catch (IOException | ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			pushes.put(key(pkg), list);
		}
		return list;
	}

	private void save(String pkg) {
		File file = file(pkg);
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(list(pkg));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int indexOf(List<PushData> list, long id) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	private void deleteFiles(PushData data, PkgUnit unit) {
		new File(unit.imgDir + data.imgId + ".png").delete();
		new File(unit.bigImgDir + data.bigImgId + ".png").delete();
		new File(unit.apkDir + data.id + ".apk").delete();
	}

	public synchronized PkgUnit getPkgUnit(String pkg) {
		return pkgUnits.get(key(pkg));
	}

	public synchronized List getAllPkgUnits() {
		return new ArrayList<PkgUnit>(pkgUnits.values());
	}

	/** Reads the package's messages from its file again. */
	public synchronized void loadPkg(String pkg) {
		pushes.remove(key(pkg));
		list(pkg);
	}

	public synchronized void addPush(PushData data, String pkg) {
		list(pkg).add(data);
		save(pkg);
	}

	public synchronized void updatePush(PushData data, String pkg) {
		List<PushData> list = list(pkg);
		int i = indexOf(list, data.id);
		if (i >= 0) {
			list.set(i, data);
		} else {
			list.add(data);
		}
		save(pkg);
	}

	/**
	 * With includeFile the message goes with its pictures and APK. Without, it is used up: it is
	 * kept, with its files, so that its notification or picture can still be acted on, and only a
	 * message already used up goes.
	 */
	public synchronized void deletePush(long id, boolean includeFile) {
		for (PkgUnit unit : pkgUnits.values()) {
			List<PushData> list = list(unit.packageName);
			int i = indexOf(list, id);
			if (i >= 0) {
				if (includeFile) {
					deleteFiles(list.remove(i), unit);
				} else if (list.get(i).displayed) {
					list.remove(i);
				} else {
					list.get(i).displayed = true;
				}
				save(unit.packageName);
			}
		}
	}

	/** Drops the package's expired messages and their files. */
	public synchronized void cleanup(String pkg) {
		PkgUnit unit = unit(pkg);
		List<PushData> list = list(pkg);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).isExpired()) {
				deleteFiles(list.remove(i), unit);
			}
		}
		save(pkg);
	}

	public synchronized PushData getPushData(long id, String pkg) {
		List<PushData> list = list(pkg);
		int i = indexOf(list, id);
		return i < 0 ? null : list.get(i);
	}

	public synchronized PushData getPushById(long id) {
		for (String pkg : pkgUnits.keySet()) {
			PushData data = getPushData(id, pkg);
			if (data != null) {
				return data;
			}
		}
		return null;
	}

	/** The messages of the package that may still be shown. */
	public synchronized List<PushData> getPushesFor(String pkg) {
		List<PushData> result = new ArrayList<PushData>();
		for (PushData data : list(pkg)) {
			if (findCount(data, pkg) > 0) {
				result.add(data);
			}
		}
		return result;
	}

	/** The messages of the package still to check: the ones that may be shown. */
	public synchronized List<PushData> getPushList(String pkg) {
		return getPushesFor(pkg);
	}

	public synchronized PushData getNextPush(String pkg) {
		List<PushData> list = getPushesFor(pkg);
		return list.isEmpty() ? null : list.get(0);
	}

	/** How many more times the message may be shown: 0 once used up, -1 when it is gone or expired. */
	public synchronized int findCount(PushData data, String pkg) {
		PushData stored = getPushData(data.id, pkg);
		if (stored == null || stored.isExpired()) {
			return -1;
		}
		return stored.displayed ? 0 : 1;
	}

	/** The message's place in its package's list; -1 when it is not there. */
	public synchronized int findIndex(PushData data, String pkg) {
		return indexOf(list(pkg), data.id);
	}

	public synchronized void markChecked(String pkg) {
		unit(pkg).prefs.putLong("last_check", System.currentTimeMillis());
	}

	/** Forgets the package's check times, so that its messages are fetched anew. */
	public synchronized void resetPkg(String pkg) {
		PkgUnit unit = getPkgUnit(pkg);
		if (unit != null) {
			unit.setCheckTime(-1);
			unit.prefs.putLong("check_server_time", -1);
		}
	}

	public synchronized void removePackage(String pkg) {
		PkgUnit unit = pkgUnits.remove(key(pkg));
		if (unit != null) {
			for (PushData data : list(pkg)) {
				deleteFiles(data, unit);
			}
			file(pkg).delete();
			pushes.remove(key(pkg));
			saveUnits();
		}
	}

	public synchronized void savePushEntries(List<PushEntry> entries) {
		for (PushEntry entry : entries) {
			unit(entry.pkg);
		}
	}

	public synchronized void setBrisatoCode(int code, String pkg) {
		unit(pkg).prefs.putLong("brisato_code", code);
	}

	public synchronized void setChannel(String channel, String pkg) {
		unit(pkg).prefs.putString("channel", channel);
	}

	public synchronized void setClassId(int classId, String pkg) {
		unit(pkg).prefs.putLong("class_id", classId);
	}

	public synchronized void setVerCode(int verCode, String pkg) {
		unit(pkg).prefs.putLong("ver_code", verCode);
	}

	public synchronized void setIcon(int iconId, String pkg) {
		unit(pkg).prefs.putLong("icon", iconId);
	}

	public synchronized int getIconId(String pkg) {
		return (int) unit(pkg).prefs.getLong("icon");
	}
}
