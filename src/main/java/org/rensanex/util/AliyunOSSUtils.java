/*
 * Uploads streams and files to an OSS bucket under random names that carry a detected file
 * extension, and builds short-lived signed download links. Uploads and link generation each build
 * their own client from getOssClient and shut it down afterwards. Type detection reads the whole
 * stream into memory, asks Tika for a media type and maps it to an extension, telling .docx apart
 * from plain .zip by looking for word/document.xml. uploadFile(InputStream) marks the stream
 * before detection and resets it afterwards, so the same bytes are then uploaded.
 */
package org.rensanex.util;

import cn.hutool.core.lang.UUID;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.tika.Tika;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * aliyun的oss工具类
 */
public class AliyunOSSUtils {

    private static final Logger log = LoggerFactory.getLogger(AliyunOSSUtils.class);

    /**
     * 接入地址,用于管理endpoint,可由系统属性 oss.endpoint 指定
     */
    public static final String ENDPOINT = System.getProperty("oss.endpoint", "ENDPOINT");
    /**
     * 桶名称
     */
    public static final String BUCKET_NAME = "example-bucket";

    /**
     * 获取oss客户端
     *
     * @return oss客户端
     */
    public static OSS getOssClient() {
        String accessKeyId = "accessKeyId";
        String accessKeySecret = "accessKeySecret";
        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
        // CNAME support lets the endpoint be a custom domain bound to the bucket.
        conf.setSupportCname(true);
        return new OSSClientBuilder().build(ENDPOINT, accessKeyId, accessKeySecret, conf);
    }

    /**
     * 上传文件
     *
     * @param input    文件输入流
     * @param fileName 文件名称
     * @return 文件url
     */
    public static String uploadFile(InputStream input, String fileName) {
        // 创建OSSClient实例
        OSS ossClient = null;
        // On success, the response URI is returned with the ENDPOINT text removed. The client is
        // shut down in finally whether or not the upload succeeds.
        try {
            // 获取 oss客户端
            ossClient = getOssClient();
            // 上传字节流
            PutObjectRequest putObjectRequest = new PutObjectRequest(BUCKET_NAME, fileName, input);
            // 设置处理参数
            putObjectRequest.setProcess("true");
            // 上传文件
            PutObjectResult result = ossClient.putObject(putObjectRequest);
            // 判断结果信息
            if (result.getResponse() == null || !result.getResponse().isSuccessful()) {
                // A missing or unsuccessful response counts as failure; this RuntimeException
                // passes straight out, because the catch below only handles OSS and client
                // exceptions.
                log.error("上传文件到oss异常 {}", result.getResponse());
                throw new RuntimeException("上传文件到oss异常");
            }
            // 返回文件路径
            return result.getResponse().getUri().replace(ENDPOINT, "");
        } catch (OSSException | ClientException e) {
            log.error("上传文件到oss异常", e);
            throw new RuntimeException("上传文件到oss异常", e);
        } finally {
            if (ossClient != null) {
                ossClient.shutdown();
            }
        }
    }

    /**
     * 上传文件
     *
     * @param filePath 文件路径
     * @return 文件url
     */
    public static String uploadFile(String filePath) throws IOException {
        // 获取文件后缀
        String extension = getType(filePath);
        // The extension is found by reading the path through RelateUtil, then the local file is
        // opened again for the upload. The object name is a random UUID plus that extension, e.g.
        // "<uuid>.pdf".
        File file = new File(filePath);
        // 获取文件名
        String fileUrl = UUID.randomUUID() + extension;
        // 上传文件
        return uploadFile(new FileInputStream(file), fileUrl);
    }

    /**
     * 上传文件
     *
     * @param input 文件输入流
     * @return 文件地址
     */
    public static String uploadFile(InputStream input) {
        // 检测类型会读完输入流,先标记(不支持标记的流包装为缓冲流),检测后回到开头再上传
        if (input != null && !input.markSupported()) {
            // Wrapping adds mark support, so the bytes consumed by type detection can be replayed;
            // a ByteArrayInputStream already supports mark and is used as is.
            input = new BufferedInputStream(input);
        }
        boolean resettable = input != null && input.markSupported();
        if (resettable) {
            // The read limit Integer.MAX_VALUE keeps the whole content available for the reset
            // below.
            input.mark(Integer.MAX_VALUE);
        }
        String extension = getType(input); // 获取文件后缀
        if (resettable) {
            try {
                // If reset fails, the error is only logged and the upload proceeds from the
                // stream's current position.
                input.reset();
            } catch (IOException e) {
                log.error("重置输入流异常: ", e);
            }
        }
        String fileUrl = UUID.randomUUID() + extension; // 获取文件名
        return uploadFile(input, fileUrl);
    }

