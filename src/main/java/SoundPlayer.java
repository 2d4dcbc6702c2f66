/*
 * Wraps one Mobile Media API Player for a sound resource, prefetched at construction to play once
 * per start. restart stops and rewinds the sound, then starts it only when it is enabled and the
 * device is reported available. Device events from the listener callback set that availability
 * flag.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
   private Player player;
   private VolumeControl volumeControl;
   private String resourcePath;
   private String contentType;
   public boolean enabled;
   private boolean deviceAvailable;

   public SoundPlayer(String resourcePath, String contentType) {
      this.resourcePath = resourcePath;
      this.contentType = contentType;
      InputStream stream = this.getClass().getResourceAsStream(this.resourcePath);

      try {
         // If createPlayer fails, player stays null, and every later call does nothing or returns
         // 0.
         this.player = Manager.createPlayer(stream, this.contentType);
         if (this.player != null) {
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(1);
         }
      } catch (Exception e) {
      }

      if (this.player != null) {
         this.player.addPlayerListener(this);
      }

      try {
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      } catch (Exception e) {
      }

      this.enabled = true;
      this.deviceAvailable = true;
   }

   /**
    * Returns the level the control applied, or 0 when no volume control was obtained.
    */
   public final int setVolume(int level) {
      try {
         return this.volumeControl.setLevel(level);
      } catch (Exception e) {
         return 0;
      }
   }

   public final void stopPlayback() {
      if (this.player != null && this.player.getState() == Player.STARTED) {
         try {
            // Rewinding before stopping makes the next start play from the beginning; if either
            // call throws, stop is tried alone.
            this.player.setMediaTime(0L);
            this.player.stop();
         } catch (Exception e) {
            try {
               this.player.stop();
            } catch (Exception e1) {
            }
         }
      }
   }

   public final void restart() {
      try {
         this.stopPlayback();
         this.startPlayback();
      } catch (Exception e) {
      }
   }

   public final void toggleEnabled() {
      this.stopPlayback();
      this.enabled = !this.enabled;
   }

   /**
    * Starts only from PREFETCHED or REALIZED, so a call while already STARTED does nothing.
    */
   private void startPlayback() {
      if (this.player != null && this.enabled && this.deviceAvailable) {
         try {
            if (this.player.getState() == Player.PREFETCHED
                  || this.player.getState() == Player.REALIZED) {
               this.player.start();
            }
         } catch (MediaException e) {
         }
      }

   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      // Other events leave deviceAvailable unchanged.
      if (event == DEVICE_UNAVAILABLE) {
         this.deviceAvailable = false;
      } else if (event == DEVICE_AVAILABLE) {
         this.deviceAvailable = true;
      }

   }
}
