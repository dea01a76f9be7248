/*
 * Copies this process's logcat output into one file per day under LOG_PATH, and lists, reads and
 * deletes those files. getInstance creates the single instance on first use. start launches one
 * daemon thread that runs logcat and appends each line it reads to the file named after the
 * current date. The other methods work on full paths inside that directory.
 */
package com.almelia.yidudao.utils;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日志文件：把本进程的logcat按日期写入日志目录（yyyy-MM-dd.log），列出、读取、删除其中的文件
 */
public class LogcatHelper {

    private static final String LOG_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "yidudao" + File.separator + "log";
    private static LogcatHelper instance;
    private Thread dumper;

    public static LogcatHelper getInstance() {
        if (instance == null) {
            instance = new LogcatHelper();
        }
        return instance;
    }

    /**
     * 启动一次（AppContext.onCreate）：后台线程把本进程的logcat输出逐行追加到当天的日志文件
     */
    public synchronized void start() {
        // dumper is never cleared, so the dump starts at most once per instance, even if the
        // thread has ended.
        if (dumper != null) {
            return;
        }
        dumper = new Thread(new Runnable() {
            @Override
            public void run() {
                // --pid 自 Android 7.0 起才有；更早的系统上应用本就只能读到自己的日志
                String cmd = "logcat -v time"
                        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? " --pid=" + android.os.Process.myPid() : "");
                try {
                    new File(LOG_PATH).mkdirs();
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            Runtime.getRuntime().exec(cmd).getInputStream(), "UTF-8"));
                    String line;
                    // readLine blocks until logcat writes and returns null when its output closes,
                    // which ends the thread.
                    while ((line = in.readLine()) != null) {
                        // The date is taken per line, so lines read after midnight go into the
                        // next day's file.
                        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                        // Opened in append mode and closed after each line, so every line is on
                        // disk once written.
                        FileOutputStream out = new FileOutputStream(new File(LOG_PATH, day + ".log"), true);
                        out.write((line + "\n").getBytes("UTF-8"));
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "LogcatHelper");
        // As a daemon, the thread does not keep the process alive.
        dumper.setDaemon(true);
        dumper.start();
    }

    /**
     * 日志文件路径，按文件名倒序（新的在前）
     */
    public List<String> getLogFileList() {
        List<String> list = new ArrayList<String>();
        File[] files = new File(LOG_PATH).listFiles();
        // listFiles returns null when the directory does not exist, which gives an empty list.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    list.add(file.getAbsolutePath());
                }
            }
        }
        // yyyy-MM-dd names sort by date as strings, so reverse order puts the newest day first.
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
            // Any IOException returns "", the same as an empty file.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public boolean delete(String fileName) {
        // Returns false if the file could not be deleted.
        return new File(fileName).delete();
    }
}
