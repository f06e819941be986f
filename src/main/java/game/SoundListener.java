package game;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Added to every sampled or MIDI player: a sound that has played to its end gives its resources back.
final class SoundListener implements PlayerListener
{
  public void playerUpdate(Player player, String event, Object eventData)
  {
    // Only a player left in PREFETCHED is deallocated; a failure is ignored because the sound has
    // ended anyway.
    if (END_OF_MEDIA.equals(event) && player.getState() == Player.PREFETCHED) {
      try {
        player.deallocate();
      } catch (Exception e) {}
    }
  }
}
