/*
 * Processor variant whose final output step uploads the generated PDF bytes to OSS instead of
 * writing a local file. It then stores the returned link as the output path, so getOutputPdfPath
 * reports that link.
 */
package org.rensanex.pdf;

import java.io.ByteArrayInputStream;

import org.rensanex.util.AliyunOSSUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 输出至阿里云oss的pdf处理器
 */
public class OssPdfProcessor extends PdfProcessor {

    private static final Logger log = LoggerFactory.getLogger(OssPdfProcessor.class);

    @Override
    public void toFile() {
        super.pdfClose();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(getBos().toByteArray());
        String fileUri = AliyunOSSUtils.uploadFile(inputStream);
        setOutputPdfPath(fileUri); // 重新设定文件路径为链接
    }
}
