/*
 * An exception type that carries a category and, for HTTP status failures, the status code, so a
 * screen can show the matching toast. Instances are made only through the static factories, each
 * of which picks the category; network() first sorts an exception by its Java type. makeToast then
 * maps the category to a string resource.
 */
package com.almelia.yidudao;

import android.content.Context;

import com.almelia.yidudao.common.UIHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 应用程序异常：按类别提示用户
 */
public class AppException extends Exception {

    /**
     * Categories read only by makeToast; TYPE_RUN also ends in the default branch.
     */
    private static final int TYPE_NETWORK = 1;
    private static final int TYPE_SOCKET = 2;
    private static final int TYPE_HTTP_CODE = 3;
    private static final int TYPE_HTTP_ERROR = 4;
    private static final int TYPE_IO = 5;
    private static final int TYPE_RUN = 6;
    private static final int TYPE_JSON = 7;

    private final int type;
    /**
     * Non-zero only for instances built by http(int); the other factories pass 0.
     */
    private final int code;

    private AppException(int type, int code, String message, Exception cause) {
        super(message, cause);
        this.type = type;
        this.code = code;
    }

    private AppException(int type, Exception cause) {
        // Falls back to toString when the cause has no message, so a bare ConnectException still
        // yields its class name as the message.
        this(type, 0, cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    public static AppException http(int code) {
        return new AppException(TYPE_HTTP_CODE, code, "HTTP status " + code, null);
    }

    public static AppException http(Exception e) {
        return new AppException(TYPE_HTTP_ERROR, e);
    }

    public static AppException network(Exception e) {
        // The order of the tests matters: ConnectException is a SocketException, so it must be
        // tested first to count as no network. SocketTimeoutException is not a SocketException and
        // is named on its own. Any other IOException becomes an HTTP error, and anything else a
        // run error.
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return new AppException(TYPE_NETWORK, e);
        } else if (e instanceof SocketException || e instanceof SocketTimeoutException) {
            return new AppException(TYPE_SOCKET, e);
        } else if (e instanceof IOException) {
            return http(e);
        }
        return run(e);
    }

    public static AppException io(Exception e) {
        return new AppException(TYPE_IO, e);
    }

    public static AppException json(Exception e) {
        return new AppException(TYPE_JSON, e);
    }

    /**
     * Shares the IO category, so a charset failure shows the same toast as an I/O error.
     */
    public static AppException charset(Exception e) {
        return new AppException(TYPE_IO, e);
    }

    public static AppException run(Exception e) {
        return new AppException(TYPE_RUN, e);
    }

    /**
     * 按异常类别弹出提示
     */
    public void makeToast(Context ctx) {
        switch (type) {
        case TYPE_NETWORK:
            UIHelper.ToastMessage(ctx, R.string.network_not_connected);
            break;
        case TYPE_SOCKET:
            UIHelper.ToastMessage(ctx, R.string.socket_exception_error);
            break;
        case TYPE_HTTP_CODE:
            // The status code is formatted into the message, so for example http(404) shows text
            // containing 404.
            UIHelper.ToastMessage(ctx, ctx.getString(R.string.http_status_code_error, code));
            break;
        case TYPE_HTTP_ERROR:
            UIHelper.ToastMessage(ctx, R.string.http_exception_error);
            break;
        case TYPE_IO:
            UIHelper.ToastMessage(ctx, R.string.io_exception_error);
            break;
        case TYPE_JSON:
            UIHelper.ToastMessage(ctx, R.string.json_parser_failed);
            break;
        default:
            UIHelper.ToastMessage(ctx, R.string.app_run_code_error);
            break;
        }
    }
}
