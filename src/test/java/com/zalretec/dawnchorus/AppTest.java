/*
 * Robolectric tests that launch MainActivity through Start.launch and drive its Capacitor plugins
 * the way the page would, by posting bridge messages and parsing the JavaScript callback sent
 * back. `call` wraps Start.post, and `error` pulls out the failure message. The tests cover the
 * loaded page and plugin registration, the microphone permission flow, copying files only into the
 * data folder, recording and the WAV header it produces, screen brightness, and playback state.
 * Start.allow is static, so a test that changes it must reset it, and setUp relaunches the
 * activity before each test.
 */
package com.zalretec.dawnchorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private MainActivity activity;

  @Before
  public void setUp() {
    activity = Start.launch();
  }

  /**
   * Options are parsed by org.json, which accepts single quotes and unquoted keys, so the tests
   * can write them as `{recordingNumber:2}`. The answer looks like
   * `window.Capacitor.fromNative({...})`, so the prefix and the closing parenthesis are cut off to
   * leave the JSON. If no answer came within 5 s, js is null and substring throws, which fails the
   * test.
   */
  private JSONObject call(String pluginId, String methodName, String options) throws Exception {
    String js = Start.post(activity, new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
      .put("options", new JSONObject(options)));
    return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
  }

  /**
   * Asserts that the call failed and returns error.message, which is the text each test compares.
   */
  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void startsWithPageAndPlugins() {
    assertEquals("http://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    // containsAll only requires these four plugins to be registered, so others may be present too.
    assertTrue(Start.plugins(activity.getBridge()).keySet()
      .containsAll(Arrays.asList("AudioRecorder", "AudioPlayer", "CopyFile", "ScreenBrightness")));
  }

  @Test
  public void asksForMicrophone() throws Exception {
    // With allow false, Start.post answers the request with PERMISSION_DENIED results, and the
    // plugin must reject the call.
    Start.allow = false;
    JSONObject denied = call("AudioRecorder", "verifyPermissions", "{}");
    assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals("PERMISSION_DENIED", error(denied));
    Start.allow = true;
    assertTrue(call("AudioRecorder", "verifyPermissions", "{}").getBoolean("success"));
    // Once the permission is granted, a further call must not request it again. assertSame checks
    // that the last request is still the earlier object.
    Object request = shadowOf(activity).getLastRequestedPermission();
    assertTrue(call("AudioRecorder", "verifyPermissions", "{}").getBoolean("success"));
    assertSame(request, shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void copiesIntoDataFolderOnly() throws Exception {
    File from = new File(activity.getCacheDir(), "take.wav");
    Files.write(from.toPath(), new byte[] { 1, 2, 3 });
    JSONObject answer = call("CopyFile", "copy", "{fromAbsolute:'file://" + from + "',toSubDirectory:'takes'}");
    File to = new File(activity.getDataDir(), "takes/take.wav");
    assertEquals(to.getAbsolutePath(), answer.getJSONObject("data").getString("filePath"));
    assertEquals(3, Files.readAllBytes(to.toPath()).length);
    // A subdirectory that climbs out with .. is rejected before the source is checked.
    assertEquals("toSubDirectoryPath invalid", error(call("CopyFile", "copy", "{fromAbsolute:'" + from + "',toSubDirectory:'../x'}")));
    assertEquals("fromFile not exists", error(call("CopyFile", "copy", "{fromAbsolute:'/no/such',toSubDirectory:'x'}")));
  }

  @Test
  public void recordsWav() throws Exception {
    assertEquals("Not recording", error(call("AudioRecorder", "completeRecording", "{}")));
    assertTrue(call("AudioRecorder", "startRecording", "{recordingNumber:2}").getBoolean("success"));
    // The microphone set up in Start.launch sleeps about 1 ms per 88 bytes, so 300 ms yields
    // roughly 26000 bytes, enough to pass the 10000-byte check below.
    Thread.sleep(300);
    // Recordings are keyed by number, so completing number 1 fails while number 2 is the one
    // running.
    assertEquals("Not recording", error(call("AudioRecorder", "completeRecording", "{recordingNumber:1}")));
    JSONObject data = call("AudioRecorder", "completeRecording", "{recordingNumber:2}").getJSONObject("data");
    assertEquals("audio/wav", data.getString("format"));
    byte[] wav = Files.readAllBytes(new File(data.getString("filePath")).toPath());
    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertTrue(wav.length > 44 + 10000);
    assertEquals("RIFF", new String(wav, 0, 4));
    // These are the standard WAV header offsets: the RIFF size at 4 is the file length minus 8,
    // the sample rate is at 24, bits per sample at 34, and the data size at 40 is the length minus
    // the 44-byte header.
    assertEquals(wav.length - 8, header.getInt(4));
    assertEquals(data.getInt("sampleRate"), header.getInt(24));
    assertEquals(data.getInt("bitDepth"), header.getShort(34));
    assertEquals(wav.length - 44, header.getInt(40));
    call("AudioRecorder", "startRecording", "{recordingNumber:2}");
    // A reset discards the running recording, so completing it afterwards fails as if none had
    // started.
    call("AudioRecorder", "resetRecording", "{recordingNumber:2}");
    assertEquals("Not recording", error(call("AudioRecorder", "completeRecording", "{recordingNumber:2}")));
  }

  @Test
  public void setsScreenBrightness() throws Exception {
    assertEquals("brightness missing", error(call("ScreenBrightness", "setBrightness", "{}")));
    assertTrue(call("ScreenBrightness", "setBrightness", "{brightness:0.25}").getBoolean("success"));
    assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0);
    assertEquals(0.25, call("ScreenBrightness", "getBrightness", "{}").getJSONObject("data").getDouble("brightness"), 0);
  }

  @Test
  public void playsBack() throws Exception {
    File file = new File(activity.getCacheDir(), "take.wav");
    file.createNewFile();
    assertEquals("File does not exists", error(call("AudioPlayer", "setAudioFile", "{audioFile:'/no/such.wav'}")));
    call("AudioPlayer", "setAudioFile", "{recordingNumber:1,audioFile:'" + file + "'}");
    // The private mediaPlayers array is indexed by recordingNumber, so slot 1 holds the player
    // that setAudioFile just set.
    MediaPlayer player = ReflectionHelpers.<MediaPlayer[]>getField(
      activity.getBridge().getPlugin("AudioPlayer").getInstance(), "mediaPlayers")[1];
    // EMULATE makes the shadow apply MediaPlayer's state rules, so a call made in the wrong state
    // shows up in getState.
    shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    call("AudioPlayer", "play", "{recordingNumber:1,atSeconds:2}");
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    // The media info from Start.launch gives 60000 ms, so a start at 2 s is inside the clip.
    assertTrue(player.getCurrentPosition() >= 2000);
    call("AudioPlayer", "stop", "{recordingNumber:1}");
    assertFalse(player.isPlaying());
    // Android's MediaPlayer cannot start again after stop until it is prepared again, so reaching
    // STARTED here shows that play handles that case.
    call("AudioPlayer", "play", "{recordingNumber:1}");
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
  }
}
