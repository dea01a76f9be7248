/*
 * Keeps a shared table from attachment URL file names to display names, hands attachment downloads
 * to the system DownloadManager under the chosen name, and splits file names and extensions out of
 * paths. setFileMap and the lookup in downloadFileFromServer lock the same class monitor, so a
 * download never reads the table while it is being replaced.
 */
package com.almelia.yidudao.common;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.almelia.yidudao.bean.URLs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件工具：拍照/压缩图片目录、附件下载、文件名与扩展名
 */
public class FileUtils {

    /**
     * 拍照与压缩图片的存放目录（以分隔符结尾）
     */
    public static final String TEMP_IMAGE_SAVEPATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "yidudao" + File.separator + "temp" + File.separator;

    /**
     * 附件的URL文件名 → 显示名
     */
    private static final Map<String, String> fileMap = new HashMap<String, String>();

    /**
     * Replaces the whole table, so a name missing from the new map no longer resolves.
     */
    public static synchronized void setFileMap(Map<String, String> map) {
        fileMap.clear();
        fileMap.putAll(map);
    }

    /**
     * 用系统下载管理器下载附件到下载目录，完成后可从通知栏打开
     */
    public static void downloadFileFromServer(Context context, String url, String name) {
        url = URLs.absolute(url);
        String displayName;
        synchronized (FileUtils.class) {
            // The key is the URL's last path segment; for example, "doc/a1.pdf" looks up "a1.pdf".
            displayName = fileMap.get(getFileName(url));
        }
        // The fallback order is the name argument, then the URL file name. The result is both the
        // notification title and the file name written into the public Downloads directory.
        if (StringUtils.isEmpty(displayName)) {
            displayName = StringUtils.isEmpty(name) ? getFileName(url) : name;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(displayName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, displayName);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    /**
     * 路径或URL中最后一个"/"之后的文件名
     */
    public static String getFileName(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return "";
        }
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    /**
     * 不带点的扩展名
     */
    public static String getFileFormat(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return "";
        }
        // With no dot, lastIndexOf gives -1, so the whole name comes back; "a.tar.gz" gives "gz".
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }
}
