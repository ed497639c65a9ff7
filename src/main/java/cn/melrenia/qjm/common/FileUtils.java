/*
 * Static helpers for reading streams and files into strings, copying files and streams, deleting a
 * directory under external storage, measuring file sizes and taking path strings apart. Most
 * methods catch their own exceptions and signal failure through a false, empty or null result.
 * readStream is the one method that passes IOException to its caller.
 */
package cn.melrenia.qjm.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.melrenia.qjm.AppContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xutils.common.util.IOUtil;
import org.xutils.common.util.LogUtil;

public class FileUtils {
	/**
	 * 获取文件的内容.
	 * @param in
	 * @param charset 编码
	 * @return
	 * @throws IOException
	 */
	public static String readStream(InputStream in, String charset) throws IOException{
		// The stream is read to its end but not closed here, so the caller owns it, as
		// readAssetFile does in its finally block.
		int size = in.available();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// available()为0时使用固定大小的缓冲区, 否则read会一直返回0.
		byte[] buffer = new byte[size > 0 ? size : 1024];
		int len = 0;
		while((len = in.read(buffer)) != -1){
			baos.write(buffer,0,len);
		}
		// An unknown charset name throws UnsupportedEncodingException, which reaches the caller as
		// an IOException.
		String result = baos.toString(charset);
		return result;
	}

	public static boolean copyFile(String oldPath, String newPath) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			// Returns true only after the whole source has been copied. A missing source or any
			// exception gives false, and an existing target file is truncated and overwritten.
			if (oldfile.exists()) { // 文件存在时
				inStream = new FileInputStream(oldPath); // 读入原文件
				fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				while ( (byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}

				fs.flush();
				fs.close();
				inStream.close();
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.closeQuietly(inStream);
			IOUtil.closeQuietly(fs);
		}

		return false;
	}

