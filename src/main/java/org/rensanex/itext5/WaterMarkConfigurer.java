/*
 * Draws a text watermark on every page's over content, either once at the page centre (ONLY, the
 * default) or repeated in a grid (TILED). The constructor sets the defaults: 0.5 opacity, size 30,
 * no rotation, light grey, a fixed Chinese text and the STSong-Light font. The chained setters
 * override these defaults. Each page's drawing sits between saveState and restoreState, so its
 * colour, opacity and font do not carry over to later content. getOrder returns 20.
 */
package org.rensanex.itext5;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;
import org.rensanex.pdf.PdfConfigurer;
import org.rensanex.pdf.PdfProcessor;
import org.rensanex.vo.MyColor;

/**
 * @Description 为pdf添加水印
 */
@Slf4j
public class WaterMarkConfigurer extends PdfConfigurer {
    // 透明度
    private float opacity;
    // 字体大小
    private float fontSize;
    // 旋转角度
    private float rotation;
    // 颜色
    private MyColor color;
    // 水印内容
    private String watermarkText;
    // 水印样式
    private WatermarkType type;
    private BaseFont font;

    /**
     * TILED repeats the text across the page. Every other value, including ONLY, draws it once at
     * the centre.
     */
    public enum WatermarkType {
        TILED, ONLY
    }


    /**
     * 无参构造同样使用默认配置,处理器在 waterMark(T) 中设置
     */
    public WaterMarkConfigurer() {
        this(null);
    }

    public WaterMarkConfigurer(PdfProcessor processor) {
        super(processor);
        this.opacity = 0.5f;
        this.fontSize = 30;
        this.rotation = 0;
        this.color = new MyColor(BaseColor.LIGHT_GRAY);
        this.watermarkText = "禁止转载";
        this.type = WatermarkType.ONLY;
        try {
            this.font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        } catch (DocumentException | IOException e) {
            this.log.error("初始化字体异常: ", e);
            throw new RuntimeException("初始化字体异常");
        }
    }

    public WaterMarkConfigurer opacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public WaterMarkConfigurer fontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public WaterMarkConfigurer rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public WaterMarkConfigurer color(MyColor color) {
        this.color = color;
        return this;
    }

    public WaterMarkConfigurer watermarkText(String watermarkText) {
        this.watermarkText = watermarkText;
        return this;
    }

    public WaterMarkConfigurer type(WatermarkType type) {
        this.type = type;
        return this;
    }

    public WaterMarkConfigurer font(BaseFont font) {
        this.font = font;
        return this;
    }

    @Override
    public void execute() {
        PdfStamper stamper = this.processor.getStamper();
        PdfReader reader = stamper.getReader();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            // Each page's own size places its watermark.
            Rectangle pageSize = reader.getPageSizeWithRotation(i);
            PdfContentByte content = stamper.getOverContent(i);
            // saveState is paired with restoreState at the end of the loop body.
            content.saveState();
            content.setColorFill(this.color.getBaseColor());
            // 透明度
            content.setGState(new PdfGState() {
                {
                    // Inside the anonymous graphics state's initializer, "this" is the graphics
                    // state, so the outer opacity field needs the qualified
                    // WaterMarkConfigurer.this. At 0.5, half of the content underneath shows
                    // through.
                    this.setFillOpacity(WaterMarkConfigurer.this.opacity);
                }
            });
            content.setFontAndSize(this.font, this.fontSize);
            if (this.type.equals(WatermarkType.TILED)) {
                this.tiled(pageSize, content);
            } else {
                // For an A4 page of 595 by 842 points, the centre is (297.5, 421).
                this.only(content, pageSize.getWidth() / 2, pageSize.getHeight() / 2);
            }
            content.restoreState();
        }
    }

    @Override
    protected void checkParams() {

    }

    /**
     * 单次添加
     *
     * @param content
     * @param x
     * @param y
     */
    private void only(PdfContentByte content, float x, float y) {
        // Text can only be shown between beginText and endText.
        content.beginText();
        // Centred, so x,y is the text's centre point, rotated by rotation degrees.
        content.showTextAligned(Element.ALIGN_CENTER, this.watermarkText, x, y, this.rotation);
        content.endText();
    }

    /**
     * 平铺水印
     *
     * @param pageSize
     * @param content
     */
    private void tiled(Rectangle pageSize, PdfContentByte content) {
        // 平铺满
        float textWidth = this.font.getWidthPoint(this.watermarkText, this.fontSize); // 水印文本宽度
        float xSpacing = 50; // 水印间的水平间距
        float ySpacing = 120; // 水印间的垂直间距

        // With a top of 842, endY is 782, so rows sit at y = 60, 180, … 780, giving seven rows.
        float startY = ySpacing / 2; // 第一行起始位置
        float endY = pageSize.getTop() - (ySpacing / 2); // 最后一行的结束位置

        // Columns start at x = 60 and step by the text width plus 50. For example, a width of 120
        // gives columns at 60, 230, 400 and 570.
        for (float curX = 60; curX <= pageSize.getRight(); curX += xSpacing + textWidth) {
            for (float curY = startY; curY <= endY; curY += ySpacing) {
                // x is the centre of the text, so the text spans from curX to curX plus textWidth.
                float x = curX + textWidth / 2;
                // Lowering y by half the font size centres the text vertically on the row.
                float y = curY - this.fontSize / 2; // 水印居中对齐
                // The fit test does not depend on y, so a column whose text would pass the right
                // edge is skipped as a whole. With a width of 120 and a right edge of 595, the
                // column at 570 has x = 630, and 690 > 595, so it is skipped.
                if ((x + (textWidth / 2)) > pageSize.getRight()) {
                    break;
                }
                this.only(content, x, y);
            }
        }
    }

    @Override
    public int getOrder() {
        // 20 places the watermark after the anti-fake mark's 10 and before template filling's 30.
        return 20;
    }
}
