package hu.branolio.mobile;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Resumable download of the base archive into the archive store. */
final class R2BaseTransfer218 {
    static void download(URL source, long size,
            R2BaseArchiveStore215 store,
            R2BaseArchiveStore215.Progress progress,
            R2BaseArchiveStore215.Cancel cancel) throws IOException {
        if (!store.ready()) {
            // A recovered local archive needs no download.
            if (store.recover219(progress, cancel)) return;
            // Plain HTTP is accepted only for the loopback host 127.0.0.1.
            boolean loopback = source.getProtocol().equals("http") && source.getHost().equals("127.0.0.1");
            if (!source.getProtocol().equals("https") && !loopback) throw new IOException("UPDATE_BASE_URL");

            // Bytes already saved from an earlier attempt; values below zero or beyond the
            // expected size abort the transfer.
            long completed = store.partialBytes218();
            if (completed < 0 || completed > size) throw new IOException("UPDATE_BASE_SIZE");
            // A complete partial file needs no request: an empty stream whose virtual prefix
            // covers all stored bytes is handed to the store.
            if (completed == size) {
                try (InputStream reopened = new VirtualPrefix(new ByteArrayInputStream(new byte[0]), completed)) {
                    store.importLocal(reopened, progress, cancel);
                }
                return;
            }

            cancel.check();
            HttpURLConnection connection = (HttpURLConnection) source.openConnection();
            // Redirects are not followed, so a 3xx answer fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "Remix2-NewPirates-First-Data");
            if (completed > 0) connection.setRequestProperty("Range", "bytes=" + completed + "-");
            try {
                int status = connection.getResponseCode();
                // && binds tighter than ||: a fresh download must answer 200, a resumed one 206.
                if (completed == 0 && status != HttpURLConnection.HTTP_OK || completed > 0 && status != HttpURLConnection.HTTP_PARTIAL) throw new IOException("UPDATE_BASE_HTTP");
                // For size 5000 with 1000 bytes saved, the server must answer exactly bytes
                // 1000-4999/5000 and, when it sends a length, 4000.
                if (completed > 0 && !String.format(Locale.ROOT, "bytes %d-%d/%d", completed, size - 1, size).equals(connection.getHeaderField("Content-Range"))) throw new IOException("UPDATE_BASE_RANGE");
                if (connection.getContentLengthLong() >= 0 && connection.getContentLengthLong() != size - completed) throw new IOException("UPDATE_BASE_SIZE");
                try (InputStream input = new VirtualPrefix(connection.getInputStream(), completed)) {
                    store.importLocal(input, progress, cancel);
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Stream that reports the first offset bytes as already present: they can only be skipped,
     * never read, and reads fail until the whole prefix has been skipped.
     */
    private static final class VirtualPrefix extends FilterInputStream {
        private long prefix;
        VirtualPrefix(InputStream input, long offset) {
            super(input);
            prefix = offset;
        }
        @Override public long skip(long bytes) throws IOException {
            if (prefix > 0) {
                // Negative skip counts skip nothing; a skip past the remaining prefix stops at its
                // end, e.g. prefix 1000 and skip 1500 returns 1000, after which later skips reach
                // the real stream.
                long skipped = Math.min(Math.max(0, bytes), prefix);
                prefix -= skipped;
                return skipped;
            }
            return super.skip(bytes);
        }
        @Override public int read() throws IOException {
            if (prefix != 0) throw new IOException("UPDATE_BASE_RESUME");
            return super.read();
        }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (prefix != 0) throw new IOException("UPDATE_BASE_RESUME");
            return in.read(buffer, offset, length);
        }
    }

    private R2BaseTransfer218() {}
}
