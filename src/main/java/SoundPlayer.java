/*
 * Plays the game's MIDI resources through one Player each, built and given a volume and loop count
 * in the constructor. play keeps one track at a time by stopping the last started one, and it does
 * nothing unless GameData.musicOn is set; stop ignores that flag.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	//---------------------------------------------------------------------------------------------
	// INDEX OF THE LAST STARTED TRACK, -1 IF NONE
	//---------------------------------------------------------------------------------------------
	
	public int currentTrack = -1;
	
	//---------------------------------------------------------------------------------------------
	// STARTS A TRACK IF SOUND IS ENABLED, STOPPING THE CURRENT ONE
	//---------------------------------------------------------------------------------------------
	
	public final void play(int fileIndex)
	{
		if (fileIndex >= resourcePaths.length)
			return;
			
		if (GameData.musicOn) 
        {			
			// When the same track is requested again, it is stopped and started without a new
			// prefetch, so it resumes from its current media position.
			if (currentTrack != -1)
			{
				try {
					players[currentTrack].stop();
				} catch (Exception ex) {}
			}
			
			try
			{
				if (currentTrack != fileIndex)
					players[fileIndex].prefetch();
					
				players[fileIndex].start();
			}
			catch (Exception ex) {}
			
			// currentTrack is updated even when starting the player threw.
			currentTrack = fileIndex;
        }
	}
	
	// STOPS A SOUND FILE IMMEDIATELY
	public final void stop(int soundId) {
		// currentTrack is left as it is, so the next play call stops this player again.
		try {
			players[soundId].stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// TRACK INDICES
	public static int TRACK_JETSKI = 0, 
							SFX_START1 = 1,
							SFX_START2 = 2;
	
	public int [] volumes = {40, 50, 60};
	/**
	 * A loop count of -1 makes the music repeat without end, while each start sound plays once.
	 */
	public static int [] loopCounts = {-1, 1, 1};
	
	public String[] resourcePaths = {
		"/jetski.mid",
		"/startbeep1.mid",
		"/startbeep2.mid"
	};
	
	public Player[] players;
	public VolumeControl vc;
	public SoundPlayer ()
	{
		players	= new Player[resourcePaths.length];

		for (int i = 0; i < resourcePaths.length; i++)
		{
			try
			{
				DataInputStream din = new DataInputStream(getClass().getResourceAsStream(resourcePaths[i]));
				players[i] = Manager.createPlayer(din, "audio/midi");									
				players[i].realize();
				  
				// vc is overwritten on every pass, so after construction it holds the last
				// player's control. setLevel takes a level from 0 to 100.
				vc = (VolumeControl)players[i].getControl("VolumeControl");
						
				if (vc != null) 
					vc.setLevel(volumes[i]);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			
			// A player that failed to be created is null here, and the exception this raises is
			// caught.
			try {
				players[i].setLoopCount(loopCounts[i]);
			} catch (Exception ex) {}
		}
	}
}
