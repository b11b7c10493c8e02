package com.fenmetia.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import android.os.Environment;

import com.fenmetia.model.FileInfo;

/**
 * 文件操作工具类
 */
public class FileUtils {

	/**
	 * 读出整个文件,文件不存在时返回空数组
	 */
	public static byte[] getPCMData(String filePath) {
		File file = new File(filePath);
		if (!file.exists())
			return new byte[0];
		byte[] data = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0)
						break;
					read += n;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	/**
	 * 把文本写入文件(覆盖)
	 */
	public static void write(String filePath, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(filePath);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * 外部存储是否已挂载
	 */
	public static boolean checkSaveLocationExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 是否有外置SD卡
	 */
	public static boolean checkExternalSDExists() {
		return System.getenv().containsKey("SECONDARY_STORAGE");
	}

	public static boolean checkFilePathExists(String path) {
		return new File(path).exists();
	}

	public static boolean createDirectory(String path) {
		return new File(path).mkdirs();
	}

	/**
	 * 清空目录下的所有文件和子目录,保留目录本身
	 */
	public static void clearFileWithPath(String filePath) {
		File[] files = new File(filePath).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				clearFileWithPath(f.getAbsolutePath());
			f.delete();
		}
	}

	/**
	 * 按列表顺序把各文件的字节合并到一个文件
	 */
	public static void unitePCMFile(List<FileInfo> fileList, String outFile) {
		try {
			FileOutputStream out = new FileOutputStream(outFile);
			try {
				byte[] buffer = new byte[8192];
				for (FileInfo info : fileList) {
					FileInputStream in = new FileInputStream(info.path);
					try {
						int n;
						while ((n = in.read(buffer)) > 0)
							out.write(buffer, 0, n);
					} finally {
						in.close();
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
