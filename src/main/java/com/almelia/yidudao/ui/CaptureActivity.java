/*
 * Reads a QR code from the camera preview and sends its text to the server. onResume opens the
 * camera and onPause releases it. The preview starts in whichever comes second, onResume or
 * surfaceCreated, with hasSurface and camera telling each whether the other is ready. Each preview
 * frame goes to decodeFrame until one decodes; then the decoded flag stops further work, a worker
 * thread calls ApiClient.putQrText, and the handler acts on the reply on the main thread and
 * closes the screen.
 */
package com.almelia.yidudao.ui;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.api.ApiClient;
import com.almelia.yidudao.bean.QrTextResult;
import com.almelia.yidudao.common.UIHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * 扫描二维码：从相机预览帧解出文本，连同extra "fromTag"(如活动签到ACTIVE_SIGNIN)交给
 * ApiClient.putQrText，再按返回的openType处理url：
 * "1" 在应用内网页打开，"2" 用浏览器打开，其他(如"0"，签到已完成)只提示成功。
 */
public class CaptureActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private AppContext appContext;
    private String fromTag;
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume starts the preview only when
     * the surface already exists.
     */
    private boolean hasSurface;
    /**
     * Set once a code is read and never cleared in this class, so later frames are ignored and
     * only one request is sent.
     */
    private boolean decoded;
    private final QRCodeReader reader = new QRCodeReader();

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A network failure is shown and the screen closes without a retry.
            if (msg.what == -1) {
                ((AppException) msg.obj).makeToast(CaptureActivity.this);
                finish();
                return;
            }
            QrTextResult res = (QrTextResult) msg.obj;
            // A rejected session opens the sign-in dialog and returns before finish, so the
            // scanner stays open.
            if (res.getValidate().isShouldReLogin()) {
                UIHelper.showShouldLoginDialog(CaptureActivity.this, res.getValidate().getErrorMessage());
                return;
            }
            if (!res.getValidate().OK()) {
                UIHelper.ToastMessage(CaptureActivity.this, res.getValidate().getErrorMessage());
            } else if ("1".equals(res.getOpenType())) {
                UIHelper.showInnerWebview(CaptureActivity.this, getString(R.string.capture_result_title), res.getUrl());
            } else if ("2".equals(res.getOpenType())) {
                UIHelper.openBrowser(CaptureActivity.this, res.getUrl());
            } else {
                UIHelper.ToastMessage(CaptureActivity.this, "ACTIVE_SIGNIN".equals(fromTag)
                        ? R.string.capture_signin_done : R.string.capture_done);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_activity);
        appContext = (AppContext) getApplication();
        fromTag = getIntent().getStringExtra("fromTag");
        findViewById(R.id.capture_back).setOnClickListener(UIHelper.finish(this));
        holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() returns null when there is no back camera and throws a
            // RuntimeException when the camera cannot be opened; both cases lead to the failure
            // toast and finish.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            UIHelper.ToastMessage(this, R.string.capture_camera_fail);
            finish();
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous focus is set only when the device lists it, so setParameters is never given
        // an unsupported mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
        }
        // This rotates only the on-screen preview; the frames passed to onPreviewFrame keep the
        // sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The frame callback is cleared before stopping and releasing, so no frame arrives for a
        // released camera; onResume opens it again.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            // Needs both an open camera and a created surface, which both callers check first.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            UIHelper.ToastMessage(this, R.string.capture_camera_fail);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes here; the camera itself is stopped in onPause.
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arrive on the main thread, because the camera was opened there, so decoding runs
        // on that thread and the network call is moved off it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        decodeFrame(data, size.width, size.height);
    }

    /**
     * Decodes one preview frame (NV21, luminance first). On a QR text it stops decoding and sends
     * the text on a worker thread; a frame without a code is skipped.
     */
    void decodeFrame(byte[] data, int width, int height) {
        if (decoded) {
            return;
        }
        final String text;
        try {
            // The luminance source spans the whole frame from its top-left corner without
            // mirroring, reading the first width times height bytes, which form the Y plane of an
            // NV21 frame.
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
        } catch (ReaderException e) {
            // A frame without a readable code simply returns; the finally block resets the reader
            // on every path so nothing carries over to the next frame.
            return;
        } finally {
            reader.reset();
        }
        // Set before the thread starts, so frames arriving while the request is under way are
        // skipped.
        decoded = true;
        new Thread() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                try {
                    // 应用没有申请定位权限，经纬度留空
                    msg.obj = ApiClient.putQrText(appContext, text, fromTag, "", "");
                    msg.what = 1;
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }
}
