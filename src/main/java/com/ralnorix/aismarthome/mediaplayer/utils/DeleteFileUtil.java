/*
 * Deletes a single file by path, returning true only when it existed, was a regular file and the
 * deletion succeeded. A directory path fails through the "not exist" message in deleteFile.
 */
package com.ralnorix.aismarthome.mediaplayer.utils;

import java.io.File;

public class DeleteFileUtil {


	/**
	 * 根据路径删除指定的文件
	 * @param path 删除文件的全路径
	 * @return	删除成功，返回true，否则返回false。
	 */
	public static boolean delete(String path){
		File file = new File(path);

		if(!file.exists()){
			System.out.println("删除文件失败:" + path + "不存在！");
			return false;
		}else{
			return deleteFile(path);
		}

	}



	/**
	 * 删除单个文件
	 * @param path：文件的路径
	 * @return 单个文件删除成功返回true，否则返回false
	 */
	public static boolean deleteFile(String path){
		File file = new File(path);
		// A directory also takes the else branch, so its message wrongly says the path does not
		// exist.
		if(file.exists() && file.isFile()){
			if(file.delete()){
				return true;
			}else{
				return false;
			}
		}else{
			System.out.println("删除单个文件失败：" + path + "不存在！");
			return false;
		}
	}





}
