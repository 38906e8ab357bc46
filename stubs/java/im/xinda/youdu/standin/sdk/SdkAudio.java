/*
 * Stand-in for the IM SDK's native voice codec (jgapi.AudioEncoder / jgapi.AudioDecoder). The
 * native codec compressed the recorded PCM; this stand-in stores the 16-bit PCM as it comes,
 * after a 9-byte header, and plays it back from there.
 */
package im.xinda.youdu.standin.sdk;

import im.xinda.youdu.jgapi.AudioDecoder;
import im.xinda.youdu.jgapi.AudioEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class SdkAudio {

    /** The 9-byte file header (the player reckons the length as file size minus 9). */
    static final byte[] HEADER = "#!PCM-16\n".getBytes(StandardCharsets.US_ASCII);

    private SdkAudio() {
    }

    /** Appends each PCM buffer to the file; the header is written when the file is created. */
    static final class Encoder extends AudioEncoder {
        private final File file;

        Encoder(String path) {
            file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write(HEADER);
            } catch (IOException e) {
                StandinSdk.log(-2, "cannot create voice file: " + e);
            }
        }

        @Override
        public int Encode(byte[] data, int length) {
            int n = Math.max(0, Math.min(length, data == null ? 0 : data.length));
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(data, 0, n);
                return n;
            } catch (IOException e) {
                StandinSdk.log(-2, "cannot write voice file: " + e);
                return -1;
            }
        }
    }

    /** Reads the PCM back in pieces of the asked size; an empty array at the end. */
    static final class Decoder extends AudioDecoder {
        private final String path;
        private long position = HEADER.length;

        Decoder(String path) {
            this.path = path;
        }

        @Override
        public boolean IsHeaderValid() {
            try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
                byte[] head = new byte[HEADER.length];
                return in.read(head) == HEADER.length && Arrays.equals(head, HEADER);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public byte[] Decode(int size) {
            if (!IsHeaderValid()) return new byte[0];
            try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
                in.seek(position);
                byte[] buf = new byte[Math.max(0, size)];
                int n = in.read(buf);
                if (n <= 0) return new byte[0];
                position += n;
                return n == buf.length ? buf : Arrays.copyOf(buf, n);
            } catch (IOException e) {
                return new byte[0];
            }
        }
    }
}
