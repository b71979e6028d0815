/*
 * Deletes one regular file by path, printing a message to standard output and returning false when
 * the path is missing.
 */
package com.ralnorix.aismarthome;

import java.io.File;

/**
 * 功能：删除单个文件
 */
public class DeleteFileUtil {
    /**
     * 删除单个文件
     * @param   filePath    被删除文件的文件名
     * @return 文件删除成功返回true，否则返回false
     */
    public static boolean delete(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            System.out.println("删除文件失败:" + filePath + "不存在！");
            return false;
        } else {
            return deleteFile(filePath);
        }
    }
 
    /**
     * 删除单个文件
     * @param   filePath    被删除文件的文件名
     * @return 文件删除成功返回true，否则返回false
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // A directory also fails this check, so it is not deleted and gets the same not-found
        // message.
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }
}
