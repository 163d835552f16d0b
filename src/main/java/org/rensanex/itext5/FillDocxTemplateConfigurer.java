/*
 * Fills a Word .docx template and converts the result to PDF, writing it into the processor's byte
 * stream instead of stamping an existing PDF form. The template is opened from the processor's
 * template path and its body paragraphs are scanned run by run. A run whose text exactly equals a
 * data key is replaced by the value's text, or, if the value is an InputStream, by a 75 by 75
 * point PNG picture. The data map and its setter come from FillPdfTemplateConfigurer, and getOrder
 * returns HIGHEST_PRECEDENCE.
 */
package org.rensanex.itext5;

import cn.hutool.core.lang.UUID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.converter.pdf.PdfConverter;
import org.apache.poi.xwpf.converter.pdf.PdfOptions;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.rensanex.pdf.PdfProcessor;
import org.rensanex.util.RelateUtil;

/**
 * @Description 填充word模板
 */
@Slf4j
@NoArgsConstructor
public class FillDocxTemplateConfigurer extends FillPdfTemplateConfigurer {

    public FillDocxTemplateConfigurer(PdfProcessor processor) {
        super(processor);
    }

    @Override
    public void execute() {
        String templatePath = this.processor.getTemplatePath();
        ByteArrayOutputStream bos = this.processor.getBos();
        // try-with-resources closes the template stream once the conversion finishes or fails.
        try (InputStream inputStream = RelateUtil.getInputStream(templatePath)) {
            XWPFDocument docx = new XWPFDocument(inputStream);
            // getParagraphs returns only top-level body paragraphs, so placeholders inside tables,
            // headers or footers are not visited.
            this.paragraphReplace(docx.getParagraphs(), this.getData());
            PdfOptions options = PdfOptions.create();
            // The converted PDF goes straight into the processor's byte stream.
            PdfConverter.getInstance().convert(docx, bos, options);
        } catch (Exception e) {
            this.log.error("文件转化异常:", e);
            throw new RuntimeException("文件转化异常", e);
        }

    }

    /**
     * 文档替换
     *
     * @param paragraphs
     * @param params
     */
    private void paragraphReplace(List<XWPFParagraph> paragraphs, Map<String, Object> params) {
        for (XWPFParagraph p : paragraphs) {
            List<XWPFRun> runs = p.getRuns();
            for (XWPFRun r : runs) {
                // The match is on the whole run text. A key such as "name" matches only a run
                // containing exactly "name", so a placeholder that Word split across several runs
                // is not replaced.
                String content = r.getText(r.getTextPosition());
                if (params.containsKey(content)) {
                    if (params.get(content) instanceof InputStream) {
                        try {

                            // The placeholder text is cleared first so it does not remain beside
                            // the inserted picture.
                            r.setText("", 0);
                            InputStream imageStream = (InputStream) params.get(content);
                            // Units.toEMU(75) converts 75 points to 952500 EMU (75 × 12700). The
                            // picture is declared as PNG whatever the stream holds, and a fresh
                            // UUID gives each picture a distinct name.
                            r.addPicture(imageStream, XWPFDocument.PICTURE_TYPE_PNG, UUID.fastUUID().toString(), Units.toEMU(75), Units.toEMU(75));
                        } catch (InvalidFormatException | IOException e) {
                            this.log.error("插入图片失败: ", e);
                            throw new RuntimeException("插入图片失败", e);
                        }
                    } else {
                        // Values that are not streams are written as their toString text,
                        // replacing the run's first text element.
                        r.setText(params.get(content).toString(), 0);
                    }
                }
            }
        }
    }

    @Override
    protected void checkParams() {
        // Only the data map is checked here.
        this.checkParams("word模板填充", this.getData(), "data");
    }

    @Override
    public int getOrder() {
        return HIGHEST_PRECEDENCE;
    }

}
