/*
 * Signs the PDF from the processor's reader with the first key in a PKCS#12 file and writes the
 * signed copy into the processor's byte stream, with a stamp image as the visible signature. The
 * class is also a text-render listener. Before signing, getRectangle parses the chosen page, and
 * each text chunk containing the keyword moves the stamp box to that chunk's baseline. With no
 * keyword, or no match, the default 150 by 150 box at the page origin is kept. The p12 file, its
 * password and the stamp image must be set through the chained setters. execute reads the key
 * store stream and closes it in its finally block.
 */
package org.rensanex.itext5;

import com.itextpdf.awt.geom.Rectangle;
import com.itextpdf.awt.geom.Rectangle2D;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.IOUtils;
import org.rensanex.pdf.PdfConfigurer;
import org.rensanex.pdf.PdfProcessor;

/**
 * @description: 数字签名
 */
@Slf4j
public class SignatureConfigurer extends PdfConfigurer implements RenderListener {
    /**
     * Opened by p12() and consumed and closed by execute.
     */
    private FileInputStream p12;
    private char[] password;
    private Image chapterImg;
    private boolean append;
    private String reason;
    private String location;
    /**
     * A 1-based page number, used both for the keyword search and for placing the signature.
     */
    private Integer page;
    private String keyword;
    /**
     * The box is given as x, y, width and height in PDF points. renderText overwrites it when the
     * keyword is found.
     */
    private Rectangle rectangle;

    /**
     * 无参构造同样使用默认配置,处理器在 signature(T) 中设置
     */
    public SignatureConfigurer() {
        this(null);
    }

    public SignatureConfigurer(PdfProcessor processor) {
        super(processor);
        this.append = false;
        this.page = 1;
        // The default box has its lower-left corner at the page origin and measures 150 by 150
        // points.
        this.rectangle = new Rectangle(0, 0, 150, 150);
    }

    public SignatureConfigurer p12(String p12, String password) {
        try {
            // The stream is opened here and read later in execute, which closes it when done.
            this.p12 = new FileInputStream(p12);
        } catch (FileNotFoundException e) {
            this.log.error("初始化keystore stream 异常: ", e);
            throw new RuntimeException("初始化keystore stream 异常");
        }
        // The same password unlocks both the key store and the private key inside it.
        this.password = password.toCharArray();
        return this;
    }

    public SignatureConfigurer append(boolean append) {
        this.append = append;
        return this;
    }

    public SignatureConfigurer keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SignatureConfigurer chapterImg(String imgPath) {
        try {
            this.chapterImg = Image.getInstance(imgPath);
            return this;
        } catch (BadElementException | IOException e) {
            this.log.error("初始化签章图片: ", e);
            throw new RuntimeException("初始化签章图片");
        }
    }

    public SignatureConfigurer reason(String reason) {
        this.reason = reason;
        return this;
    }

    public SignatureConfigurer location(String location) {
        this.location = location;
        return this;
    }

    public SignatureConfigurer page(int page) {
        this.page = page;
        return this;
    }

    @Override
    public void beginTextBlock() {
    }

    @Override
    public void renderText(TextRenderInfo renderInfo) {
        // A null or blank keyword skips the search, so the default or earlier box is kept.
        if (StringUtils.isNotBlank(this.keyword)) {
            String text = renderInfo.getText();
            // The chunk only has to contain the keyword. Every matching chunk overwrites the box,
            // so the last match on the page wins.
            if (StringUtils.contains(text, this.keyword)) {
                Rectangle2D.Float boundingRectange = renderInfo.getBaseline().getBoundingRectange();
                double x = boundingRectange.getX();
                double y = boundingRectange.getY();
                // The box starts at the keyword's baseline x and is shifted down by half its
                // height so it is centred on the baseline. For example, a baseline at (200, 500)
                // gives a box spanning x 200–350 and y 425–575.
                this.rectangle = new Rectangle(x, y - 75, 150, 150);
            }
        }
    }

    @Override
    public void endTextBlock() {

    }

    @Override
    public void renderImage(ImageRenderInfo renderInfo) {

    }

    private Rectangle getRectangle(PdfReader pdfReader) {
        try {
            PdfReaderContentParser pdfReaderContentParser = new PdfReaderContentParser(pdfReader);
            // processContent feeds each text chunk of the chosen page to renderText on this
            // object.
            pdfReaderContentParser.processContent(this.page, this);
        } catch (IOException e) {
            // If parsing fails, the error is logged and signing continues with the current box.
            this.log.error("获取关键字坐标异常,使用默认坐标签章", e);
        }
        return this.rectangle;
    }

    @Override
    public void execute() {
        PdfReader reader = this.processor.getPdfReader();
        ByteArrayOutputStream bos = this.processor.getBos();
        try {
            KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
            pkcs12.load(this.p12, this.password);
            // Only the first alias in the key store is used, for both the key and its certificate
            // chain.
            String alias = pkcs12.aliases().nextElement();
            PrivateKey privateKey = (PrivateKey) pkcs12.getKey(alias, this.password);
            Certificate[] chain = pkcs12.getCertificateChain(alias);
            // append=true adds the signature as an incremental revision, keeping earlier
            // signatures valid; an encrypted PDF is always appended so its encryption stays.
            PdfStamper stamper = PdfStamper.createSignature(reader, bos, '\0', null, this.append || reader.isEncrypted());
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            appearance.setReason(this.reason);
            appearance.setLocation(this.location);
            // Converts the geometry rectangle into iText's rectangle type, which
            // setVisibleSignature needs.
            com.itextpdf.text.Rectangle rectangle = new com.itextpdf.text.Rectangle(this.getRectangle(reader));
            // The null field name lets iText create a new signature field.
            appearance.setVisibleSignature(rectangle, this.page, null);
            appearance.setSignatureGraphic(this.chapterImg);
            // An appended signature on a document without signatures certifies with no further
            // changes allowed; otherwise it is an approval signature, as a certification must come first.
            appearance.setCertificationLevel(this.append && reader.getAcroFields().getSignatureNames().isEmpty() ? PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED : PdfSignatureAppearance.NOT_CERTIFIED);
            // GRAPHIC mode shows only the stamp image, without the descriptive text.
            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
            BouncyCastleDigest digest = new BouncyCastleDigest();
            PrivateKeySignature signature = new PrivateKeySignature(privateKey, "SHA-256", null);
            // The signature is a detached CMS signature with SHA-256. The null CRL, OCSP and
            // timestamp arguments add no revocation data or timestamp, and a size of 0 lets iText
            // estimate the space to reserve.
            MakeSignature.signDetached(appearance, digest, signature, chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        } catch (Exception e) {
            throw new RuntimeException("添加签章失败", e);
        } finally {
            // The key store stream is closed whether signing succeeded or failed.
            IOUtils.closeQuietly(this.p12);
        }
    }

    @Override
    protected void checkParams() {
        // Reason, location and keyword are optional, so they are not checked.
        this.checkParams("签章", this.p12, "p12", this.password, "password", this.chapterImg, "chapterImg");
    }

    @Override
    public int getOrder() {
        return 50;
    }
}
