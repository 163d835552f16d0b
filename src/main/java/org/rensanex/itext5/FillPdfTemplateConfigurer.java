/*
 * Fills the AcroForm fields of the stamper's PDF from a data map, then flattens the form so the
 * values become fixed page content. Both constructors load the STSong-Light font with UniGB-UCS2-H
 * encoding, and execute registers it as a substitution font so Chinese values can render. Fields
 * named in the map receive the value's text. Every other field is set to an empty string before
 * flattening. getOrder returns 30.
 */
package org.rensanex.itext5;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.rensanex.pdf.PdfConfigurer;
import org.rensanex.pdf.PdfProcessor;

/**
 * @Description 填充pdf模板
 */
@Slf4j
@Getter
public class FillPdfTemplateConfigurer extends PdfConfigurer {
    /**
     * Keys are form field names. Keys that match no field in the form are ignored.
     */
    private Map<String, Object> data;
    private BaseFont font;

    /**
     * 无参构造同样加载默认字体,处理器在 fillTemplate(T) 中设置
     */
    public FillPdfTemplateConfigurer() {
        this(null);
    }

    public FillPdfTemplateConfigurer(PdfProcessor processor) {
        super(processor);
        try {
            // The false argument means the font is referenced rather than embedded in the output.
            this.font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        } catch (DocumentException | IOException e) {
            this.log.error("初始化字体异常: ", e);
            throw new RuntimeException("初始化字体异常");
        }
    }

    public FillPdfTemplateConfigurer data(Map<String, Object> data) {
        this.data = data;
        return this;
    }

    public FillPdfTemplateConfigurer font(BaseFont font) {
        this.font = font;
        return this;
    }

    @Override
    public void execute() {
        try {
            PdfStamper stamper = this.processor.getStamper();
            ArrayList<BaseFont> fontList = new ArrayList<>();
            fontList.add(this.font);
            AcroFields fields = stamper.getAcroFields();
            // Substitution fonts are used for characters that a field's own font cannot show.
            fields.setSubstitutionFonts(fontList);
            List<String> keys = new ArrayList<>();
            Map<String, AcroFields.Item> formFields = fields.getFields();
            // For example, fields {name, date} and data {name: "A", extra: 1} give name = "A". The
            // key extra is skipped because no field has that name.
            for (String key : this.data.keySet()) {
                if (formFields.containsKey(key)) {
                    Object value = this.data.get(key);
                    fields.setField(key, value.toString());
                    keys.add(key);
                }
            }
            // Continuing that example, date becomes "" so any default text in the template does
            // not survive flattening.
            for (String itemKey : formFields.keySet()) {
                if (!keys.contains(itemKey)) {
                    fields.setField(itemKey, "");
                }
            }
            // Flattening turns the filled fields into static content, so the output no longer has
            // editable fields.
            stamper.setFormFlattening(true);
        } catch (Exception e) {
            this.log.error("填充模板失败: ", e);
            throw new RuntimeException("填充模板失败", e);
        }
    }

    @Override
    protected void checkParams() {
        this.checkParams("pdf模板填充", this.data, "data");
    }

    @Override
    public int getOrder() {
        return 30;
    }

}
