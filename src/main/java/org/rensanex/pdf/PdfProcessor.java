/*
 * Runs a chain of PDF configurers over one document and passes the bytes from step to step in
 * memory. Callers set the template, output and optional owner password, obtain one configurer per
 * kind, return to the processor with and(), then call build() to sort and mark the last step, and
 * finally call generate(). Each step gets a fresh PdfReader and PdfStamper from getStamper. The
 * first read comes from the template path; later reads come from the shared buffer the previous
 * stamper wrote, chosen by a close counter. The last node triggers toFile.
 */
package org.rensanex.pdf;

import cn.hutool.core.lang.Assert;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.util.IOUtils;
import org.rensanex.itext5.AntiFakeConfigurer;
import org.rensanex.itext5.EncryptConfigurer;
import org.rensanex.itext5.FillPdfTemplateConfigurer;
import org.rensanex.itext5.SignatureConfigurer;
import org.rensanex.itext5.WaterMarkConfigurer;
import org.rensanex.util.RelateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pdf处理器
 * <p>
 * 设计说明:因为要将多个需要 PdfReader 和 PdfStamper 的功能模块承接起来,所以 PdfReader 和 PdfStamper
 * 也就不能将其作为参数传到各个功能模块了,而是作为 processor 的成员存在,各个功能模块引用 processor 中的 PdfReader 和 PdfStamper.
 * 在处理完成后清理 PdfReader 和 PdfStamper
 * </p>
 */
public class PdfProcessor {

    private static final Logger log = LoggerFactory.getLogger(PdfProcessor.class);

    /**
     * pdf模板路径
     */
    private String templatePath;

    /**
     * pdf输出路径
     */
    private String outputPdfPath;

    /**
     * 所有者密码
     */
    private byte[] ownerPassword;

    /**
     * 次数
     */
    private Integer count = 0;

    /**
     * Pdf读取器
     */
    private PdfReader reader;

    /**
     * 印章
     */
    private PdfStamper stamper;

    /**
     * 字节输出流容器
     */
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

    /**
     * 配置器
     */
    private final List<PdfConfigurer> configurers = new ArrayList<>();


    // ==================== main process ====================

    /**
     * 按索引大小从小排序
     */
    private void sort() {
        // List.sort is stable, so configurers with equal getOrder keep the order they were added
        // in; lower values run first.
        this.configurers.sort(Comparator.comparingInt(Ordered::getOrder));
    }

    /**
     * 流程处理方法
     */
    public void generate() {
        // 遍历所有的配置器
        for (PdfConfigurer configurer : this.configurers) {
            // 执行每个配置项
            configurer.executeAndClose();
            // 如果是最后一个节点,直接输出
            if (configurer.isLastNode()) {
                // Runs after executeAndClose has closed the stamper, so the buffer already holds
                // the finished bytes; an override such as OssPdfProcessor.toFile changes where
                // they go. Without build() no node is marked and nothing is written.
                this.toFile();
            }
        }
    }

    /**
     * 获取pdf阅读器
     * 每次调用都重新建立PdfReader
     *
     * @return PdfReader
     */
    public PdfReader getPdfReader() {
        // 重新构建的逻辑
        try {
            // The reader is opened before any new stamper writes, because getInputStream has just
            // emptied bos. ownerPassword is passed for opening protected input.
            reader = new PdfReader(this.getInputStream(), this.ownerPassword);
        } catch (IOException e) {
            throw new RuntimeException("初始化PDF阅读器异常", e);
        }
        return reader;
    }

    /**
     * 获取印章
     * 每次调用都重新建立PdfReader和PdfStamper
     *
     * @return PdfStamper
     */
    public PdfStamper getStamper() {
        try {
            // Refreshes this.reader from the current bytes first; the new stamper then writes its
            // output into the now-empty bos.
            this.getPdfReader();
            // 重新构建 PdfStamper
            stamper = new PdfStamper(this.reader, this.bos);
        } catch (Exception e) {
            throw new RuntimeException("初始化Stamper异常", e);
        }
        return stamper;
    }

    // ==================== function ====================

    /**
     * 主要关闭每个配置器中的输入,输出流
     */
    public void close() {
        // pdfClose must come first: closing the stamper flushes its output into bos. Only after
        // that does count move past zero, so later reads take bos instead of the template.
        pdfClose();
        count();
    }

