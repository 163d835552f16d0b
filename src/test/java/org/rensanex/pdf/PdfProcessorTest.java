/*
 * Exercises PdfProcessor end to end with iText 5. Each test builds a two-page form PDF in a fresh
 * temp directory, chains configurers on a builder, generates out.pdf and reads the result back
 * with PdfReader to check text, form fields, page resources, encryption and signatures. The
 * generate helper fixes the template and output and lets each test add its steps through a
 * callback. The signing tests create a PKCS#12 key with the JDK keytool and check the signature by
 * hand over its ByteRange.
 */
package org.rensanex.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rensanex.itext5.EncryptConfigurer;
import org.rensanex.itext5.FillDocxTemplateConfigurer;
import org.rensanex.itext5.FillPdfTemplateConfigurer;
import org.rensanex.itext5.SignatureConfigurer;
import org.rensanex.itext5.WaterMarkConfigurer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class PdfProcessorTest {

    /**
     * Same bytes as the userPassword("user") given to the encrypt step, used to reopen encrypted
     * output.
     */
    private static final byte[] USER = "user".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit gives every test its own directory, so the form.pdf, out.pdf and other files each test
     * writes never collide across tests.
     */
    @TempDir
    File dir;

    private File template;

    private final Map<String, Object> data = new HashMap<>();

    @BeforeAll
    static void provider() {
        // Runs once for the class because the JCA provider list is process-wide;
        // Security.addProvider ignores a provider that is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    @BeforeEach
    void setUp() throws Exception {
        // Rebuilt for every test because several tests point this.template at another file
        // (protected.pdf, signed.pdf, template.docx, missing.docx).
        this.template = formPdf(this.dir);
        this.data.put("name", "Alice");
        // No field in the form is named unknown, so every fill also meets a key with nothing to
        // fill.
        this.data.put("unknown", "ignored");
    }

    /**
     * 两页的表单(Letter 纵向与横向): 第一页有字段 name(空) 与 note(默认 preset) 以及文字 SIGN HERE
     */
    public static File formPdf(File dir) throws Exception {
        File file = new File(dir, "form.pdf");
        Document document = new Document(PageSize.LETTER);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("page 1"));
        PdfContentByte content = writer.getDirectContent();
        content.beginText();
        content.setFontAndSize(BaseFont.createFont(), 12);
        content.showTextAligned(PdfContentByte.ALIGN_LEFT, "SIGN HERE", 300, 500, 0);
        content.endText();
        String[][] fields = {{"name", ""}, {"note", "preset"}};
        for (int i = 0; i < fields.length; i++) {
            // Each field is 200 by 20 points, with fields 40 points apart. For i=0, name spans x
            // 50–250 and y 700–720. For i=1, note spans y 660–680.
            TextField field = new TextField(writer, new Rectangle(50, 700 - 40 * i, 250, 720 - 40 * i), fields[i][0]);
            field.setText(fields[i][1]);
            writer.addAnnotation(field.getTextField());
        }
        // The new size applies from the next page on, so page 1 stays 612 by 792 and page 2
        // becomes 792 by 612.
        document.setPageSize(PageSize.LETTER.rotate());
        document.newPage();
        document.add(new Paragraph("page 2"));
        document.close();
        return file;
    }

    private String generate(Consumer<PdfProcessor> steps) {
        // Every call writes the same out.pdf, so a second generate in one test overwrites the
        // first unless the file is moved away in between.
        String out = new File(this.dir, "out.pdf").getPath();
        PdfProcessor processor = PdfProcessor.builder().template(this.template.getPath()).output(out);
        steps.accept(processor);
        // Configurers are added through the callback before build(), because build() fixes their
        // order and which one is last.
        processor.build().generate();
        return out;
    }

    private static String text(PdfReader reader) throws Exception {
        // Only page 1 is read, the page that holds the fields and the SIGN HERE text.
        return PdfTextExtractor.getTextFromPage(reader, 1);
    }

    private static BufferedImage image() {
        // A new TYPE_INT_RGB image is all black. Its 20 by 20 size is what the anti-fake check
        // expects as the scale in the cm operator.
        return new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
    }

    private File png() throws Exception {
        File file = new File(this.dir, "stamp.png");
        ImageIO.write(image(), "png", file);
        return file;
    }

    private File keystore() throws Exception {
        File file = new File(this.dir, "test.p12");
        // The alias, key type, store type and store password here must match p12(path, "secret")
        // in the signing tests.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=test", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret").inheritIO().start();
        // Exit code 0 means the keystore was written before any test tries to load it.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    /**
     * 唯一的签名覆盖文件并通过校验,返回它的签章位置
     * 加密文档中签名内容按规范不加密,iText 的 verifySignature 却会先解密它,所以这里按 ByteRange 自行校验
     */
    private static Rectangle verifiedSignature(String path, byte[] password) throws Exception {
        // A null password opens unencrypted output. The encrypted case passes the user password.
        AcroFields fields = new PdfReader(path, password).getAcroFields();
        List<String> names = fields.getSignatureNames();
        assertEquals(1, names.size());
        PdfDictionary signature = fields.getSignatureDictionary(names.get(0));
        // The raw /Contents bytes from the file are parsed, so the signature is read as stored,
        // with no decryption.
        PdfPKCS7 pkcs7 = new PdfPKCS7(signature.getAsString(PdfName.CONTENTS).getOriginalBytes(), signature.getAsName(PdfName.SUBFILTER), null);
        byte[] file = Files.readAllBytes(Paths.get(path));
        PdfArray range = signature.getAsArray(PdfName.BYTERANGE);
        // A ByteRange holds offset and length pairs [a b c d]. c + d equal to the file length
        // means the signed bytes run to the end of the file, with nothing appended after the
        // signature. For example, [0 4000 6000 4000] fits a 10000-byte file.
        assertEquals(file.length, range.getAsNumber(2).intValue() + range.getAsNumber(3).intValue());
        for (int i = 0; i < range.size(); i += 2) {
            // Feeds each covered span to the digest, skipping the gap that holds /Contents itself.
            pkcs7.update(file, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
        }
        assertTrue(pkcs7.verify());
        // The position of the signature field's first widget, used by callers to check where the
        // stamp landed.
        return fields.getFieldPositions(names.get(0)).get(0).position;
    }

    @Test
    void fillSetsGivenFieldsClearsTheOthersAndFlattens() throws Exception {
        // Replaces Alice with CJK text, so the fill step must write characters outside the
        // standard Latin fonts.
        this.data.put("name", "张三");
        PdfReader reader = new PdfReader(this.generate(p -> p.fillTemplate(new FillPdfTemplateConfigurer()).data(this.data).and()));
        String text = text(reader);
        assertTrue(text.contains("张三"), text);
        // The note field started as preset and gets no data, so its default text must be gone
        // after the fill.
        assertFalse(text.contains("preset"), text);
        // No AcroForm fields remain in the output, which means the form was flattened.
        assertTrue(reader.getAcroFields().getFields().isEmpty());
    }

    @Test
    void waterMarkOnlyOncePerPageTiledManyTimes() throws Exception {
        PdfReader only = new PdfReader(this.generate(p -> p.waterMark(new WaterMarkConfigurer()).and()));
        for (int page = 1; page <= 2; page++) {
            String text = PdfTextExtractor.getTextFromPage(only, page);
            // The -1 limit keeps trailing empty strings, so the number of pieces minus one counts
            // occurrences. For example, "a禁止转载" splits into "a" and "", which counts 1.
            assertEquals(1, text.split("禁止转载", -1).length - 1, text);
        }
        // 横向的第二页按自身尺寸居中: (792 - 120) / 2, 612 / 2
        assertTrue(new String(only.getPageContent(2), StandardCharsets.ISO_8859_1).contains("1 0 0 1 336 306 Tm"));
        PdfReader tiled = new PdfReader(this.generate(p -> p.waterMark().type(WaterMarkConfigurer.WatermarkType.TILED).and()));
        // Tiling on page 1 must put the text there more than ten times.
        assertTrue(text(tiled).split("禁止转载", -1).length - 1 > 10);
    }

    @Test
    void antiFakeImageOnEveryPage() throws Exception {
        // The template has no XObjects on page 1, so any XObject found after generating comes from
        // the anti-fake step.
        assertNull(new PdfReader(this.template.getPath()).getPageResources(1).getAsDict(PdfName.XOBJECT));
        PdfReader reader = new PdfReader(this.generate(p -> p.antiFake().image(image()).and()));
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            PdfDictionary xObjects = reader.getPageResources(page).getAsDict(PdfName.XOBJECT);
            assertEquals(1, xObjects.size());
            // 防伪图贴在页面左上角
            String cm = "20 0 0 20 0 " + (int) (reader.getPageSizeWithRotation(page).getHeight() - 20) + " cm";
            assertTrue(new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1).contains(cm), cm);
        }
    }

    @Test
    void encryptionStaysWhenSigned() throws Exception {
        String p12 = this.keystore().getPath();
        String stamp = this.png().getPath();
        // The signature step is configured before encrypt, and the output is still checked for
        // both.
        String signed = this.generate(p -> p.signature(new SignatureConfigurer()).p12(p12, "secret").chapterImg(stamp).and()
                .encrypt().userPassword("user").ownerPassword("owner").permissions(PdfWriter.ALLOW_PRINTING).and());
        // Because a user password was set, opening the file with no password fails.
        assertThrows(BadPasswordException.class, () -> new PdfReader(signed));
        assertTrue(new PdfReader(signed, USER).isEncrypted());
        // The signature still verifies when the encrypted file is read with the user password.
        verifiedSignature(signed, USER);
    }

    @Test
    void ownerPasswordOpensProtectedTemplate() throws Exception {
        File protectedTemplate = new File(this.dir, "protected.pdf");
        PdfStamper stamper = new PdfStamper(new PdfReader(this.template.getPath()), new FileOutputStream(protectedTemplate));
        // A null user password leaves the template readable with no password, but full permissions
        // need the owner password tpl. That password is handed to the processor below.
        stamper.setEncryption(null, "tpl".getBytes(StandardCharsets.UTF_8), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        this.template = protectedTemplate;
        PdfReader reader = new PdfReader(this.generate(p -> p.ownerPassword("tpl").fillTemplate().data(this.data).and()));
        assertTrue(text(reader).contains("Alice"));
    }

    @Test
    void signatureVerifiesAndStandsAtTheKeyword() throws Exception {
        String p12 = this.keystore().getPath();
        String stamp = this.png().getPath();
        Rectangle standard = verifiedSignature(this.generate(p -> p.signature().p12(p12, "secret").chapterImg(stamp).and()), null);
        // Without a keyword, the stamp's left edge is at x 0, give or take one point.
        assertEquals(0, standard.getLeft(), 1);
        Rectangle atKeyword = verifiedSignature(this.generate(
                p -> p.signature().p12(p12, "secret").chapterImg(stamp).keyword("SIGN").and()), null);
        // With keyword SIGN, the left edge follows the text drawn at x 300 in formPdf.
        assertEquals(300, atKeyword.getLeft(), 1);
        // The bottom edge lies 75 points under the text baseline at y 500, which puts it at 425.
        assertEquals(500 - 75, atKeyword.getBottom(), 1);
        // 已有签名的文档追加签名时不再作为认证签名
        this.template = new File(this.dir, "signed.pdf");
        // Moves the signed output aside so it becomes the template, and the next generate writes a
        // fresh out.pdf.
        assertTrue(new File(this.dir, "out.pdf").renameTo(this.template));
        PdfReader twice = new PdfReader(this.generate(p -> p.signature().p12(p12, "secret").chapterImg(stamp).append(true).and()));
        assertEquals(2, twice.getAcroFields().getSignatureNames().size());
        assertEquals(PdfSignatureAppearance.NOT_CERTIFIED, twice.getCertificationLevel());
    }

    @Test
    void docxPlaceholdersBecomeTextAndPictureBeforeLaterSteps() throws Exception {
        XWPFDocument docx = new XWPFDocument();
        docx.createStyles();
        XWPFParagraph paragraph = docx.createParagraph();
        // Plain text and each placeholder sit in runs of their own, so every ${...} key matches
        // exactly one run.
        paragraph.createRun().setText("Hello ");
        paragraph.createRun().setText("${name}");
        paragraph.createRun().setText("${picture}");
        // Page width and height are in twentieths of a point: 11906 and 16838 give about 595 by
        // 842 points, which is A4.
        docx.getDocument().getBody().addNewSectPr().addNewPgSz().setW(BigInteger.valueOf(11906));
        docx.getDocument().getBody().getSectPr().getPgSz().setH(BigInteger.valueOf(16838));
        this.template = new File(this.dir, "template.docx");
        docx.write(new FileOutputStream(this.template));
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        ImageIO.write(image(), "png", picture);
        // Keys for docx include the ${ } delimiters exactly as they appear in the text, unlike PDF
        // field names.
        this.data.put("${name}", "Alice");
        // An image value is passed as an InputStream of PNG bytes rather than as text.
        this.data.put("${picture}", new ByteArrayInputStream(picture.toByteArray()));

        PdfReader reader = new PdfReader(this.generate(p -> p.fillTemplate(new FillDocxTemplateConfigurer()).data(this.data).and().waterMark().and()));
        String text = text(reader);
        assertTrue(text.contains("Hello Alice"), text);
        assertFalse(text.contains("${"), text);
        assertTrue(text.contains("禁止转载"), text);
        // Page 1 ends with exactly one XObject, which the test name ties to the ${picture}
        // replacement.
        assertEquals(1, reader.getPageResources(1).getAsDict(PdfName.XOBJECT).size());
        this.template = new File(this.dir, "missing.docx");
        // A template path that does not exist makes generate fail with a RuntimeException.
        assertThrows(RuntimeException.class, () -> this.generate(p -> p.fillTemplate(new FillDocxTemplateConfigurer()).data(this.data).and()));
    }

    @Test
    void stepsRunInOrderAndTheLastWritesTheOutput() throws Exception {
        // Steps are declared as encrypt, waterMark twice, then fillTemplate, so this checks both
        // the reordering and what a repeated waterMark() does.
        PdfProcessor processor = PdfProcessor.builder().template(this.template.getPath()).output(new File(this.dir, "out.pdf").getPath())
                .encrypt().userPassword("user").ownerPassword("owner").permissions(PdfWriter.ALLOW_PRINTING).and()
                .waterMark().and()
                .waterMark().and()
                .fillTemplate().data(this.data).and()
                .build();
        List<PdfConfigurer> configurers = processor.getConfigurers();
        // build() leaves three configurers, not four, ordered watermark, fill, encrypt whatever
        // order they were declared in.
        assertEquals(Arrays.asList(WaterMarkConfigurer.class, FillPdfTemplateConfigurer.class, EncryptConfigurer.class),
                configurers.stream().map(Object::getClass).collect(Collectors.toList()));
        // Only the final configurer is flagged as the last node, so encryption is the step that
        // writes out.pdf.
        assertEquals(Arrays.asList(false, false, true), configurers.stream().map(PdfConfigurer::isLastNode).collect(Collectors.toList()));
        processor.generate();
        String out = new File(this.dir, "out.pdf").getPath();
        assertThrows(BadPasswordException.class, () -> new PdfReader(out));
        PdfReader reader = new PdfReader(out, USER);
        assertTrue(reader.isEncrypted());
        assertTrue(text(reader).contains("Alice") && text(reader).contains("禁止转载"));
    }

    @Test
    void andNamesEveryMissingParameterAndBuildNeedsTemplate() {
        PdfException missing = assertThrows(PdfException.class, () -> PdfProcessor.builder().encrypt().and());
        // One message lists every missing parameter of the step. userPassword is absent from the
        // list, so the encrypt step does not require it.
        assertEquals("启用加密配置,需要初始化[ownerPassword,permissions]参数", missing.getMessage());
        // build() with no template set fails with IllegalArgumentException, even when the steps
        // themselves are complete.
        assertThrows(IllegalArgumentException.class, () -> PdfProcessor.builder().waterMark().and().build());
    }
}
