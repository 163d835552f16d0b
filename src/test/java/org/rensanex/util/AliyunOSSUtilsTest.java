/*
 * Runs AliyunOSSUtils and OssPdfProcessor against the local OSS server from stubs. The server is
 * started once on a system-chosen port for the whole class and stopped afterwards. Each test gets
 * a fresh empty docx in its temp directory. Uploads are checked by fetching the returned link, a
 * path under the bucket, straight from the local server over HTTP.
 */
package org.rensanex.util;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.util.IOUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rensanex.pdf.OssPdfProcessor;
import org.rensanex.pdf.PdfProcessor;
import org.rensanex.pdf.PdfProcessorTest;
import stubs.OssServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 对着 stubs/OssServer 运行; ENDPOINT 只在类加载时读取一次,所以要在首次用到 AliyunOSSUtils 之前设置 oss.endpoint
 */
class AliyunOSSUtilsTest {

    private static HttpServer server;

    private static String endpoint;

    @TempDir
    File dir;

    private File docx;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back to build the endpoint.
        server = OssServer.start(0);
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("oss.endpoint", endpoint);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @BeforeEach
    void setUp() throws Exception {
        this.docx = new File(this.dir, "template.docx");
        try (FileOutputStream outputStream = new FileOutputStream(this.docx)) {
            new XWPFDocument().write(outputStream);
        }
    }

    /**
     * Closes the connection stream and returns the whole response body.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream inputStream = new URL(url).openStream()) {
            return IOUtils.toByteArray(inputStream);
        }
    }

    @Test
    void ossPdfProcessorUploadsTheFinishedPdf() throws Exception {
        PdfProcessor processor = PdfProcessor.builder(OssPdfProcessor.class).template(PdfProcessorTest.formPdf(this.dir).getPath())
                .fillTemplate().data(Collections.singletonMap("name", "Alice")).and()
                .build();
        processor.generate();
        String link = processor.getOutputPdfPath();
        // The link is a path relative to the endpoint: the bucket, then a 36-character UUID with a
        // .pdf suffix, for example /example-bucket/123e4567-e89b-12d3-a456-426614174000.pdf.
        assertTrue(link.matches("/example-bucket/[0-9a-f-]{36}\\.pdf"), link);
        // The endpoint has to be prepended because the link carries no scheme or host.
        PdfReader reader = new PdfReader(get(endpoint + link));
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Alice"));
    }

    @Test
    void uploadedFileKeepsItsTypeAndIsReadThroughTemporaryUrl() throws Exception {
        String link = AliyunOSSUtils.uploadFile(this.docx.getPath());
        // The stored object keeps the extension of the uploaded file's type.
        assertTrue(link.endsWith(".docx"), link);
        // getTemporaryUrl takes only the object name, the part after the last '/' of the link.
        String url = AliyunOSSUtils.getTemporaryUrl(link.substring(link.lastIndexOf('/') + 1));
        assertArrayEquals(Files.readAllBytes(this.docx.toPath()), get(url));
        // 不支持 mark 的文件流也要上传完整内容
        String streamed = AliyunOSSUtils.uploadFile(new FileInputStream(this.docx));
        // The bytes read back must equal the file byte for byte, so the stream upload must not
        // lose its start or end.
        assertArrayEquals(Files.readAllBytes(this.docx.toPath()), get(endpoint + streamed));
    }

    @Test
    void getTypeTellsPdfDocxAndZip() throws Exception {
        File zip = new File(this.dir, "plain.zip");
        try (ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(zip))) {
            outputStream.putNextEntry(new ZipEntry("a.txt"));
            outputStream.write('a');
        }
        // The path-string overload on the form PDF from PdfProcessorTest.
        assertEquals(".pdf", AliyunOSSUtils.getType(PdfProcessorTest.formPdf(this.dir).getPath()));
        assertEquals(".docx", AliyunOSSUtils.getType(this.docx));
        // The docx and the plain zip are both zip archives, so getType must tell them apart by
        // their contents rather than by the zip signature alone.
        assertEquals(".zip", AliyunOSSUtils.getType(zip));
        // A file that does not exist gives an empty string instead of an exception.
        assertEquals("", AliyunOSSUtils.getType(new File(this.dir, "missing.pdf")));
    }
}
