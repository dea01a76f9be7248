package com.almelia.yidudao.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 日志文件：列出、读取、删除日志目录下的文件
 */
public class LogcatHelper {

    private static final String LOG_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "yidudao" + File.separator + "log";
    private static LogcatHelper instance;

    public static LogcatHelper getInstance() {
        if (instance == null) {
            instance = new LogcatHelper();
        }
        return instance;
    }

    /**
     * 日志文件路径，按文件名倒序（新的在前）
     */
    public List<String> getLogFileList() {
        List<String> list = new ArrayList<String>();
        File[] files = new File(LOG_PATH).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    list.add(file.getAbsolutePath());
                }
            }
        }
        Collections.sort(list, Collections.<String>reverseOrder());
        return list;
    }

    public String getLogContentByFileName(String fileName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            FileInputStream in = new FileInputStream(fileName);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public boolean delete(String fileName) {
        return new File(fileName).delete();
    }
}
