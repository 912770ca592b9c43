/*
 * Writes the shop-related state into a shared buffer as a flat run of booleans and ints and stores
 * it as the first record of a named RecordStore; load reads the same run back into the same
 * arrays. No lengths are stored, so both methods must walk the fields in the same order and with
 * unchanged array sizes.
 */
package app.data;

import app.purchase.GoodsTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Saves what the shop changes (purchase flags and count, gold, diamonds, the player's level and
 * bag) as the first record of a RecordStore, and reads it back.
 */
public final class SaveData {
	public static ByteArrayOutputStream data = new ByteArrayOutputStream();

	/** The name of save slot i. */
	public static String key(int i) {
		return "RMS_YC_SAVE" + i;
	}

	public static void save(String name, ByteArrayOutputStream buffer) {
		// Reset first, so the buffer holds only this save and not every earlier save appended to
		// it.
		buffer.reset();
		DataOutputStream out = new DataOutputStream(buffer);
		Creature player = Game.players[Game.playerIndex];
		try {
			// The size is one byte per flag and four per int: with N flags, the count, two gold
			// values, diamonds, level and 2 × 36 bag counts, that is N + 4 + 8 + 4 + 4 + 288 = N +
			// 308 bytes.
			for (boolean[] flags : GoodsTable.purchasedFlags) {
				for (boolean flag : flags) {
					out.writeBoolean(flag);
				}
			}
			out.writeInt(GoodsTable.purchaseCount);
			for (int gold : Game.gold) {
				out.writeInt(gold);
			}
			out.writeInt(Game.diamonds);
			out.writeInt(player.level);
			for (int[] counts : player.bag) {
				for (int count : counts) {
					out.writeInt(count);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] bytes = buffer.toByteArray();
		RecordStore store = RecordStore.openRecordStore(name, true);
		// Record ids start at 1, so the first save adds record 1 and every later save overwrites
		// it.
		if (store.getNumRecords() == 0) {
			store.addRecord(bytes, 0, bytes.length);
		} else {
			store.setRecord(1, bytes, 0, bytes.length);
		}
	}

	/** Reads the save back; false when there is none. */
	public static boolean load(String name) {
		RecordStore store = RecordStore.openRecordStore(name, false);
		if (store.getNumRecords() == 0) {
			return false;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		Creature player = Game.players[Game.playerIndex];
		try {
			for (boolean[] flags : GoodsTable.purchasedFlags) {
				for (int i = 0; i < flags.length; i++) {
					flags[i] = in.readBoolean();
				}
			}
			GoodsTable.purchaseCount = in.readInt();
			for (int i = 0; i < Game.gold.length; i++) {
				Game.gold[i] = in.readInt();
			}
			Game.diamonds = in.readInt();
			player.level = in.readInt();
			for (int[] counts : player.bag) {
				for (int i = 0; i < counts.length; i++) {
					counts[i] = in.readInt();
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}
}
