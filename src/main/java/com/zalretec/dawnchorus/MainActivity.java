/*
 * Hosts the Capacitor web bridge and passes permission results that carry the audio recorder's
 * request code to the AudioRecorder plugin, which then settles the call waiting on microphone
 * access.
 */
package com.zalretec.dawnchorus;

import com.getcapacitor.BridgeActivity;
import uk.co.selsatec.dawnchorusaudiorecorder.AudioRecorder;

public class MainActivity extends BridgeActivity {
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == AudioRecorder.PERMISSION_REQUEST_RECORD_AUDIO) {
      ((AudioRecorder) bridge.getPlugin("AudioRecorder").getInstance())
        .handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
