/*
 * Command-line demo: the first argument is a PDF form or .docx template, the second an output file
 * or the word oss, and each later field=value pair becomes fill data. The chosen processor fills
 * the template, adds the default watermark, generates the PDF and prints the output path it
 * reports.
 */
package org.rensanex;

import java.util.HashMap;
import java.util.Map;

import org.rensanex.itext5.FillDocxTemplateConfigurer;
import org.rensanex.itext5.FillPdfTemplateConfigurer;
import org.rensanex.pdf.OssPdfProcessor;
import org.rensanex.pdf.PdfProcessor;

/**
 * 示例: 用 field=value 填充模板(pdf 表单或 docx),加默认水印后输出到文件,或输出 oss 时上传到阿里云oss
 * <p>
 * 用法: &lt;template.pdf|template.docx&gt; &lt;output.pdf|oss&gt; [field=value ...]
 * </p>
 */
public class Example {

    public static void main(String[] args) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            // The split stops at the first '=', so a=b=c maps a to b=c. An argument with no '='
            // leaves pair with one element.
            String[] pair = args[i].split("=", 2);
            data.put(pair[0], pair[1]);
        }
        PdfProcessor processor = "oss".equals(args[1]) ?
                PdfProcessor.builder(OssPdfProcessor.class) : PdfProcessor.builder().output(args[1]);
        processor.template(args[0]);
        FillPdfTemplateConfigurer fill = args[0].endsWith(".docx") ?
                processor.fillTemplate(new FillDocxTemplateConfigurer()) : processor.fillTemplate();
        fill.data(data).and().waterMark().and().build().generate();
        System.out.println(processor.getOutputPdfPath());
    }
}
