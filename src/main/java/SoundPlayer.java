/*
 * Loads audio resources into a fixed number of player slots and starts, stops and sets the volume
 * on them by slot index. open picks the MIME type from the file extension, creates and realizes a
 * Player, and stores it in the first free slot. play moves a player to the prefetched state,
 * rewinds it, sets its loop count and volume, then starts it. Each slot's entry listens to its
 * player and forwards each event, with the slot index, to EventDispatcher.dispatch.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Class encapsulating sound playing capabilities.
 */
public final class SoundPlayer {

    /**
     * Parallel to fileExtensions: the extension at index i selects the MIME type at index i.
     */
    private final static String[] mimeTypes = {"audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav"};
    private final static String[] fileExtensions = {".mid", ".amr", ".mp3", ".wav"};
    
    private PlayerEntry[] players;
    private int volume = 100;
    public boolean muted = false;
	
	
	public SoundPlayer(int size) {
		players = new PlayerEntry[size];
	}
    
    public final int open(String fileName) {
        return addPlayer(fileName, false);
    }
    
    private int addPlayer(String fileName, boolean preload) {
        int id = 0;
        
        // Scans for the first empty slot. No method here empties a slot once it is filled.
        for (id = 0; id < players.length && players[id] != null; id++) {
            // do nothing
        }
        
        // Returns -1 when every slot is taken, and also when the player cannot be created.
        if (id == players.length) {
            return -1;
        }
        
        Player player = createPlayer(fileName, preload);
        
        if (player == null) {
            return -1;
        }
        
        players[id] = new PlayerEntry(this, player);
                
        return id;
    }
    
    private final Player createPlayer(String fileName, boolean preload) {
        
        Player player = null;
        String mimeType = null;
        
        for (int i = 0; i < mimeTypes.length; i++) {
            // Only the four listed extensions are accepted. Any other name returns null before the
            // resource is read.
            if (fileName.endsWith(fileExtensions[i])) {
                mimeType = mimeTypes[i];
                break;
            }
        }
        
        if (mimeType == null) {
            return null;
        }

        try	{
			// Any failure to open the stream or build the player gives null.
			player = Manager.createPlayer(getClass().getResourceAsStream(fileName), mimeType);
		} catch (Throwable ex) {
			return null;
		}

		try {
		    // If realizing fails, the player is closed before returning null. A failed prefetch is
		    // handled the same way.
		    player.realize();
		} catch (Throwable ex) {
			player.close();
			return null;
		}

        try {
            if (preload) {
                player.prefetch();
            }
		} catch (Throwable ex) {
			player.close();
			return null;
		}

        return player;
    }
    
    public final void play(int index, int loopCount) {
        // index must be a filled slot. play never asks for a retry, so start is tried once.
        startPlayer(players[index], loopCount, false);
    }

    private final void startPlayer(PlayerEntry entry, int loopCount, boolean prestart) {
        Player player = entry.player;
        // While muted, nothing changes, not even the position or the volume.
        if (muted) {
            return;
        }
        
        switch (player.getState()) {
			case Player.UNREALIZED:
	            
	            // An unrealized player is realized here and then falls through to be prefetched
	            // too. Errors in either step are ignored.
	            try {
	                player.realize();
				} catch (Throwable ex) {
					// do nothing
				}
	            
	            // do not break!
			case Player.REALIZED:
	
			    try {
			        player.prefetch();
				} catch (Throwable ex) {
					// do nothing
				}
	
			    break;
			case Player.CLOSED:
				return;
			case Player.STARTED:
				// A playing sound is stopped so it can restart from the beginning.
				stopPlayer(player);
				
				break;
			case Player.PREFETCHED:
			default:
				break;
        }
        
        try {
        	player.setMediaTime(0);
		} catch (Throwable ex) {
			// do nothing
		}

        try {
	        player.setLoopCount(
	                loopCount < 1 
	                ? -1 
	                : loopCount);
		} catch (Throwable ex) {
			// do nothing
		}
        
        VolumeControl volCtl = 
            (VolumeControl) player.getControl("VolumeControl");

        try {
        	// Restores the stored volume, since stopPlayer leaves the level at 0.
        	volCtl.setLevel(volume);
		} catch (Throwable ex) {
			// do nothing
		}

        // With prestart set, start is retried until the player reports STARTED.
        do {
            try {
                player.start();
    		} catch (Throwable ex) {
    			// do nothing
    		}
        } while (prestart && player.getState() != Player.STARTED);

        try {
	        volCtl.setLevel(volume);
		} catch (Throwable ex) {
			// do nothing
		}
    }

    public final void stopAll(int level) {
    	// Passes a level of 1, so each stopped player is deallocated once.
    	releasePlayers(1);
    }
    
    private void releasePlayers(int level) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                Player player = players[i].player;
		        if (player.getState() == Player.STARTED) {
		            stopPlayer(player);
		            // Deallocates only players that stopped cleanly into PREFETCHED. Players that
		            // were not playing are left untouched.
		            if (player.getState() == Player.PREFETCHED) {
				        try {
							int l = 0;
							while (l < level) {
								player.deallocate();
								++l;
							}
		        		} catch (Throwable ex) {
		        			// do nothing
		        		}
		            }
		        }
            }
        }
    }

    private static void stopPlayer(Player player) {
        VolumeControl volCtl = 
            (VolumeControl) player.getControl("VolumeControl");

        try {
	        // The volume is zeroed before stop, so a restart must set the level again.
	        volCtl.setLevel(0);
    	} catch (Throwable ex) {
    		// do nothing
    	}

        try {
	        player.stop();
    	} catch (Throwable ex) {
    		// do nothing
    	}
    }
    
    public final void setVolume(int level) {
        // Stored for later starts and also applied right away to every filled slot.
        volume = level;
        
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                VolumeControl volCtl = 
                    (VolumeControl)
                    players[i].player.getControl("VolumeControl");
                try {
	                volCtl.setLevel(level);
	    		} catch (Throwable ex) {
	    			// do nothing
	    		}

            }
        }
    }
    
    static final class PlayerEntry implements PlayerListener {
        
        private final SoundPlayer owner;
        
        
        public Player player;

        PlayerEntry(SoundPlayer owner, Player player) {
            this.owner = owner;
            this.player = player;
            // The entry registers itself as listener when created, so each player in a slot
            // reports to its own entry.
            player.addPlayerListener(this);
        }
    
        public final void playerUpdate(Player player, String event, Object eventData) {
            int i = -1;
            // Finds the slot by identity. The index stays -1 if the player is not found.
            for (int j = 0; j < SoundPlayer.getPlayers(owner).length; j++) {
                if (SoundPlayer.getPlayers(owner)[j].player == player) {
                    i = j;
                    break;
                }
            }
            EventDispatcher.dispatch(i, event);
        }
    }
    
    public final static PlayerEntry[] getPlayers(SoundPlayer soundPlayer) {
        // Returns the live array, not a copy.
        return soundPlayer.players;
    }

}
