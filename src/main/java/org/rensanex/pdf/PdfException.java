/*
 * Unchecked exception for PDF processing errors; the two-argument form builds a message naming the
 * module and the parameters it still needs.
 */
package org.rensanex.pdf;

/**
 * pdf异常
 */
public class PdfException extends RuntimeException {

    public PdfException(String module, String message) {
        super(String.format("启用%s配置,需要初始化%s参数", module, message));
    }

    public PdfException(String message) {
        super(message);
    }
}
