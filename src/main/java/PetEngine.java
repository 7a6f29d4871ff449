import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The pet, its money and its suitcase, kept in a record store. The engine's clock counts the
 * pet's age in seconds; the egg hatches once that reaches HATCH_SECONDS.
 */
public final class PetEngine implements Runnable
{
	/**
	 * Counted in clock ticks of one second each.
	 */
	public static final int HATCH_SECONDS = 5;

	/**
	 * Indexed by mood, so the order must match updateMood's numbers.
	 */
	public static final String[] MOODS = { "Happy", "Sad", "Hungry", "Crazy", "Weak" };

	private static final String STORE_NAME = "MobilePet";

	private GameAssets gameState = null;
	private Thread clock = null;
	private boolean paused = false;

	public String name = "";
	public String gender = "";
	public int age = 0;

	// The four stats, 0 to 100
	public int happiness;
	public int hunger;
	public int craziness;
	public int strength;

	// 0 happy, 1 sad, 2 hungry, 3 crazy, 4 weak, worked out again at every change of the stats
	public int mood = 0;

	public int coins = 0;
	public int points = 0;

	// Item name to the number of that item held
	public Hashtable suitcase = new Hashtable();

	public PetEngine(GameAssets gameAssets)
	{
		gameState = gameAssets;
	}

	/**
	 * Reads the saved pet, or makes a new egg when nothing is saved.
	 */
	public final void load()
	{
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
			// The pet lives in record 1, the only record save() writes.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// Closed before parsing, since the bytes are already in memory.
			store.closeRecordStore();

			// The read order must match the write order in save() field for field.
			name = in.readUTF();
			gender = in.readUTF();
			age = in.readInt();
			happiness = in.readInt();
			hunger = in.readInt();
			craziness = in.readInt();
			strength = in.readInt();
			coins = in.readInt();
			points = in.readInt();
			suitcase.clear();
			// save() writes the item count first, then a name and a count for each item.
			for(int i = in.readInt(); i > 0; i--) {
				suitcase.put(in.readUTF(), new Integer(in.readInt()));
			}
			updateMood();
			gameState.log("Loaded pet: " + name);
		}
		catch(Exception e) {
			// Any failure gives a new egg: no store, no record or short data. Fields already read
			// are overwritten here.
			quickReset();
			gameState.log("No saved pet, new egg");
		}
	}

	public final void save()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.writeUTF(gender);
			out.writeInt(age);
			out.writeInt(happiness);
			out.writeInt(hunger);
			out.writeInt(craziness);
			out.writeInt(strength);
			out.writeInt(coins);
			out.writeInt(points);
			out.writeInt(suitcase.size());
			for(Enumeration items = suitcase.keys(); items.hasMoreElements();) {
				String item = (String) items.nextElement();
				out.writeUTF(item);
				// Writes the stored count for this key.
				out.writeInt(getItemCount(item));
			}
			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// In a new store the first added record gets id 1, which load() reads.
			if(store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			gameState.log("Saved pet: " + name);
		}
		catch(Exception e) {
			gameState.log("Unable to save pet (" + e + ")");
		}
	}

	/**
	 * Starts the clock again from a new egg, happy and with a few coins.
	 */
	public final void quickReset()
	{
		name = "";
		gender = "";
		age = 0;
		coins = 10;
		points = 0;
		suitcase.clear();
		// These stats give mood 0, happy.
		adjustStats(75, 25, 10, 75);
	}

	public final void start()
	{
		paused = false;
		// Every call makes a new thread. Assigning clock ends any earlier one at its next check.
		clock = new Thread(this);
		clock.start();
	}

	public final void pause()
	{
		paused = true;
	}

	public final void resume()
	{
		paused = false;
	}

	public final void release()
	{
		// Clearing the field stops the clock thread within a second, and age no longer grows.
		clock = null;
	}

	public final void run()
	{
		Thread currentThread = Thread.currentThread();
		while(clock == currentThread) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {}

			// Checked again after the sleep, so a thread released during it doesn't add a second.
			if(!paused && clock == currentThread) {
				age++;
			}
		}
	}

	public final boolean isBorn()
	{
		// e.g. true after 5 unpaused seconds.
		return age >= HATCH_SECONDS;
	}

	public final boolean isNamed()
	{
		return name.length() > 0;
	}

	public final void adjustStats(int happiness, int hunger, int craziness, int strength)
	{
		this.happiness = happiness;
		this.hunger = hunger;
		this.craziness = craziness;
		this.strength = strength;
		updateMood();
	}

	/**
	 * The order is the one in which the menu checks the moods: weak before crazy before hungry
	 * before sad.
	 */
	private void updateMood()
	{
		// The limits are strict: strength 25 isn't weak and hunger 75 isn't hungry.
		if(strength < 25) {
			mood = 4;
		}
		else if(craziness > 75) {
			mood = 3;
		}
		else if(hunger > 75) {
			mood = 2;
		}
		else if(happiness < 25) {
			mood = 1;
		}
		else {
			mood = 0;
		}
	}

	/**
	 * What Power-Up's results panel shows: hunger down, happiness and craziness up, all by more
	 * for a higher score.
	 */
	public final void recordScore(int percent)
	{
		// Integer division, e.g. percent 40 gives happiness +8, hunger -20 and craziness +8, each
		// kept within 0 to 100. Strength is unchanged.
		adjustStats(limit(happiness + percent / 5), limit(hunger - percent / 2), limit(craziness + percent / 5), strength);
	}

	private static int limit(int stat)
	{
		return Math.max(0, Math.min(100, stat));
	}

	public final void addCoins(int amount)
	{
		coins += amount;
	}

	public final void spendCoins(int amount)
	{
		// Not checked here. The Store Room compares coins with the price before calling this.
		coins -= amount;
	}

	public final void addPoints(int amount)
	{
		points += amount;
	}

	public final int getItemCount(String item)
	{
		Integer count = (Integer) suitcase.get(item);
		return count == null ? 0 : count.intValue();
	}

	public final void addItem(String item)
	{
		// Integer can't be changed, so a new one replaces the old count.
		suitcase.put(item, new Integer(getItemCount(item) + 1));
	}

	public final void emptySuitcase()
	{
		suitcase.clear();
	}
}
