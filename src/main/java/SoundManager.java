/*
 * Loads sound clips from packed resource files and plays them one at a time through a single MMAPI
 * Player. loadSounds fills the static sounds table from an offset table at the start of the file.
 * play must find a clip already loaded at its id. Each play first stops and releases the previous
 * player. The static lastStopTime spaces successive starts at least 250 ms apart.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
  /**
   * Six slots shared by both resource files, so clips from the title file and the main file stay
   * loaded together.
   */
  static byte[][] sounds = null;
  public static int currentVolume = 0;
  public static int defaultVolume = 100;
  public static int maxVolume = 100;
  public VolumeControl volumeControl;
  Player player;
  /**
   * Set only when stop completes; play waits until 250 ms have passed since this time.
   */
  static long lastStopTime = 0L;
  
  // index -2 loads the single entry of /sound1.bin, any other index loads /sound.bin from that position on
  public static void loadSounds(int index)
  {
    DataInputStream in = null;
    try
    {
      String path = index == -2 ? "/sound1.bin" : "/sound.bin";
      byte[] ids = index == -2 ? AirStrikeCanvas.titleSoundIds : AirStrikeCanvas.soundIds;
      int start = index == -2 ? 0 : index;
      int pos = 0;
      int end = ids.length;
      int count = index == -2 ? 1 : 5;
      in = new DataInputStream(path.getClass().getResourceAsStream(path));
      // The first unsigned short is read and discarded before the offset table.
      in.readUnsignedShort();
      // offset table of the sound entries in the file
      int[] offsets = new int[7];
      // Offsets are relative to the end of the table. Slot 0 is never filled, so it stays 0 and an
      // entry with id 0 begins right after the table.
      for (int n = 1; n <= count; n++) {
        offsets[(n + (index == -2 ? 5 : 0))] = in.readUnsignedShort();
      }
      if (sounds == null) {
        sounds = new byte[6][];
      }
      // The stream only moves forward: pos holds the bytes consumed past the table, so ids must
      // run in rising offset order. Example: offsets 0, 100, 250 and id 1 skips 100 bytes and
      // reads 150.
      for (int i = start; i < end; i++)
      {
        int id = ids[i];
        int from = offsets[id];
        int to = offsets[(id + 1)];
        AirStrikeCanvas.skipBytes(in, from - pos);
        byte[] data = new byte[to - from];
        in.readFully(data);
        pos = offsets[(id + 1)];
        sounds[id] = data;
      }
      in.close();
    }
    catch (Exception e)
    {
      // On any failure the stream is closed and the error is dropped, leaving entries loaded so
      // far in place.
      try
      {
        if (in != null) {
          in.close();
        }
      }
      catch (Exception e2) {}
    }
  }
  
  public final void play(int id)
  {
    if ((AirStrikeCanvas.soundVolume == 0) || (id < 0)) {
      return;
    }
    try
    {
      stop();
      // Busy-waits so a new clip never starts within 250 ms of the last completed stop.
      while (System.currentTimeMillis() - lastStopTime < 250L) {
        Thread.yield();
      }
      // stop() has just reset currentSound to -1, so a non-negative id always builds a new player
      // here.
      if ((id != AirStrikeCanvas.currentSound) || (player == null))
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(sounds[id]);
        // "RIFF" header: wave, "MThd" header: midi, otherwise amr
        if ((sounds[id][0] == 82) && (sounds[id][1] == 73) && (sounds[id][2] == 70) && (sounds[id][3] == 70)) {
          player = Manager.createPlayer(stream, "audio/x-wav");
        } else if ((sounds[id][0] == 77) && (sounds[id][1] == 84) && (sounds[id][2] == 104) && (sounds[id][3] == 100)) {
          player = Manager.createPlayer(stream, "audio/midi");
        } else {
          player = Manager.createPlayer(stream, "audio/amr");
        }
        stream.close();
      }
      if (player != null)
      {
        player.realize();
        player.prefetch();
        volumeControl = (VolumeControl)player.getControl("VolumeControl");
        volumeControl.setLevel(AirStrikeCanvas.soundVolume);
        player.start();
        AirStrikeCanvas.currentSound = id;
      }
    }
    catch (Exception e)
    {
      // Releases a player that failed partway through setup.
      stop();
    }
  }
  
  public final void stop()
  {
    AirStrikeCanvas.currentSound = -1;
    if (player == null) {
      return;
    }
    try
    {
      try
      {
        // 400 = STARTED, 300 = PREFETCHED, 200 = REALIZED
        if (player.getState() == 400)
        {
          player.stop();
          // Waits for the stopped player to fall back to PREFETCHED before deallocating it.
          while (player.getState() != 300) {
            Thread.yield();
          }
        }
        if (player.getState() == 300)
        {
          player.deallocate();
          if (player.getState() != 200) {
            Thread.yield();
          }
        }
        player.close();
        player = null;
        volumeControl = null;
        AirStrikeCanvas.currentSound = -1;
        lastStopTime = System.currentTimeMillis();
      }
      catch (MediaException e) {}
    }
    catch (Exception e) {}
  }
}
