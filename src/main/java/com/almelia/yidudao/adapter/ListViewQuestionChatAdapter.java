/*
 * Builds the rows of a question chat thread, one per QuestionChat in the caller's list, for a
 * ListView. getView picks one of two bubble layouts from the message's opt type and fills in the
 * text, time and avatar. It then lays out the message's image thumbnails over two rows. Tapping
 * the avatar opens a doctor or patient detail screen, and tapping a thumbnail opens a zoomable
 * viewer over all of that message's images. Per-row widget fields and the current entity are
 * instance state that each getView call overwrites, so only the click listeners keep data for
 * their own row.
 */
package com.almelia.yidudao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.PictureUrlList;
import com.almelia.yidudao.bean.QuestionChat;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.DisplayUtil;
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.StringUtils;
import com.almelia.yidudao.common.UIHelper;

import java.util.List;

/**
 * 消息详细列表 适配器
 */
public class ListViewQuestionChatAdapter extends BaseAdapter {
    private Context ctx;
    private QuestionChat entity;
    private List<QuestionChat> entitys;
    private WindowManager wm;

    private LinearLayout imageLay1, imageLay2;
    private TextView time;
    private TextView tvName;
    private TextView tvText;
    private TextView tvDate;
    private ImageView talkImage;
    private ImageView talkImages;
    private Button voiceBtn;
    private Button locationBtn;
    private ImageView userImage;
    private View view;
    private Bitmap iconme;
    private Bitmap imgdef;
    private Bitmap bmpDefaultPics;

    private BitmapManager bmpManager;

    public static boolean isClick = false;

    private User user;

    private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tubcon/";