	/**
	 * 删除外部空间.
	 * @param dirPath
	 * @return
	 */
	public static boolean deleteExternalDir(String dirPath) {
		SecurityManager checker = new SecurityManager();

		if (StringDateUtils.isBlankOrNull(dirPath)) {
			return false;
		}

		final File sdDir;
		sdDir = Environment.getExternalStorageDirectory();
		// dirPath is appended to the storage root as plain text, so it must begin with a
		// separator: "/cache/ads" becomes "<root>/cache/ads".
		File path = new File(sdDir.toString() + dirPath);
		checker.checkDelete(path.toString());

		// Only direct children are deleted, and each delete() result is ignored. File.delete
		// removes only empty directories, so a child directory with content stays, and true means
		// the loop finished rather than that everything was removed. A blank path, or a path that
		// is not a directory, gives false.
		if (path.isDirectory()) {
			String[] fileList = path.list();
			try {
				for (int i = 0; i < fileList.length; i++) {
					File deleteFile = new File(path.toString() + "/"
							+ fileList[i].toString());
					deleteFile.delete();
				}
				path.delete();
				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * 获取目录或者文件的大小.
	 * @param file
	 * @return 文件总大小的Mb数.
	 */
	public static double getSizeInMb(File file) {
		double size = 0;

		// Sizes add up recursively in megabytes. A directory adds nothing of its own, and a
		// missing path counts as 0.
		if (!file.exists()) {
			return 0;
		}
		if(file.isDirectory()) {
			final File[] files = file.listFiles();
			for(File subFile: files) {
				size += getSizeInMb(subFile);
			}
		}
		else{
			// For example, 1,572,864 bytes gives 1572864 / 1024 / 1024 = 1.5.
			size = file.length() / 1024D / 1024D;
		}
		return size;
	}

	/**
	 * 获取文件的扩展名.
	 * @param path
	 * @return
	 */
	public static String getFileExtension(String path) {
		if (StringDateUtils.isBlankOrNull(path)) {
			return "";
		}
		// With no dot, lastIndexOf gives -1 and the whole path comes back: "a/b.tar.gz" gives
		// "gz", and "readme" gives "readme".
		return path.substring(path.lastIndexOf(".") + 1);
	}

	/**
	 * 获取文件名称.
	 * @param path
	 * @return
	 */
	public static String getFileName(String path) {
		if (StringDateUtils.isBlankOrNull(path)) {
			return "";
		}
		// A path without a separator is returned whole.
		return path.substring(path.lastIndexOf(File.separator) + 1);
	}

	/**
	 * 修改文件的扩展名.
	 * @param filePath 文件路径.
	 * @param newExt 新扩展名.
	 * @return
	 */
	public static String replaceExtension(String filePath, String newExt) {
		if (StringDateUtils.isBlankOrNull(filePath)) {
			return "";
		}
		// Only the file name is returned, never the directory: "/x/photo.jpg" with "png" or ".png"
		// gives "photo.png", and a blank newExt gives "photo.jpg".
		final String oldFileName = getFileName(filePath);
		if (StringDateUtils.isBlankOrNull(newExt)) {
			return oldFileName;
		}
		final String baseName = oldFileName.lastIndexOf(".") >= 0 ? oldFileName.substring(0, oldFileName.lastIndexOf(".")) : oldFileName;
		String newFileName = "";
		if (newExt.indexOf(".") == 0) {
			newFileName = baseName + newExt;
		} else {
			newFileName = baseName + "." + newExt;
		}
		return newFileName;
	}

	/**
	 * 获取文件名称 不带扩展名.
	 * @param path 文件名.
	 * @return
	 */
	public static String getFileNameWithoutExtension(String path) {
		if (StringDateUtils.isBlankOrNull(path)) {
			return "";
		}
		// The path must have a dot after its last '/', or substring throws; "/a/b.c.png" gives
		// "b.c". This method splits on '/' rather than File.separator.
		return path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
	}

	/**
     * 读取内部存储上的文件内容.
     *
     * @param fileName
     *            存储空间上的文件名
     */
    public static String readInternalFile(Context context, String fileName) {
    	FileInputStream fis = null;
    	String result = "";
        try {
            // A failure to open yields "", while a read failure inside readAll yields null, so
            // callers can get either.
            fis = context.openFileInput(fileName);
            result = readAll(fis);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return result;
    }

	/**
	 * 读取assets中的文件内容.
	 *
	 * @param fileName
	 *            assets中的文件名
	 */
	public static String readAssetFile(AppContext context, String fileName) {
		String js = null;
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(fileName);
			js = FileUtils.readStream(is, "utf-8");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			IOUtil.closeQuietly(is);
		}
		return js;
	}

    /**
     * 读取输入流的全部内容.
     *
     * @param fis
     *            要读取的文件输入流
     */
    public static String readAll(FileInputStream fis) {
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		byte [] buffer = new byte[512];
    		while (true) {
    			int count = fis.read(buffer);
    			if (count == -1) {
    				break;
    			}
    			baos.write(buffer, 0, count);
    		}
    		baos.close();
    		fis.close();

    		// ByteArrayOutputStream.toString() decodes with the platform default charset, which is
    		// UTF-8 on Android.
    		return baos.toString();
		} catch (IOException e) {
			 Log.i("FileTest", e.getMessage());
		} finally {
			IOUtil.closeQuietly(fis);
		}

    	return null;
    }

	/**
	 * Copy the content of the input stream into the output stream, using a
	 * temporary byte array buffer.
	 *
	 * @param in
	 *            The input stream to copy from.
	 * @param out
	 *            The output stream to copy to.
	 */
	public static void copyStream(InputStream in, OutputStream out) {
		// Both streams are closed when copying ends, including streams the caller passed in, and
		// an IOException is logged rather than thrown.
		if (!(in instanceof BufferedInputStream)) {
			in = new BufferedInputStream(in);
		}
		if (!(out instanceof BufferedOutputStream)) {
			out = new BufferedOutputStream(out);
		}

		try {
			int len;
			final byte[] buffer = new byte[1024];
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		}
		catch (IOException e) {
			LogUtil.e("IOException: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
