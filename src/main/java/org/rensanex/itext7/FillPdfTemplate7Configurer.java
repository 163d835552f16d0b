/*
 * Template-filling configurer whose execute only writes a fixed info log line and does nothing to
 * the processor's PDF.
 */
package org.rensanex.itext7;

import org.rensanex.itext5.FillPdfTemplateConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FillPdfTemplate7Configurer extends FillPdfTemplateConfigurer {

    private static final Logger log = LoggerFactory.getLogger(FillPdfTemplate7Configurer.class);

    @Override
    public void execute(){
        log.info("测试一下");
    }
}
