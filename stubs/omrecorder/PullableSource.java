// Stand-in for the omrecorder library (no registry serves it): the microphone, as android.media.AudioRecord.
package omrecorder;

import android.media.AudioRecord;

public interface PullableSource {
  final class Default implements PullableSource {
    final AudioRecordConfig.Default config;

    public Default(AudioRecordConfig config) {
      this.config = (AudioRecordConfig.Default) config;
    }

    AudioRecord open() {
      int size = AudioRecord.getMinBufferSize(config.frequency, config.channelMask, config.encoding);
      return new AudioRecord(config.source, config.frequency, config.channelMask, config.encoding, size);
    }
  }
}
