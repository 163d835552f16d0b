/*
 * Stamps one image onto the top-left corner of every page of the document held by the processor's
 * stamper. The image is supplied once through image(), converted to an iText image, and reused for
 * every page. checkParams passes that image to the shared parameter check under the name "image".
 * getOrder returns 10, compared with 20 to 50 for the other stamping configurers here.
 */
package org.rensanex.itext5;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.IOException;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.rensanex.pdf.PdfConfigurer;
import org.rensanex.pdf.PdfProcessor;

/**
 * @Description 为pdf添加防伪标
 */
@Slf4j
@NoArgsConstructor
public class AntiFakeConfigurer extends PdfConfigurer {

    /**
     * Set only through image(); execute moves its absolute position on each page before adding it.
     */
    private Image image;

    public AntiFakeConfigurer(PdfProcessor processor) {
        super(processor);
    }

    public AntiFakeConfigurer image(java.awt.Image image) {
        try {
            // The null colour argument means no replacement colour is applied to transparent
            // pixels.
            this.image = Image.getInstance(image, null);
            return this;
        } catch (BadElementException | IOException e) {
            this.log.error("初始化防伪标记异常: ", e);
            throw new RuntimeException("初始化防伪标记异常");
        }
    }

    @Override
    protected void checkParams() {
        this.checkParams("防伪", image, "image");
    }

    @Override
    public void execute() {
        PdfStamper stamper = this.processor.getStamper();
        PdfReader reader = stamper.getReader();
        try {
            // iText page numbers are 1-based, so the loop runs from 1 up to and including the page
            // count.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                // Over content draws on top of the existing page content, so the mark is never
                // hidden behind it.
                PdfContentByte overContent = stamper.getOverContent(i);
                // 获取当前页的高度
                float y = reader.getPageSizeWithRotation(i).getHeight() - image.getHeight();
                // PDF coordinates start at the bottom-left corner, so page height minus image
                // height puts the image's top edge at the top of the page. For example, an 842pt
                // page and a 100pt image give y = 742, covering 742 to 842. The rotated size is
                // used so landscape pages are measured as they are displayed.
                image.setAbsolutePosition(0, y);
                overContent.addImage(image);
            }
        } catch (DocumentException e) {
            this.log.error("添加防伪水印失败: ", e);
            throw new RuntimeException("添加防伪水印失败");
        }
    }

    @Override
    public int getOrder() {
        return 10;
    }
}
