/*
 * Keeps race standings and lap records in static arrays and stores them as one 800-byte record in
 * the "GameData" record store. The constructor sizes every array from GameData and sets texts, so
 * it must run before any static method. copySlots fills slots from the game canvas actors, and
 * recordBestTime and saveRaceResult read them. reset, recordBestTime and saveRaceResult change
 * memory, write it through writeRecord(1) and encodeState, then call loadGame. loadGame decodes
 * the record through readRecord and rebuilds the standings with sortSlots. saveSettings rewrites
 * only bytes 798 and 799, and storage failures delete the whole store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PlayerRecords {

    /**
     * Set to null before each open and after a delete, so it only refers to the store most
     * recently opened.
     */
    public static RecordStore store = null;

    /**
     * One entry per rider, indices 0..maxOpponents; encodeState serializes these, not the snapshot
     * arrays below.
     */
    public static Clock[] slots;
    /**
     * The snapshot arrays are filled by saveRaceResult from slots and overwritten again by
     * loadGame from the record.
     */
    public static int[] slotIndex;
    public static int[] slotTimes;
    public static int[] slotBestLaps;
    public static int[] slotPoints;
    
    public static String[] slotNames;
    public static int[] slotStatus;
    /**
     * Rows are riders, columns are stages; saveRaceResult picks the row from nameIndex, loadGame
     * from stored position.
     */
    public static int[][] slotTallies;
    public static int[] slotTotals;
    public static String[] slotLabels;
    /**
     * This and the two arrays below are outputs of sortSlots, in descending order of total points.
     */
    public static int[][] slotTallySorted;
    public static int[] sortKeys;
    public static String[] sortLabels;
    
    /**
     * One row per stage, each holding three ascending times where 0 marks an empty place.
     */
    public static int[][] bestTimes;
    /**
     * Count of stages already recorded, and the stage index used by saveRaceResult.
     */
    public static int progress = 0;
    public static int savedLaps;
    public static int lastRider;
    

    private static HudStrings texts;
    private static boolean hasSave = false;

    
    public PlayerRecords() {
	// Called before any GameData field is read, since the sizes and texts below come from it.
	GameData.getInstance();
	texts = GameData.texts;
	slots = new Clock[GameData.maxOpponents + 1];
	for (int i = 0; i <= GameData.maxOpponents; i+=1) {
	    slots[i] = new Clock();
	}
	slotIndex = new int[GameData.maxOpponents + 1];
	slotTimes = new int[GameData.maxOpponents + 1];
	slotBestLaps = new int[GameData.maxOpponents + 1];
	slotPoints = new int[GameData.maxOpponents + 1];
    
	slotNames = new String[GameData.maxOpponents + 1];

	slotStatus = new int[GameData.maxOpponents + 1];
	slotTallies = new int[GameData.maxOpponents + 1][GameData.stageCount];
	slotTotals = new int[GameData.maxOpponents + 1];
	slotLabels = new String[GameData.maxOpponents + 1];
	slotTallySorted = new int[GameData.maxOpponents + 1][GameData.stageCount];
	sortKeys = new int[GameData.maxOpponents + 1];
	sortLabels = new String[GameData.maxOpponents + 1];
	progress = 0;
	// Nothing is loaded here; the arrays stay zero or null until loadGame runs.
	bestTimes   = new int[GameData.stageCount][3];
    }
    
    
    
    /**
     * Clears slot data and tallies but keeps bestTimes. It then writes the cleared state and
     * reloads it.
     */
    public static final void reset() {
	for (int i = 0; i <= GameData.maxOpponents; i++) {
	    slots[i].slot = 0;
	    slots[i].label = " ";
	    slots[i].nameIndex = 0;

	    slots[i].bestLap = 0;
	    slots[i].points = 0;
	    slots[i].raceTime = 0;
	    slots[i].bestLap = 0;

	    slotStatus[i] = 0;
	    for (int j = 0; j < GameData.stageCount; j++) {
		slotTallies[i][j] = 0;
	    }
	    slotTotals[i] = 0;
	    slotNames[i] = " ";
        }
	savedLaps = GameData.laps;
	lastRider = 0;
	// With hasSave set, progress jumps to stageCount; otherwise stage counting restarts at 0.
	if (hasSave) {
	    progress = GameData.stageCount;
	    GameData.stageCounter = progress;
	} else {
	    progress = 0;
	    GameData.stageCounter = 0;            
	}
        
	// Writing and reloading rebuilds totals and sorted standings from the stored record, so memory
	// matches storage.
	writeRecord(1);
	loadGame();
    }

    public static final void resetStore() {
	// After the delete, readRecord finds no records and writes a zeroed one, so loadGame decodes
	// progress 0 and savedLaps 3.
	deleteStore();
	loadGame();
    }

    /**
     * Inserts the best time of the last slot whose slot field is 0 into bestTimes[course]. That
     * row holds up to three values in ascending order, with 0 meaning empty. For example, [40, 55,
     * 0] with 50 becomes [40, 50, 55]. Inserting at the front drops the old third value.
     */
    public static final void recordBestTime(int course) {
	int index = 0;
	// Only opponentCount + 1 slots are scanned; index stays 0 if no scanned slot has slot 0.
	for (int i = 0; i <= GameData.opponentCount; i++) {
	    slotBestLaps[i] = slots[i].bestLap;
	    if (slots[i].slot == 0) {
		index = i;
	    }
	}
	if (PlayerRecords.bestTimes[course][0] == 0) {
	    PlayerRecords.bestTimes[course][0] = slotBestLaps[index];
	} else if (slotBestLaps[index] < PlayerRecords.bestTimes[course][0]) {
	    PlayerRecords.bestTimes[course][2] = PlayerRecords.bestTimes[course][1];
	    PlayerRecords.bestTimes[course][1] = PlayerRecords.bestTimes[course][0];
	    PlayerRecords.bestTimes[course][0] = slotBestLaps[index];
	} else if (PlayerRecords.bestTimes[course][1] == 0) {
	    PlayerRecords.bestTimes[course][1] = slotBestLaps[index];
	} else if (slotBestLaps[index] < PlayerRecords.bestTimes[course][1]) {
	    PlayerRecords.bestTimes[course][2] = PlayerRecords.bestTimes[course][1];
	    PlayerRecords.bestTimes[course][1] = slotBestLaps[index];
	} else if (PlayerRecords.bestTimes[course][2] == 0) {
	    PlayerRecords.bestTimes[course][2] = slotBestLaps[index];
	} else if (slotBestLaps[index] < PlayerRecords.bestTimes[course][2]) {
	    PlayerRecords.bestTimes[course][2] = slotBestLaps[index];
	}
	writeRecord(1);
	loadGame();
    }

    /**
     * progress is used as the bestTimes row and the tally column, so it must be below stageCount on
     * entry; it is advanced afterwards. nameIndex - 74 picks the tally row and must stay within
     * 0..maxOpponents.
     */
    public static final void saveRaceResult() {
	int index = 0;
	for (int i = 0; i <= GameData.maxOpponents; i++) {
	    slotTimes[i] = slots[i].raceTime;
	    slotBestLaps[i] = slots[i].bestLap;
	    slotPoints[i] = slots[i].points;
	    slotNames[i] = slots[i].label;

	    // The row comes from the rider's nameIndex, not the slot position, so a rider's points
	    // stay in one row whatever the finishing order.
	    slotTallies[slots[i].nameIndex - 74][progress] = slotPoints[i];
	    slotTotals[slots[i].nameIndex - 74] += slotPoints[i];	    
	    
	    if (slots[i].slot == 0) {
		index = i;
	    }
	}
	if (PlayerRecords.bestTimes[progress][0] == 0) {
	    PlayerRecords.bestTimes[progress][0] = slotBestLaps[index];
	} else if (slotBestLaps[index] < PlayerRecords.bestTimes[progress][0]) {
	    PlayerRecords.bestTimes[progress][2] = PlayerRecords.bestTimes[progress][1];
	    PlayerRecords.bestTimes[progress][1] = PlayerRecords.bestTimes[progress][0];
	    PlayerRecords.bestTimes[progress][0] = slotBestLaps[index];
	} else if (PlayerRecords.bestTimes[progress][1] == 0) {
	    PlayerRecords.bestTimes[progress][1] = slotBestLaps[index];
	} else if (slotBestLaps[index] < PlayerRecords.bestTimes[progress][1]) {
	    PlayerRecords.bestTimes[progress][2] = PlayerRecords.bestTimes[progress][1];
	    PlayerRecords.bestTimes[progress][1] = slotBestLaps[index];
	} else if (PlayerRecords.bestTimes[progress][2] == 0) {
	    PlayerRecords.bestTimes[progress][2] = slotBestLaps[index];
	} else if (slotBestLaps[index] < PlayerRecords.bestTimes[progress][2]) {
	    PlayerRecords.bestTimes[progress][2] = slotBestLaps[index];
	}
	// Advanced only after the bestTimes row and tally column for this stage are written.
	progress++;
	GameData.stageCounter++;
	GameData.stageName = texts.getStageName(14 - 1 + progress);
	// Stores the nameIndex of the slot selected above, the last one with slot 0.
	lastRider = slots[index].nameIndex;
	savedLaps = GameData.laps;
	
	writeRecord(1);
	loadGame();
    }
    
    /**
     * Copies opponentCount + 1 entries in sorted order, taking the stats from actors indexed by
     * each entry's slot. An exception is printed and stops the copy, leaving the earlier entries
     * already updated.
     */
    public static void copySlots() {
	try {
	    for (int i = 0; i <= GameData.opponentCount; i++) {
            	// sortedActors gives the ranked order, while the stats are fetched from actors
            	// through each entry's slot field.
            	slots[i].slot = GameCanvas.sortedActors[i].slot;
            	slots[i].label = GameCanvas.sortedActors[i].label;
            	slots[i].nameIndex = GameCanvas.sortedActors[i].nameIndex;

            	slots[i].bestLap = GameCanvas.actors[GameCanvas.sortedActors[i].slot].bestLap;
            	slots[i].points = GameCanvas.actors[GameCanvas.sortedActors[i].slot].points;
            	slots[i].raceTime = GameCanvas.actors[GameCanvas.sortedActors[i].slot].raceTime;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Returns false only for an exception outside RecordStoreException; a missing store still
     * counts as success.
     */
    public static final boolean deleteStore() {
	try {
	    // attempt to close
	    if (store != null) {
		// An open store cannot be deleted, so it is closed first; an already closed store is
		// ignored.
		try {
		    store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		    e.printStackTrace();
		}
	    }
	    // attempt to delete
	    RecordStore.deleteRecordStore("GameData");
	    store = null;
	    return true;
	} catch (RecordStoreException e) {
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return false;
    }
    

    /**
     * Reading the full record first keeps all other state; null from readRecord means the store
     * was already deleted.
     */
    public static final boolean saveSettings() {
	byte[] state = null;
	state = readRecord();
	if (state == null) {
	    return false;
	}
	if (!GameData.vibrationOn) {
	    state[799] = 0;
	} else {
	    state[799] = 1;
	}
	if (!GameData.musicOn) {
	    state[798] = 0;
	} else {
	    state[798] = 1;
	}
	store = null;    
	try {
	    store = RecordStore.openRecordStore("GameData", true);
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    // In MIDP the first addRecord gets ID 1, which is the ID setRecord and getRecord use.
	    if (store.getNumRecords() == 0) {
		store.addRecord(state, 0, state.length);
	    } else {
		store.setRecord(1, state, 0, state.length);
	    }
	    bos.flush();
	    bos.reset();
	    bos.close();
    
	    store.closeRecordStore();
	    return true;
	} catch (Exception e) {
	    // Any failure deletes the store, so the next readRecord starts from a zeroed record.
	    deleteStore();
	    return false;
	}
    }
    
    /**
     * Offsets must follow the exact order encodeState writes; on a failed read it returns false
     * and leaves the arrays unchanged.
     */
    public static final boolean loadGame() {
	byte[] state = null;
	state = readRecord();
	if (state == null) {
	    return false;
	}
	int offset = 0;
	for (int i = 0; i < GameData.stageCount; i++) {
	    for (int j = 0; j < 3; j++) {
		// Masking with 0xff stops sign extension, so a stored byte -1 adds 255 instead of setting
		// all high bits.
		int b1 = state[(offset * 4)] & 0xff;
		int b2 = state[(offset * 4) + 1] & 0xff;
		int b3 = state[(offset * 4) + 2] & 0xff;
		int b4 = state[(offset * 4) + 3] & 0xff;
    	
		PlayerRecords.bestTimes[i][j] = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
		offset++;
	    }
	}
	// Equals the offset the loop above ended on, 12 bytes per stage.
	offset = 4 * GameData.stageCount * 3;
	int temp = 0;
	for (int i = 0, j = GameData.maxOpponents + 1; i <= GameData.maxOpponents; i++, j--) {
	    int b1 = state[offset] & 0xff;
	    int b2 = state[offset + 1] & 0xff;
	    int b3 = state[offset + 2] & 0xff;
	    int b4 = state[offset + 3] & 0xff;
	    temp = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	    offset += 4;
	    // Slot i gets index maxOpponents + 1 - i, for example 5, 4, 3, 2, 1 when maxOpponents is 4.
	    slotIndex[i] = j;
	    // The low 25 bits hold points and bits 25-27 the name, so 0x040001F4 gives points 500 and
	    // getShortName(76).
	    slotPoints[i] = temp & 0x01ffffff;
	    slotNames[i] = texts.getShortName(((temp & 0x0E000000 & 0x0E000000) >>> 25) + 74);
	    b1 = state[offset] & 0xff;
	    b2 = state[offset + 1] & 0xff;
	    b3 = state[offset + 2] & 0xff;
	    b4 = state[offset + 3] & 0xff;
	    slotTimes[i] = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	    offset += 4;
	}
	byte[] empty = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	temp = 0;
	// Same descending numbering as slotIndex, from maxOpponents + 1 down to 1.
	for (int i = 0, j = GameData.maxOpponents + 1; i <= GameData.maxOpponents; i++, j--) {
	    slotStatus[i] = j;
	    slotTotals[i] = 0;
	    // skip the stored slot symbol byte
	    temp = state[offset];
	    offset += 1;
	    for (int k = 0; k < GameData.stageCount; k++) {
		int b1 = state[offset] & 0xff;
		int b2 = state[offset + 1] & 0xff;
		int b3 = state[offset + 2] & 0xff;
		int b4 = state[offset + 3] & 0xff;
		offset += 4;
		// Only the low 25 bits are kept, matching the points width used in the packed word.
		slotTallies[i][k] = (b1 | (b2 << 8) | (b3 << 16) | (b4 << 24)) & 0x01ffffff;
		slotTotals[i] += slotTallies[i][k]; 
	    }
	    // Labels follow stored position i, not the symbol byte read above.
	    slotLabels[i] = texts.getShortName(i + 74);
	}
	// Single bytes are read as signed, so values above 127 come back negative. A stored
	// savedLaps below 2, as in a zeroed record, becomes 3.
	savedLaps = state[offset++];
	if (savedLaps < 2) {
	    savedLaps = 3;
	}
	// A single signed byte, so progress and stageCounter resume from the saved stage count.
	progress = state[offset++];
	GameData.stageCounter = progress;
	lastRider = state[offset];
	// Settings come from fixed positions, independent of the field layout before them.
	if (state[799] == 0) {
	    GameData.vibrationOn = false;
	} else {
	    GameData.vibrationOn = true;
	}
	if (state[798] == 0) {
	    GameData.musicOn = false;
	} else {
	    GameData.musicOn = true;
	}
	// Must run last, because it reads the slotTotals rebuilt in the loop above.
	sortSlots();
	return true;
    }

    
    private static void sortSlots() {
	// low 3 bits carry the slot index, upper bits the total
	for (int i = 0; i <= GameData.maxOpponents; i++) {
	    // Key is total times 8 plus slot, so total 12 at slot 2 gives 98; the slot must fit in 3
	    // bits, allowing at most 8 slots.
	    sortKeys[i] = slotTotals[i] << 3;
	    sortKeys[i] |= i;
	}
	// Sorts descending, so equal totals put the higher slot index first.
	quickSort(sortKeys, 0, sortKeys.length - 1);
	for (int i = 0; i <= GameData.maxOpponents; i++) {
	    for (int j = 0; j < GameData.stageCount; j++) {
		// The low 3 bits recover which original row to copy.
		slotTallySorted[i][j] = slotTallies[sortKeys[i] & 7][j];
	    }
	    sortLabels[i] = texts.getShortName((sortKeys[i] & 7) + 74);
	    // Shifting back leaves only the total, so sortKeys ends up holding totals in ranking
	    // order.
	    sortKeys[i] = sortKeys[i] >>> 3;
	}
    }
    
    /**
     * Sorts values[left..right] in place into descending order and always returns 0. A two-element
     * range returns right after its swap; a three-element range is ordered by swaps and then still
     * goes through the partition below.
     */
    private static int quickSort(int[] values, int left, int right) {
	// sort the pivot, and check for base cases
	if ((right - left == 1) && values[left] < values[right]) {
	    int temp = values[left];
	    values[left] = values[right];
	    values[right] = temp;
	    return 0;
	} else if (right - left == 2) {
	    if (values[left] < values[left + 1]) {
		if (values[left] < values[right]) {
		    if (values[left + 1] < values[right]) {
			// sort left and right
			int temp = values[left];
			values[left] = values[right];
			values[right] = temp;
		    } else {
			int temp = values[left];
			values[left] = values[left + 1];
			values[left + 1] = values[right];
			values[right] = temp;
		    }
		} else {
		    // sort left and middle
		    int temp = values[left];
		    values[left] = values[left + 1];
		    values[left + 1] = temp;
		}
	    } else {
		if (values[left] < values[right]) {
		    int temp = values[left];
		    values[left] = values[right];
		    values[right] = values[left + 1];
		    values[left + 1] = temp;
		} else if (values[left + 1] < values[right]) {
		    // sort middle and right
		    int temp = values[left + 1];
		    values[left + 1] = values[right];
		    values[right] = temp;
		}
		// else already sorted
	    }
	}
	// else already sorted
	int l = left;
	int r = right;
	// The first value becomes the pivot and leaves a hole; larger values from the right fill the
	// left hole, smaller values from the left fill the right one.
	int pivot = values[left];
	while (left < right) {
	    while ((values[right] <= pivot) && (left < right)) {
		right--;
	    }
	    if (left != right) {
		values[left] = values[right];
		left++;
	    }
	    while ((values[left] >= pivot) && (left < right)) {
		left++;
	    }
	    if (left != right) {
		values[right] = values[left];
		right--;
	    }
	}
	// The pivot lands in its final place, with larger values before it and smaller after, so each
	// side is sorted on its own.
	values[left] = pivot;
	if (l < left) {
	    quickSort(values, l, left - 1);
	}
	if (r > left) {
	    quickSort(values, left + 1, r);
	}
	return 0;
    }
    

    /**
     * Returns the record bytes or null. Counting records first lets an empty store be seeded with
     * a zeroed record, so getRecord(1) below has data.
     */
    static byte[] readRecord() {
	byte[] data = null;
	store = null;
	int records = 0;
    	try {
	    // open the record store
	    store = RecordStore.openRecordStore("GameData", true);
	    records = store.getNumRecords();
	    store.closeRecordStore();
	    if (records == 0) {
		writeRecord(2);
	    }
	    store = RecordStore.openRecordStore("GameData", true);
	    data = new byte[800];
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    // The stored record replaces the 800-byte array allocated above, so its length is whatever
	    // was last written.
	    data = store.getRecord(1);
    	    bais.reset();
    	    bais.close();
    	    
	    // close record store
	    store.closeRecordStore();
	} catch (Exception e) {
	    deleteStore();
	    return null;
	}
	return data;
    }
    
    /**
     * All ints are little-endian. The layout is: bestTimes as stageCount x 3 ints; per slot, a
     * packed word and then raceTime; per slot, one symbol byte plus stageCount tallies; then
     * savedLaps, progress and lastRider as single bytes. Bytes 798 and 799 hold music and
     * vibration, so everything before them must end below 798. With stageCount 3 and maxOpponents 4
     * the fields take 36 + 40 + 65 + 3 = 144 bytes.
     */
    private static byte[] encodeState() {
	// Bytes that no field covers stay 0, which loadGame decodes as empty times and zero points.
	byte[] data = new byte[800];
	int offset = 0;
	for (int i = 0; i < GameData.stageCount; i++) {
	    for (int j = 0; j < 3; j++) {
		data[offset++] = (byte) bestTimes[i][j];
		data[offset++] = (byte) (bestTimes[i][j] >>> 8);
		data[offset++] = (byte) (bestTimes[i][j] >>> 16);
		data[offset++] = (byte) (bestTimes[i][j] >>> 24);
	    }
	}
	
	int temp = 0;
	for (int i = 0; i <= GameData.maxOpponents; i++) {
	    if (slots[i].nameIndex != 0) {
		// Bits 25-27 hold nameIndex - 74 and bits 0-24 hold points, so nameIndex 76 with points 500
		// packs to 0x040001F4. Anything beyond those widths is dropped.
		temp = (slots[i].nameIndex - 74) << 25;
	    } else {
		temp = 0;
	    }
	    // Keeps only three name bits, so nameIndex - 74 above 7 loses its high bits.
	    temp = temp & 0x0E000000;
	    temp = temp | (slots[i].points & 0x01ffffff);
	    data[offset++] = (byte) temp;
	    data[offset++] = (byte) (temp >>> 8);
	    data[offset++] = (byte) (temp >>> 16);
	    data[offset++] = (byte) (temp >>> 24);
	    data[offset++] = (byte) slots[i].raceTime;
	    data[offset++] = (byte) (slots[i].raceTime >>> 8);
	    data[offset++] = (byte) (slots[i].raceTime >>> 16);
	    data[offset++] = (byte) (slots[i].raceTime >>> 24);	    
	}
	int sym = 0;
	for (int i = 0; i <= GameData.maxOpponents; i++) {
	    if (slots[i].nameIndex != 0) {
		sym = (slots[i].nameIndex - 74);
	    } else {
		sym = 0;
	    }
	    // loadGame reads this byte and then discards it, taking labels from position instead.
	    data[offset++] = (byte) sym;
	    for (int j = 0; j < GameData.stageCount; j++) {
		temp = slotTallies[i][j];
    	
		data[offset++] = (byte) temp;
		data[offset++] = (byte) (temp >>> 8);
		data[offset++] = (byte) (temp >>> 16);
		data[offset++] = (byte) (temp >>> 24);
    	    }
	}
	data[offset++] = (byte) savedLaps;
	data[offset++] = (byte) progress;
	// The last field, written without advancing offset.
	data[offset] = (byte) lastRider;

	if (GameData.vibrationOn == false) {
	    data[799] = 0;
	} else {
	    data[799] = 1;
	}
	if (GameData.musicOn == false) {
	    data[798] = 0;
	} else {
	    data[798] = 1;
	}
	return data;
    }
    
    /**
     * Kind 1 writes encodeState; any other kind writes zeros except the two settings bytes. On
     * failure the store is deleted and false returned.
     */
    private static boolean writeRecord(int kind) {
	store = null;    
	try {
	    store = RecordStore.openRecordStore("GameData", true);
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    byte[] data = new byte[800];
	    if (kind == 1) {
		data = encodeState();
	    } else {
		for (int i = 0; i < data.length; i++) {
		    data[i] = 0;
		}
		if (GameData.vibrationOn == false) {
		    data[799] = 0;
		} else {
		    data[799] = 1;
		}
		if (GameData.musicOn == false) {
		    data[798] = 0;
		} else {
		    data[798] = 1;
		}
	    }
	    // does the file already have a record
	    if (store.getNumRecords() == 0) {
		// add the data to RMS
		store.addRecord(data, 0, data.length);
	    } else {
		// Overwrites the existing record 1 in full, so no earlier bytes survive.
		store.setRecord(1, data, 0, data.length);
	    }
	    bos.flush();
	    bos.reset();
	    bos.close();
	    store.closeRecordStore();
	    return true;
	} catch (Exception e) {
	}
	deleteStore();
	return false;
    }
}
