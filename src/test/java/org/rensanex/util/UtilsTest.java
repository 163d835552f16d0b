/*
 * Checks that RelateUtil.getInputStream reads the same bytes from a plain path, a file: URI and an
 * http URL served by an in-process JDK HttpServer, and that an ftp URL fails with a
 * RuntimeException. Also checks that FileUtils.deleteFiles removes files given as path strings or
 * File objects and leaves a directory in place.
 */
package org.rensanex.util;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.util.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {

    private static final byte[] CONTENT = "template".getBytes(StandardCharsets.UTF_8);

    @TempDir
    File dir;

    /**
     * Closes the stream that RelateUtil opened once its bytes are read.
     */
    private static byte[] read(String path) throws Exception {
        try (InputStream inputStream = RelateUtil.getInputStream(path)) {
            return IOUtils.toByteArray(inputStream);
        }
    }

    @Test
    void relateUtilReadsLocalFileUrlAndHttpButNotOtherPaths() throws Exception {
        File file = new File(this.dir, "template.pdf");
        Files.write(file.toPath(), CONTENT);
        assertArrayEquals(CONTENT, read(file.getPath()));
        assertArrayEquals(CONTENT, read(file.toURI().toString()));

        // Port 0 binds a free local port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/template.pdf", exchange -> {
            // Sends the exact content length, so the client reads all eight bytes and then the end
            // of the body.
            exchange.sendResponseHeaders(200, CONTENT.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(CONTENT);
            }
        });
        server.start();
        try {
            assertArrayEquals(CONTENT, read("http://127.0.0.1:" + server.getAddress().getPort() + "/template.pdf"));
        } finally {
            server.stop(0);
        }

        // Nothing listens for ftp here, so the test accepts any RuntimeException the call raises.
        assertThrows(RuntimeException.class, () -> read("ftp://127.0.0.1/template.pdf"));
    }

    @Test
    void deleteFilesRemovesFilesAndLeavesDirectories() throws Exception {
        File file = new File(this.dir, "a.pdf");
        File other = new File(this.dir, "b.pdf");
        File folder = new File(this.dir, "folder");
        Files.write(file.toPath(), CONTENT);
        Files.write(other.toPath(), CONTENT);
        assertTrue(folder.mkdir());
        // A file path and a directory path are passed in one call. The file goes and the directory
        // stays.
        FileUtils.deleteFiles(file.getPath(), folder.getPath());
        // The File overload deletes in the same way as the path-string one.
        FileUtils.deleteFiles(other);
        assertFalse(file.exists());
        assertFalse(other.exists());
        assertTrue(folder.isDirectory());
    }
}
