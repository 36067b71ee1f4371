// Stand-in for the omrecorder library (no registry serves it): records PCM on a thread into a WAV file.
package omrecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class OmRecorder {
  private OmRecorder() {}

  public static Recorder wav(PullTransport transport, File file) {
    // Only PullTransport.Default works in this stub, since any other transport throws
    // ClassCastException at this cast, unlike the omrecorder library, which accepts any
    // PullTransport here.
    PullTransport.Default pull = (PullTransport.Default) transport;
    return new Recorder() {
      private Thread thread;
      private IOException failure;

      @Override
      public void startRecording() {
        pull.pulling = true;
        thread = new Thread(() -> {
          try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(new byte[44]);
            pull.pull(out);
          } catch (IOException e) {
            failure = e;
          }
        }, "omrecorder");
        thread.start();
      }

      @Override
      public void stopRecording() throws IOException {
        pull.pulling = false;
        try {
          thread.join();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        if (failure != null) throw failure;
        writeHeader(file, pull.source.config);
      }
    };
  }

  private static void writeHeader(File file, AudioRecordConfig.Default config) throws IOException {
    try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
      int dataSize = (int) wav.length() - 44;
      int blockAlign = config.channels() * config.bitsPerSample() / 8;
      ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
      header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) config.channels()).putInt(config.frequency)
        .putInt(config.frequency * blockAlign).putShort((short) blockAlign).putShort((short) config.bitsPerSample())
        .put("data".getBytes()).putInt(dataSize);
      wav.write(header.array());
    }
  }
}
