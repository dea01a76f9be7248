/*
 * Lets the user share the app through a Umeng share board. Tapping the share row calls setShare,
 * which opens a board listing seven platforms. The board callback then starts a second ShareAction
 * for the chosen platform: SMS and email get plain text from a string resource, and the other
 * platforms get the app icon, a title, a description and a link. Every share reports to
 * umShareListener, which only writes log lines, and onActivityResult forwards results to
 * UMShareAPI.
 */
package com.almelia.yidudao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.almelia.yidudao.R;
import com.almelia.yidudao.common.UIHelper;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareApp extends BaseActivity {


    private RelativeLayout shareToLay; // 分享布局
    private ImageButton backBtn; // 返回

    /**
     * Each callback only writes to the Umeng log; nothing is shown to the user.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            com.umeng.socialize.utils.Log.d("UMengShare", "platform:" + platform);

            // Compares the enum constant's name, so a save to favorites is logged apart from other
            // successful shares.
            if(platform.name().equals("WEIXIN_FAVORITE")){
                com.umeng.socialize.utils.Log.d("UMengShare","微信收藏成功");
            }else{
                com.umeng.socialize.utils.Log.d("UMengShare", "分享成功啦");
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            com.umeng.socialize.utils.Log.d("UMengShare", "分享失败啦");
            if(t!=null){
                com.umeng.socialize.utils.Log.d("UMengShare","throw:"+t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            com.umeng.socialize.utils.Log.d("UMengShare", "分享取消了");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_app);
        backBtn = (ImageButton) findViewById(R.id.share_btn_back);
        backBtn.setOnClickListener(UIHelper.finish(this));
        shareToLay = (RelativeLayout) findViewById(R.id.share_to_lay);
        shareToLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShare();
            }
        });

    }

    private void setShare() {
        // The icon bitmap is decoded again on every tap of the share row.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
        // Final so the board callback below can reuse the same image for whichever platform is
        // picked.
        final UMImage localImage = new UMImage(ShareApp.this, bmp);
        final String shareText = "易督导医生版是国内首款致力于为结核领域临床医生及科研工作者提供专业医学信息的移动手机端。";
        new ShareAction(ShareApp.this)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,
                        SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SMS,SHARE_MEDIA.EMAIL)
                .setShareboardclickCallback(new ShareBoardlistener() {
                    @Override
                    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                        // SMS and email receive only the share_sms_and_email text, with no image,
                        // title or link.
                        if(share_media == SHARE_MEDIA.SMS || share_media == SHARE_MEDIA.EMAIL){
                            new ShareAction(ShareApp.this)
                                    .withText(getString(R.string.share_sms_and_email))
                                    .setPlatform(share_media)
                                    .setCallback(umShareListener)
                                    .share();
                        }else{
                            new ShareAction(ShareApp.this).withMedia(localImage)
                                    .setPlatform(share_media)
                                    .withTitle("易督导医生版")
                                    .withText(shareText)
                                    .withTargetUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.almelia.yidudao")
                                    .setCallback(umShareListener).share();
                        }
                    }
                })
                .open();
    }

    /**
     * Every result is forwarded to UMShareAPI, which the Umeng SDK uses to complete shares that
     * return here through an activity result.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        com.umeng.socialize.utils.Log.d("result", "onActivityResult");
    }
}
