/*
 * Records mono 16-bit 44.1 kHz WAV audio from the microphone into cache files, keeping one lazily
 * created CustomMediaRecorder per recordingNumber in a map for the plugin's lifetime.
 * verifyPermissions asks for RECORD_AUDIO and parks the call until handleRequestPermissionsResult
 * settles it. startRecording begins a fresh file, completeRecording stops it and returns the path
 * with timestamps and format details, and resetRecording discards the current file. Starting or
 * resetting a number deletes the file that number last produced, so its path is only usable until
 * then.
 */
package uk.co.selsatec.dawnchorusaudiorecorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

@CapacitorPlugin(
  name = "AudioRecorder",
  permissions = {
    @Permission(
      strings = { Manifest.permission.RECORD_AUDIO },
      alias = "record_audio"
    )
  }
)
public class AudioRecorder extends Plugin {
  // MainActivity matches this request code to route permission results back to this plugin.
  public static final int PERMISSION_REQUEST_RECORD_AUDIO = 999;
  // Keys are recordingNumber values; any integer gets its own recorder and output file.
  private final Map<Integer, CustomMediaRecorder> mediaRecorders = new HashMap<>();

  @PluginMethod
  public void verifyPermissions(PluginCall call) {
    if (hasRequiredPermissions()) {
      call.resolve();
    } else {
      // The call is kept so handleRequestPermissionsResult can resolve or reject it once the user
      // answers.
      saveCall(call);
      pluginRequestPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_REQUEST_RECORD_AUDIO);
    }
  }

  @PluginMethod
  public void startRecording(PluginCall call) {
    Integer recordingNumber = call.getInt("recordingNumber");
    if (recordingNumber == null) {
      recordingNumber = 0;
    }

    // Looking up the recorder creates it on first use, so an unknown number reads as not started.
    if (getMediaRecorder(recordingNumber).getIsStarted()) {
      call.reject("Already started");
      return;
    }

    try {
      getMediaRecorder(recordingNumber).start();
    } catch (IOException e) {
      call.reject(e.getMessage());
      return;
    }

    call.resolve();
  }

  @PluginMethod
  public void completeRecording(PluginCall call) {
    Integer recordingNumber = call.getInt("recordingNumber");
    if (recordingNumber == null) {
      recordingNumber = 0;
    }

    if (!getMediaRecorder(recordingNumber).getIsStarted()) {
      call.reject("Not recording");
      return;
    }

    try {
      getMediaRecorder(recordingNumber).stop();
      JSObject ret = new JSObject();
      // recordedOn is the current instant in UTC, while recordedOnTimezoneOffset comes from the
      // device's default zone.
      ret.put("recordedOn", formatDate(new Date(), TimeZone.getTimeZone("UTC")));
      ret.put("recordedOnTimezoneOffset", getTimezoneOffset(Calendar.getInstance().getTimeZone()));
      // The path points into the cache directory and stays valid until this number is started or
      // reset again.
      ret.put("filePath", getMediaRecorder(recordingNumber).getOutputFile().getAbsolutePath());
      ret.put("format", CustomMediaRecorder.AUDIO_FORMAT);
      ret.put("sampleRate", CustomMediaRecorder.AUDIO_SAMPLE_RATE);
      ret.put("bitDepth", CustomMediaRecorder.AUDIO_BIT_DEPTH);

      call.resolve(ret);
    } catch (IOException e) {
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void resetRecording(PluginCall call) {
    try {
      // Resetting an idle number still creates a recorder, deletes its old file and makes a new
      // empty one.
      getMediaRecorder(call.getInt("recordingNumber", 0)).reset();
    } catch (IOException e) {
      call.reject(e.getMessage());
      return;
    }
    call.resolve();
  }

  @Override
  public void handleRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults
  ) {
    super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

    PluginCall savedCall = getSavedCall();
    if (savedCall == null) {
      return;
    }

    // A single denied entry rejects the call; an empty grantResults array passes this loop and
    // resolves when the request code matches.
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_DENIED) {
        savedCall.reject("PERMISSION_DENIED", "User denied permission");
        return;
      }
    }

    if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {
      savedCall.resolve();
    } else {
      savedCall.reject("PERMISSION_DENIED", "Permission denied");
    }
  }

  private CustomMediaRecorder getMediaRecorder() {
    return getMediaRecorder(0);
  }

  private CustomMediaRecorder getMediaRecorder(int recordingNumber) {
    CustomMediaRecorder mediaRecorder = mediaRecorders.get(recordingNumber);
    if (mediaRecorder == null) {
      mediaRecorder = new CustomMediaRecorder(getContext(), recordingNumber);
      mediaRecorders.put(recordingNumber, mediaRecorder);
    }
    return mediaRecorder;
  }


  private static String formatDate(Date date, TimeZone timeZone) {
    // Locale.ENGLISH keeps the digits ASCII whatever the device language.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
    sdf.setTimeZone(timeZone);
    return sdf.format(date);
  }

  private static String getTimezoneOffset(TimeZone timeZone) {
    int offset = timeZone.getOffset(GregorianCalendar.getInstance(timeZone).getTimeInMillis());
    String sign = offset >= 0 ? "+" : "-";
    // Integer division truncates toward zero and Math.abs strips the sign from each part: an
    // offset of -12600000 ms gives hours 3 and minutes abs(-210 % 60) = 30, producing -03:30.
    return String.format(Locale.ENGLISH,"%s%02d:%02d", sign, Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
  }

  // Wraps one omrecorder WAV recorder and its output file; isStarted tracks whether stopRecording
  // is still owed.
  private static class CustomMediaRecorder {
    public static final String AUDIO_FORMAT = "audio/wav";
    public static final int AUDIO_SAMPLE_RATE = 44100;
    public static final int AUDIO_BIT_DEPTH = 16;
    public static final int AUDIO_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int AUDIO_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private final Context context;
    private Recorder mediaRecorder;
    private File outputFile;
    private int recordingNumber;
    private boolean isStarted = false;

    public CustomMediaRecorder(Context context, int recordingNumber) {
      this.context = context;
      this.recordingNumber = recordingNumber;
    }

    public void start() throws IOException {
      if (isStarted) throw new RuntimeException("Already recording, call stop()");
      // reset stops any running recorder, replaces the output file with a fresh temp file and
      // builds a recorder for it, so each start writes to a new file.
      reset();
      mediaRecorder = OmRecorder.wav(
        new PullTransport.Default(
          micSource(),
          noopChunkPullListener()
        ),
        outputFile
      );

      mediaRecorder.startRecording();
      isStarted = true;
    }

    public void stop() throws IOException {
      if (!isStarted) throw new RuntimeException("Already recording");
      mediaRecorder.stopRecording();
      isStarted = false;
    }

    public void reset() throws IOException {
      if (mediaRecorder != null) {
        if (isStarted) {
          // A running recorder is stopped before its output file is deleted and replaced below.
          mediaRecorder.stopRecording();
        }
        mediaRecorder = null;
      }

      cleanupOutputFile();
      createOutputFile();

      mediaRecorder = OmRecorder.wav(
        new PullTransport.Default(
          micSource(),
          noopChunkPullListener()
        ),
        outputFile
      );
      isStarted = false;
    }

    public File getOutputFile() {
      return outputFile;
    }

    public boolean getIsStarted() {
      return isStarted;
    }

    private static PullableSource micSource() {
      return new PullableSource.Default(
        new AudioRecordConfig.Default(
          MediaRecorder.AudioSource.MIC,
          AUDIO_ENCODING_FORMAT,
          AUDIO_CHANNELS,
          AUDIO_SAMPLE_RATE
        )
      );
    }

    /**
     * The transport needs a chunk listener; this one ignores chunks, so audio only goes to the
     * file.
     */
    private static PullTransport.OnAudioChunkPulledListener noopChunkPullListener() {
      return new PullTransport.OnAudioChunkPulledListener() {
        @Override
        public void onAudioChunkPulled(AudioChunk audioChunk) {
        }
      };
    }

    private void createOutputFile() throws IOException {
      String filenameRandomPart = UUID.randomUUID().toString().replace('-', '_');
      // createTempFile appends its own unique digits to a prefix such as recording_1 followed by
      // the UUID with underscores, which keeps names distinct per number and per call.
      outputFile = File.createTempFile("recording_" + this.recordingNumber + filenameRandomPart, ".wav", context.getCacheDir());
    }

    private void cleanupOutputFile() {
      if (outputFile != null && outputFile.exists()) {
        outputFile.delete();
      }
    }
  }
}
