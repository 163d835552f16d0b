/*
 * Deletes files given as paths or as File objects, skipping entries that are not existing regular
 * files.
 */
package org.rensanex.util;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件工具类
 */
public class FileUtils {

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * 删除文件
     *
     * @param filePaths 文件路径列表
     */
    public static void deleteFiles(String... filePaths) {
        FileUtils.deleteFiles(Arrays.stream(filePaths).map(File::new).toArray(File[]::new));
    }

    /**
     * 删除文件
     *
     * @param files 文件列表
     */
    public static void deleteFiles(File... files) {
        // Directories and missing paths are filtered out, and the result of delete is not checked,
        // so a failed deletion passes silently.
        Arrays.stream(files).filter(File::isFile).filter(File::exists).forEach(File::delete);
    }
}
