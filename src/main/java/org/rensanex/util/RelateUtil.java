package org.rensanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 相关工具类
 */
public class RelateUtil {

    /**
     * 获取输入流
     *
     * @param templatePath 模板路径
     * @return 输入流
     * @throws IOException 文件不存在或者远程不可用
     */
    public static InputStream getInputStream(String templatePath) throws IOException {
        File file = new File(templatePath);
        InputStream inputStream;
        if (file.canRead()) {
            inputStream = new FileInputStream(templatePath);
        } else {
            // A path that is neither readable locally nor in one of these URL forms, e.g. a
            // missing relative file, ends in a RuntimeException rather than an IOException.
            if (templatePath.startsWith("file:/")
                    || templatePath.startsWith("http://")
                    || templatePath.startsWith("https://")) {
                // 远程或file协议的方式
                URL url = new URL(templatePath);
                inputStream = url.openStream();
            } else {
                throw new RuntimeException("初始化输入流异常,暂不支持的模板地址:" + templatePath);
            }
        }
        return inputStream;
    }

}
