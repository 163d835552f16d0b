/*
 * Encrypts the processor's stamped output with AES-256 using an optional user password, a required
 * owner password and permission flags, all set through chained setters. After the stamper accepts
 * the encryption settings, the owner password is handed to the processor. Later steps can then
 * open the encrypted output with that password. getOrder returns 40, which places it after the
 * fill, watermark and anti-fake orders here and before signing at 50.
 */
package org.rensanex.itext5;

import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.nio.charset.StandardCharsets;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.rensanex.pdf.PdfConfigurer;
import org.rensanex.pdf.PdfProcessor;

/**
 * @Description pdf加密
 */
@Slf4j
@NoArgsConstructor
public class EncryptConfigurer extends PdfConfigurer {
    // 用户密码
    private String userPassword;
    // 文档密码
    private String ownerPassword;
    // 文档权限
    private Integer permissions;

    /**
     * The processor this constructor receives is the one that execute reads the stamper from.
     */
    public EncryptConfigurer(PdfProcessor processor) {
        super(processor);
    }

    /**
     * 设置打开文档时需要输入密码
     *
     * @param userPassword 为null表示无需密码打开,换言之可不调用
     * @return
     */
    public EncryptConfigurer userPassword(String userPassword) {
        this.userPassword = userPassword;
        return this;
    }

    /**
     * 设置权限密码
     *
     * @param ownerPassword
     * @return
     */
    public EncryptConfigurer ownerPassword(String ownerPassword) {
        this.ownerPassword = ownerPassword;
        return this;
    }

    /**
     * 设置权限
     *
     * @param permissions
     * @return
     */
    public EncryptConfigurer permissions(int permissions) {
        // The int is boxed into the Integer field, so the field stays null until this is called,
        // and checkParams can see that it was never set.
        this.permissions = permissions;
        return this;
    }

    @Override
    public void execute() {
        PdfStamper stamper = this.processor.getStamper();
        try {
            // A null user password means no password is needed to open the file. Both passwords
            // are encoded as UTF-8 bytes. permissions carries iText's PdfWriter ALLOW_* bit flags
            // combined with OR, for example ALLOW_PRINTING | ALLOW_COPY.
            stamper.setEncryption(this.userPassword == null ? null : this.userPassword.getBytes(StandardCharsets.UTF_8), this.ownerPassword.getBytes(StandardCharsets.UTF_8), this.permissions, PdfWriter.ENCRYPTION_AES_256);
            // 在后续的环节中,使用该密码作为读取的密码
            this.getProcessor().setOwnerPassword(this.ownerPassword);
        } catch (Exception e) {
            this.log.error("加密异常: ", e);
            throw new RuntimeException("加密PDF异常");
        }
    }

    @Override
    protected void checkParams() {
        // Only the owner password and permissions are checked, because a null user password is
        // allowed.
        this.checkParams("加密", this.ownerPassword, "ownerPassword", this.permissions, "permissions");
    }

    @Override
    public int getOrder() {
        return 40;
    }
}
