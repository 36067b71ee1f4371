/*
 * Plays back audio files through three independent MediaPlayer slots, chosen by recordingNumber
 * and defaulting to slot 0. setAudioFile releases whatever the slot held and prepares a new player
 * for an existing file. play and stop then act on that prepared player, and both resolve quietly
 * when the slot is empty.
 */
package uk.co.selsatec.dawnchorusaudiorecorder;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

@CapacitorPlugin(
  name = "AudioPlayer"
)
public class AudioPlayer extends Plugin {
  /**
   * The index is recordingNumber, so only 0, 1 and 2 are valid, and a null slot means no file is
   * set.
   */
  private MediaPlayer[] mediaPlayers = new MediaPlayer[] { null, null, null };

  // This method needs to be called before play, new file cannot be set whilst playing/playing without stop
  @PluginMethod
  public void setAudioFile(PluginCall call) {
    Integer recordingNumber = call.getInt("recordingNumber");
    if (recordingNumber == null) {
      recordingNumber = 0;
    }

    // clear the old file
    if (mediaPlayers[recordingNumber]!= null) {
      mediaPlayers[recordingNumber].reset();
      mediaPlayers[recordingNumber].release();
      mediaPlayers[recordingNumber] = null;
    }

    String audioFile = call.getString("audioFile");
    if (audioFile == null) { // was just clearing
      call.resolve();
      return;
    }

    if (!new File(audioFile).exists()) {
      call.reject("File does not exists");
      return;
    }

    mediaPlayers[recordingNumber] = new MediaPlayer();

    mediaPlayers[recordingNumber].setAudioAttributes(
      new AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .build()
    );

    try{
      mediaPlayers[recordingNumber].setDataSource(audioFile);
      // prepare() is synchronous, so the player is ready to start when the call resolves; on
      // failure the half-built player is released and the slot cleared.
      mediaPlayers[recordingNumber].prepare();
    } catch (IOException e) {
      mediaPlayers[recordingNumber].release();
      mediaPlayers[recordingNumber] = null;
      call.reject(e.getMessage());
      return;
    }

    call.resolve();
  }

  @PluginMethod
  public void play(PluginCall call) {
    Integer recordingNumber = call.getInt("recordingNumber");
    if (recordingNumber == null) {
      recordingNumber = 0;
    }

    if (mediaPlayers[recordingNumber] == null) {
      call.resolve(); // No file set
      return;
    }

    int atSeconds = call.getInt("atSeconds", 0);

    // seekTo takes milliseconds, so atSeconds 12 seeks to 12000 ms before starting.
    mediaPlayers[recordingNumber].seekTo(atSeconds * 1000);
    mediaPlayers[recordingNumber].start();

    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Integer recordingNumber = call.getInt("recordingNumber");
    if (recordingNumber == null) {
      recordingNumber = 0;
    }

    if (mediaPlayers[recordingNumber] == null) {
      call.resolve(); // No file set
      return;
    }
    mediaPlayers[recordingNumber].stop();
    try {
      // A stopped MediaPlayer cannot start again until it is prepared, so preparing here lets a
      // later play reuse the slot without another setAudioFile.
      mediaPlayers[recordingNumber].prepare();
    } catch (IOException e) {
      mediaPlayers[recordingNumber].release();
      mediaPlayers[recordingNumber] = null;
      call.reject(e.getMessage());
      return;
    }

    call.resolve();
  }
}
