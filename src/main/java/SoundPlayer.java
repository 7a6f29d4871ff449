import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's named sounds (/sounds/NAME.wav in the jar) through the phone's media API.
 * A sound that the phone can't play is logged and skipped, and the game goes on.
 */
public final class SoundPlayer
{
	private GameAssets gameState = null;
	private Hashtable players = new Hashtable();
	/**
	 * Applied to each sound as it starts.
	 */
	private int volume = 33;

	public boolean enabled = true;

	public SoundPlayer(GameAssets gameAssets)
	{
		gameState = gameAssets;
	}

	public final void setVolume(int level)
	{
		volume = level;
	}

	/**
	 * Returns the player for the sound, made and prefetched on its first use, or null when the
	 * phone can't load it.
	 */
	public final Player load(String name)
	{
		Player player = (Player) players.get(name);

		if(player == null) {
			try {
				player = Manager.createPlayer(getClass().getResourceAsStream("/sounds/" + name + ".wav"), "audio/x-wav");
				// Prefetched on its first use so later plays start without loading again.
				player.prefetch();
				// Only players that loaded are cached, so a failed name is tried again on each
				// play.
				players.put(name, player);
				gameState.log("Loaded sound: " + name);
			}
			catch(Exception e) {
				player = null;
				gameState.log("Unable to load sound: " + name + " (" + e + ")");
			}
		}
		return player;
	}

	public final void play(String name)
	{
		if(!enabled) {
			return;
		}

		Player player = load(name);
		if(player != null) {
			try {
				// Stopping and rewinding makes a sound that is still playing start again from the
				// beginning.
				player.stop();
				player.setMediaTime(0);
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if(control != null) {
					// Set on every play, so setVolume takes effect from the next sound.
					control.setLevel(volume);
				}
				player.start();
			}
			catch(Exception e) {
				gameState.log("Unable to play sound: " + name + " (" + e + ")");
			}
		}
	}
}
