package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: track n is the MIDI resource /d/music&lt;n&gt;.mid, played in a loop. A player
 * that cannot be made or started (for example, with no audio device) is dropped and the music stays
 * silent.
 */
public final class AudioPlayer {
   /**
    * The level last set, 0 to 100.
    */
   public int volume = 100;
   private boolean enabled = true;
   private int track = -1;
   private Player player = null;

   /**
    * Disabling pauses the music; play and playTrack do nothing while disabled.
    */
   public final synchronized void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (!enabled) {
         this.pause();
      }

   }

   public final synchronized void setVolume(int volume) {
      this.volume = volume;

      try {
         ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(volume);
      } catch (Exception e) {
      }

   }

   /**
    * The track is remembered while disabled, so a later play starts it.
    */
   public final synchronized void playTrack(int track) {
      this.stop();
      this.track = track;
      this.play();
   }

   /**
    * Starts or resumes the current track.
    */
   public final synchronized void play() {
      if (this.enabled && 0 <= this.track) {
         try {
            if (null == this.player) {
               this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/d/music" + this.track + ".mid"), "audio/midi");
               this.player.realize();
               this.player.setLoopCount(-1);
               this.setVolume(this.volume);
            }

            this.player.start();
         } catch (Throwable e) {
            this.stop();
         }

      }
   }

   public final synchronized void pause() {
      try {
         if (null != this.player) {
            this.player.stop();
         }
      } catch (Throwable e) {
      }

   }

   public final synchronized void stop() {
      try {
         if (null != this.player) {
            this.player.close();
         }
      } catch (Throwable e) {
      }

      this.player = null;
   }

   /**
    * Player.STARTED (400) while the music plays; 0 with no player.
    */
   public final synchronized int getState() {
      return null == this.player ? 0 : this.player.getState();
   }
}
