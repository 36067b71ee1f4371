// Stand-in for the omrecorder library (no registry serves it): how android.media.AudioRecord is set up.
package omrecorder;

import android.media.AudioFormat;

public interface AudioRecordConfig {
  final class Default implements AudioRecordConfig {
    final int source, encoding, channelMask, frequency;

    public Default(int source, int encoding, int channelMask, int frequency) {
      this.source = source;
      this.encoding = encoding;
      this.channelMask = channelMask;
      this.frequency = frequency;
    }

    int channels() {
      return channelMask == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    int bitsPerSample() {
      return encoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }
  }
}