    /**
     * 将字节输出流中的生成结果写入输出文件,并清空字节输出流
     */
    public void toFile() {
        // Copies the buffer to outputPdfPath; FileOutputStream overwrites an existing file at that
        // path.
        ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(this.outputPdfPath);
            IOUtils.copy(bais, fos);
        } catch (IOException e) {
            throw new RuntimeException("写入文件失败: ", e);
        } finally {
            IOUtils.closeQuietly(bais);
            IOUtils.closeQuietly(fos);
            // The buffer is cleared even when writing fails, so the result cannot be written a
            // second time.
            bos.reset();
        }
    }

    // ==================== getter setter ====================

    /**
     * 获取配置器
     *
     * @return 配置器
     */
    public List<PdfConfigurer> getConfigurers() {
        // The live list is returned; changes made through it affect the sort in build and the loop
        // in generate.
        return configurers;
    }

    /**
     * 获取字节输出流
     *
     * @return 字节输出流
     */
    public ByteArrayOutputStream getBos() {
        return bos;
    }

    /**
     * 获取输出路径,输出至oss时为文件链接
     *
     * @return 输出路径
     */
    public String getOutputPdfPath() {
        return this.outputPdfPath;
    }

    public void setOutputPdfPath(String outputPdfPath) {
        this.outputPdfPath = outputPdfPath;
    }

    /**
     * 设置所有者密码
     *
     * @param ownerPassword 所有者密码
     */
    public void setOwnerPassword(String ownerPassword) {
        // Stored as UTF-8 bytes, the form PdfReader takes.
        this.ownerPassword = ownerPassword.getBytes(StandardCharsets.UTF_8);
    }

    public String getTemplatePath() {
        return this.templatePath;
    }

    // ==================== inner function ====================

    /**
     * 次数自增
     */
    private void count() {
        // Counts completed close() calls; zero means the template has not been read yet.
        this.count++;
    }

    /**
     * 获取输入流
     *
     * @return InputStream
     * @throws IOException 文件不存在或者远程不可用
     */
    private InputStream getInputStream() throws IOException {
        // With count 0, the template is opened through RelateUtil (local path or URL); afterwards
        // a copy of bos becomes the input. The reset must follow that copy, because the stamper
        // built next appends to bos and leftover bytes would precede its output.
        InputStream inputStream = count > 0 ?
                // 首次处理直接使用文件路径
                // 其它次数操作字节流,不需要重复读取文件
                new ByteArrayInputStream(bos.toByteArray()) : RelateUtil.getInputStream(this.templatePath);
        // 从字节输出流中切换到字节输入流,需要清空当前缓冲区
        bos.reset();
        return inputStream;
    }

    /**
     * 关闭 PdfReader PdfStamper
     */
    protected void pdfClose() {
        // The stamper is closed before the reader because it still reads from the reader while
        // writing its result; any failure is logged and rethrown unchecked.
        try {
            // 未初始化时跳过
            if (stamper != null) {
                stamper.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
            log.error("关闭pdf流异常: ", e);
            throw new RuntimeException("关闭pdf流异常", e);
        }
    }

    // ==================== configurer ====================

    /**
     * 链式方法构造
     *
     * @return PdfProcessor
     */
    public static PdfProcessor builder() {
        return new PdfProcessor();
    }

    /**
     * 链式方法构造
     *
     * @param clazz PdfProcessor的类型,用来根据不同的处理方案创建不同的Processor
     * @return PdfProcessor
     */
    public static PdfProcessor builder(Class<? extends PdfProcessor> clazz) {
        try {
            // Needs an accessible no-argument constructor, and reflection failures become
            // PdfException. For example, builder(OssPdfProcessor.class) yields a processor that
            // uploads instead of writing a file.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("初始化异常", e);
            throw new PdfException("初始化异常");
        }
    }

    /**
     * 配置模板路径
     *
     * @param templatePdfPath 模板路径
     * @return this
     */
    public PdfProcessor template(String templatePdfPath) {
        this.templatePath = templatePdfPath;
        return this;
    }

    /**
     * 配置输出路径
     *
     * @param outputPdfPath 输出路径
     * @return this
     */
    public PdfProcessor output(String outputPdfPath) {
        this.outputPdfPath = outputPdfPath;
        return this;
    }

    /**
     * 配置所有者密码
     *
     * @param password 密码
     * @return this
     */
    public PdfProcessor ownerPassword(String password) {
        this.ownerPassword = password.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    // 启用各种配置器的方法(不存在则添加,存在则返回已有的配置器)

    public FillPdfTemplateConfigurer fillTemplate() {
        // A fresh configurer is built on each call but dropped when one of the same class is
        // already registered, so repeated calls return the first instance with its earlier
        // settings.
        return this.getOrApply(new FillPdfTemplateConfigurer(this));
    }

    public AntiFakeConfigurer antiFake() {
        return this.getOrApply(new AntiFakeConfigurer(this));
    }

    public WaterMarkConfigurer waterMark() {
        return this.getOrApply(new WaterMarkConfigurer(this));
    }

    public SignatureConfigurer signature() {
        return this.getOrApply(new SignatureConfigurer(this));
    }

    public EncryptConfigurer encrypt() {
        return this.getOrApply(new EncryptConfigurer(this));
    }

    /**
     * 使用定制的配置器配置配置填充pdf模板
     *
     * @param configurer 填充pdf模板配置器
     * @param <T>        填充pdf模板配置器的子类
     * @return 填充pdf模板配置器
     */
    public <T extends FillPdfTemplateConfigurer> T fillTemplate(T configurer) {
        // The processor is attached before lookup because a caller-built configurer may have none;
        // if its exact class is already registered, the earlier instance is returned instead.
        configurer.setProcessor(this);
        return this.getOrApply(configurer);
    }

    /**
     * 使用定制的配置器配置防伪码
     *
     * @param configurer 防伪码配置器
     * @param <T>        防伪码配置器的子类
     * @return 防伪码配置器
     */
    public <T extends AntiFakeConfigurer> T antiFake(T configurer) {
        configurer.setProcessor(this);
        return this.getOrApply(configurer);
    }

    /**
     * 使用定制的配置器配置配置填充水印
     *
     * @param configurer 填充水印配置器
     * @param <T>        填充水印配置器的子类
     * @return 填充水印配置器
     */
    public <T extends WaterMarkConfigurer> T waterMark(T configurer) {
        configurer.setProcessor(this);
        return this.getOrApply(configurer);
    }

    /**
     * 使用定制的配置器配置印章配置
     *
     * @param configurer 填充印章配置器
     * @param <T>        填充印章配置器的子类
     * @return 填充印章配置器
     */
    public <T extends SignatureConfigurer> T signature(T configurer) {
        configurer.setProcessor(this);
        return this.getOrApply(configurer);
    }

    /**
     * 使用定制的配置器配置加密配置
     *
     * @param configurer 填充加密配置器
     * @param <T>        填充加密配置器的子类
     * @return 填充加密配置器
     */
    public <T extends EncryptConfigurer> T encrypt(T configurer) {
        configurer.setProcessor(this);
        return this.getOrApply(configurer);
    }

    // ==================== configurer tools ====================

    private <T extends PdfConfigurer> T getOrApply(T configurer) {
        // 判断是否存在同类配置器,存在则返回已有的配置器,不存在则添加并返回传入的配置器
        PdfConfigurer existing = this.configurers.stream().filter(c -> c.getClass() == configurer.getClass()).findFirst().orElse(null);
        // Matching is by exact class, so a subclass such as FillPdfTemplate7Configurer counts as a
        // different kind and can sit beside a FillPdfTemplateConfigurer. The cast holds because
        // the classes are equal.
        return existing != null ? (T) existing : this.add(configurer);
    }

    /**
     * 添加到构造器中
     *
     * @param configurer 配置器
     * @param <T>        配置器子类
     * @return 配置器
     */
    private <T extends PdfConfigurer> T add(T configurer) {
        this.configurers.add(configurer);
        return configurer;
    }

    /**
     * 构造处理器
     *
     * @return PdfProcessor
     */
    public PdfProcessor build() {
        // 1.校验模板路径是否存在
        Assert.notNull(templatePath, "templatePath cannot be null");
        // 2.处理器顺序排序
        this.sort();
        // 3.设置最后一个节点
        // With no configurers this throws IndexOutOfBoundsException.
        this.configurers.get(this.configurers.size() - 1).setLastNode();
        // Returns the same processor so generate() can be chained directly.
        return this;
    }
}
