/*
 * Base for one step in a PdfProcessor chain. It holds the shared processor, an order used for
 * sorting, and a last-node flag that build sets. Subclasses validate their own settings in
 * checkParams, which runs when and() hands control back to the processor, and do their PDF work in
 * execute. executeAndClose then closes the processor's reader and stamper, so the next step reads
 * this step's result.
 */
package org.rensanex.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Pdf处理器配置器
 */
public abstract class PdfConfigurer implements Ordered {

    /**
     * pdf处理器
     */
    protected PdfProcessor processor;

    /**
     * 是否是最后一个节点
     */
    protected Boolean isLastNode = false;

    public PdfConfigurer() {
    }

    public PdfConfigurer(PdfProcessor processor) {
        this.processor = processor;
    }

    public PdfProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(PdfProcessor processor) {
        this.processor = processor;
    }

    /**
     * 校验对应配置器的参数
     */
    protected abstract void checkParams();

    /**
     * 执行处理流程
     */
    public abstract void execute();

    /**
     * 执行处理流程并关闭流
     * 执行完后关闭流
     */
    public void executeAndClose() {
        this.execute();
        // Closing the processor also advances its counter, so the following configurer reads these
        // results from the byte buffer rather than from the template.
        processor.close();
    }

    public PdfProcessor and() {
        // Validation runs only here, so a configurer that is never passed through and() reaches
        // execute unchecked.
        checkParams();
        return processor;
    }

    public boolean isLastNode() {
        return this.isLastNode;
    }

    public void setLastNode() {
        this.isLastNode = true;
    }

    /**
     * 校验传入的参数
     * <p>
     * 如果校验不通过将抛出异常退出操作
     * 校验的参数类型支持 String Object[]
     * </p>
     *
     * @param module 模块类型
     * @param params 参数列表,数量必须是偶数,第一个参数是参数值，第二个参数是参数名
     */
    protected void checkParams(String module, Object... params) {
        List<String> errorList = new ArrayList<>();
        // 遍历参数
        for (int i = 0; i < params.length; i += 2) {
            // Values and names alternate, e.g. (text, "text", fonts, "fonts"); with an even count,
            // params[i + 1] is the name belonging to params[i].
            Object param = params[i];
            String paramName = (String) params[i + 1];
            // 校验参数
            checkParam(param, paramName, errorList);
        }
        // 如果存在异常的参数抛出异常
        if (!errorList.isEmpty()) {
            // 拼接异常信息
            StringJoiner joiner = new StringJoiner(", ", "[", "]");
            // All names are joined with commas into one bracketed entry. For example, failing text
            // and font give "[text,font]", which PdfException puts into its message.
            joiner.add(String.join(",", errorList));
            // 抛出异常
            throw new PdfException(module, joiner.toString());
        }
    }

    /**
     * Records the name when the value is null, a whitespace-only string or an empty Object[]. Any
     * other non-null value passes, including primitive arrays.
     */
    private void checkParam(Object param, String paramName, List<String> errorList) {
        // 参数不存在
        if (param == null) {
            errorList.add(paramName);
            return;
        }
        // 判断字符串是否有长度
        if (param instanceof String) {
            String p = (String) param;
            if (p.trim().isEmpty()) {
                errorList.add(paramName);
                return;
            }
        }
        // 判断对象数组是否有长度
        if (param instanceof Object[]) {
            Object[] p = (Object[]) param;
            if (p.length == 0) {
                errorList.add(paramName);
                return;
            }
        }
    }
}
