package quamelor.utils.helpers.stream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import quamelor.utils.Callback;
import quamelor.utils.helpers.text.filter.StringFilter;

/**
 * Reads whole streams into bytes, text or lines (text is UTF-8). These methods close the stream
 * when done; CloseControl has variants where the caller decides.
 */
public class StreamReader {

    private static final int BUFFER_SIZE = 8192;

    public static byte[] streamToBytes(InputStream stream) throws IOException {
        return streamToBytes(stream, null);
    }

    /**
     * The callback, when given, receives the total number of bytes read so far after every chunk.
     */
    public static byte[] streamToBytes(InputStream stream, Callback<Integer> callback) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(stream, out, callback);
            return out.toByteArray();
        } finally {
            closeQuietly(stream);
        }
    }

    public static String streamToString(InputStream stream) throws IOException {
        return new String(streamToBytes(stream), StandardCharsets.UTF_8);
    }

    public static ArrayList<String> streamToStringList(InputStream stream) throws IOException {
        return streamToStringList(stream, null);
    }

    /**
     * Lines without their line breaks. Only lines the filter accepts are kept; a null filter keeps
     * every line.
     */
    public static ArrayList<String> streamToStringList(InputStream stream, StringFilter filter) throws IOException {
        ArrayList<String> list = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (filter == null || filter.accept(line)) {
                    list.add(line);
                }
            }
        } finally {
            closeQuietly(stream);
        }
        return list;
    }

    /**
     * Variants that leave closing the input stream to the caller's choice.
     */
    public static class CloseControl {

        /**
         * Writes everything left in the stream to the file, replacing its content. The stream is
         * closed only when closeStream is true (a ZipInputStream shared by all entries must stay
         * open); the file is always closed.
         */
        public static void streamToFile(InputStream stream, File file, boolean closeStream) throws IOException {
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                copy(stream, out, null);
                out.flush();
            } finally {
                closeQuietly(out);
                if (closeStream) {
                    closeQuietly(stream);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, Callback<Integer> callback) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
            if (callback != null) {
                callback.call(total);
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
