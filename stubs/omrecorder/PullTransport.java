// Stand-in for the omrecorder library (no registry serves it): pulls PCM from the source into a stream.
package omrecorder;

import android.media.AudioRecord;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public interface PullTransport {
  interface OnAudioChunkPulledListener {
    void onAudioChunkPulled(AudioChunk audioChunk);
  }

  final class Default implements PullTransport {
    final PullableSource.Default source;
    private final OnAudioChunkPulledListener listener;
    volatile boolean pulling;

    public Default(PullableSource source, OnAudioChunkPulledListener listener) {
      // Only PullableSource.Default works in this stub, as this cast fails on any other source,
      // unlike omrecorder, which accepts any PullableSource.
      this.source = (PullableSource.Default) source;
      this.listener = listener;
    }

    void pull(OutputStream out) throws IOException {
      AudioRecord record = source.open();
      byte[] buffer = new byte[4096];
      record.startRecording();
      try {
        while (pulling) {
          int read = record.read(buffer, 0, buffer.length);
          if (read > 0) {
            out.write(buffer, 0, read);
            listener.onAudioChunkPulled(new AudioChunk(Arrays.copyOf(buffer, read)));
          }
        }
      } finally {
        record.stop();
        record.release();
      }
    }
  }
}