    /**
     * Reads the logged-in user and the window manager, whose display width sizes thumbnails. It
     * decodes the two default bitmaps once so every row reuses them. The list is kept by
     * reference, so getCount follows any later change the caller makes to it.
     */
    public ListViewQuestionChatAdapter(Context context, List<QuestionChat> mDataSource) {
        this.ctx = context;
        AppContext ac = (AppContext) ctx.getApplicationContext();
        user = ac.getLoginInfo();
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.entitys = mDataSource;
        iconme = BitmapFactory.decodeResource(context.getResources(),
		R.drawable.my_default_icon);
        imgdef = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pic);
        bmpManager = new BitmapManager();
    }

    @Override
    public int getCount() {
        return entitys.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the QuestionChat at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // entity and the widget fields below are shared across calls and replaced for each row, so
        // code that runs later, such as click listeners, must not read them.
        entity = entitys.get(position);
        boolean isComMsg = true;

        // Opt type "A" selects the list_say_me_item layout and a doctor-detail avatar click. Any
        // other value selects list_say_he_item and a patient-detail click.
        if (entity.getOptType().equals("A")) {
            isComMsg = true;
        } else {
            isComMsg = false;
        }

        // Largest number of thumbnails placed in the first image row; any further thumbnails go to
        // the second row.
        int ITEMCOUNT = 2;

        int itemType = isComMsg ? 0 : 1;
        switch (itemType) {
            case 0:
                // A new row is inflated on every call and convertView is not used, so every widget
                // reference is looked up again from this fresh view.
                view = LayoutInflater.from(ctx).inflate(R.layout.list_say_me_item, null);
                view.setFocusable(true);
                tvText = (TextView) view.findViewById(R.id.messagedetail_row_text);
                tvText.setText(entity.getContent());
                imageLay1 = (LinearLayout) view.findViewById(R.id.image_linearlay1);
                imageLay2 = (LinearLayout) view.findViewById(R.id.image_linearlay2);
                userImage = (ImageView) view.findViewById(R.id.messagegedetail_rov_icon);
                if (StringUtils.isEmpty(entity.getUserAvatar())) {
                    userImage.setImageResource(R.drawable.my_default_icon);
                } else {
                    // The manager's default bitmap is switched to the avatar icon before the
                    // avatar load; it is switched back before the thumbnails load further down.
                    bmpManager.setDefaultBmp(iconme);
                    bmpManager.loadCircleBitmap(entity.getUserAvatar(), userImage);
                }
                // The user id is stored on the view so the listener reads the id of its own row,
                // not the shared entity field, which later rows overwrite.
                userImage.setTag(entity.getUserId());
                userImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String userId = (String) v.getTag();
                        UIHelper.showDoctorDetail(ctx, userId);

                    }
                });

                break;
            case 1:
                view = LayoutInflater.from(ctx).inflate(R.layout.list_say_he_item, null);
                view.setFocusable(true);
                tvText = (TextView) view.findViewById(R.id.messagedetail_row_text);
                tvText.setText(entity.getContent());
                imageLay1 = (LinearLayout) view.findViewById(R.id.image_linearlay1);
                imageLay2 = (LinearLayout) view.findViewById(R.id.image_linearlay2);

                userImage = (ImageView) view.findViewById(R.id.messagegedetail_rov_icon);
                if (StringUtils.isEmpty(entity.getUserAvatar())) {
                    userImage.setImageResource(R.drawable.my_default_icon);
                } else {
                    bmpManager.setDefaultBmp(iconme);
                    bmpManager.loadCircleBitmap(entity.getUserAvatar(), userImage);
                }
                userImage.setTag(entity.getUserId());
                userImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String userId = (String) v.getTag();
                        // The first argument is passed as an empty string; only the user id
                        // identifies the patient here.
                        UIHelper.showPatientDetail(ctx, "", userId);

                    }
                });

                break;
        }

        time = (TextView) view.findViewById(R.id.talk_time);
        time.setText(StringUtils.friendlyChatTime(entity.getOptTime()));

        // Both image rows are emptied so that only the thumbnails added below appear in them.
        imageLay1.removeAllViews();
        imageLay2.removeAllViews();

        // Resets the default from the avatar icon to the picture placeholder that thumbnail loads
        // need.
        bmpManager.setDefaultBmp(imgdef);
        final List<QuestionChat.QuestionImage> imageLst = entity.getImageLst();
        if (imageLst != null && imageLst.size() > 0) {
            //设置图片尺寸
            int allWidth = wm.getDefaultDisplay().getWidth() * 3 / 5;
            int imgSize = 0;
            if (imageLst.size() == 1) {
                imgSize = allWidth * 2 / 3;
            } else {
                imgSize = allWidth / 2;
            }

            for (int i = 0; i < imageLst.size(); i++) {
                final QuestionChat.QuestionImage image = imageLst.get(i);
                // The index is captured so the viewer opens at the image that was tapped.
                final int beginPos = i;
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(imgSize, imgSize);
                ImageView iv = new ImageView(ctx);
                iv.setPadding(DisplayUtil.dip2px(ctx, 1), DisplayUtil.dip2px(ctx, 1), DisplayUtil.dip2px(ctx, 1), DisplayUtil.dip2px(ctx, 1));
                MethodsCompat.setCompatCropToPadding(iv);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                bmpManager.loadBitmap(image.thumbUrl, iv);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The URL list is built at tap time from the captured imageLst. Each entry
                        // is a {thumbUrl, originalUrl} pair, in message order.
                        PictureUrlList pUrlLst = new PictureUrlList();
                        for (QuestionChat.QuestionImage quesImg : imageLst) {
                            String[] urls = new String[]{quesImg.thumbUrl, quesImg.originalUrl};
                            pUrlLst.getImages().add(urls);
                        }
                        pUrlLst.setBeginPostion(beginPos);
                        UIHelper.showScalePictureFragmentView(ctx, pUrlLst);
                    }
                });
                // With ITEMCOUNT 2 and three images, indexes 0 and 1 go in the first row and index
                // 2 goes in the second.
                if (i < ITEMCOUNT) {
                    imageLay1.addView(iv, param);
                } else {
                    imageLay2.addView(iv, param);
                }
            }
        }

        return view;
    }
}