    /**
     * 获取文件类型
     *
     * @param file 文件
     * @return 文件类型
     */
    public static String getType(File file) {
        // Returns "" when the file cannot be opened or detection fails.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return getType(inputStream);
        } catch (Exception e) {
            log.error("获取文件扩展名异常: ", e);
        }
        return "";
    }

    /**
     * 根据文件路径获取文件类型
     *
     * @param filePath 文件路径
     * @return 文件类型
     */
    public static String getType(String filePath) {
        try (InputStream inputStream = RelateUtil.getInputStream(filePath)) {
            return getType(inputStream);
        } catch (IOException e) {
            log.error("获取文件扩展名异常: ", e);
        }
        return "";
    }

    /**
     * 输入流获取文件类型
     *
     * @param input 输入流
     * @return 文件类型
     */
    public static String getType(InputStream input) {
        // Reads the stream to its end, so a caller that still needs the bytes must mark and reset
        // it.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // 将输入流写入ByteArrayOutputStream
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }

            // 创建ByteArrayInputStream供Tika检测
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            Tika tika = new Tika();
            // Tika marks and resets a mark-supporting stream while detecting, which leaves bis at
            // its start for the zip scan below.
            String mediaType = tika.detect(bis); // 媒体类型
            MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();

            // 拓展类型
            String extension = "";
            // Only a syntactically valid media type is mapped, e.g. application/pdf gives ".pdf".
            // An invalid name or any exception yields "".
            if (MimeType.isValid(mediaType)) {
                MimeType mimeType = mimeTypes.forName(mediaType);
                extension = mimeType.getExtension();
                // 处理docx被探测为zip的问题
                if (".zip".equals(extension)) {
                    // A .docx is itself a zip archive, so a zip result is refined by looking for
                    // its main document entry.
                    extension = hasDocumentXmlFile(bis);
                }

                log.info("\n媒体类型是: {} \n扩展类型是: {}", mediaType, extension);

                return extension;
            }
        } catch (Exception e) {
            log.error("获取文件扩展名异常: ", e);
        }
        return "";
    }

    // ==================== inner ====================

    /**
     * 获取临时链接
     *
     * @param filePath 地址
     * @return 临时链接
     */
    public static String getTemporaryUrl(String filePath) {
        // 获取oss连接
        OSS ossClient = getOssClient();

        // 设置URL过期时间。这里采用相对时间,单位为分钟。
        Date expirationTime = DateUtils.addMinutes(new Date(), 30);

        // 生成URL
        String url = ossClient.generatePresignedUrl(BUCKET_NAME, filePath, expirationTime).toString();

        // 关闭OSSClient。
        ossClient.shutdown();

        // The signed URL grants access to filePath in the bucket for 30 minutes from the call.
        return url;
    }

    /**
     * 获取文件拓展名
     *
     * @param fullName 文件名或路径
     * @return 拓展名
     */
    public static String getFileExtension(String fullName) {
        // 如果是路径需要先转为文件名
        String fileName = new File(fullName).getName();
        // 确定最后一个点后面的位置
        int dotIndex = fileName.lastIndexOf('.');
        // 如果找到点,返回点之后的字符,如果没有找到点,返回空字符串
        return (dotIndex == -1) ? "" : fileName.substring(dotIndex);
    }

    /**
     * 检测文件内是否存 word/document.xml文件
     *
     * @param inputStream 输入流
     * @return 存在返回 .docx,否则返回 .zip
     */
    public static String hasDocumentXmlFile(InputStream inputStream) {
        // Entries are read in order until word/document.xml appears; a read error or an archive
        // without it yields ".zip".
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if ("word/document.xml".equals(entry.getName())) {
                    return ".docx";
                }
            }
        } catch (IOException ignored) {
        }
        return ".zip";
    }
}
