/*
 * Lets the logged-in user pick an identity from up to nine coloured tiles laid out in three rows
 * of three. onCreate gathers the nine tiles and their labels into matching lists, fills a colour
 * palette and starts a background fetch of a code list. The handler passes a successful list to
 * showIdentityListLay, which labels, colours and shows one tile per value and stores that value in
 * the tile's tag. A tap copies the tag into the user's identity and opens the base-info screen
 * with that user.
 */
package com.almelia.yidudao.ui;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.CodeList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.common.ImageUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.SquareLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class IdentitySelection extends BaseActivity implements View.OnClickListener {
    private AppContext appContext;// 全局Context
    private ImageButton btn_back;
    private ProgressBar prgressBar1;
    private LinearLayout linearLay1;
    private LinearLayout linearLay2;
    private LinearLayout linearLay3;
    private SquareLayout id1_lay;
    private SquareLayout id2_lay;
    private SquareLayout id3_lay;
    private SquareLayout id4_lay;
    private SquareLayout id5_lay;
    private SquareLayout id6_lay;
    private SquareLayout id7_lay;
    private SquareLayout id8_lay;
    private SquareLayout id9_lay;
    private TextView id1;
    private TextView id2;
    private TextView id3;
    private TextView id4;
    private TextView id5;
    private TextView id6;
    private TextView id7;
    private TextView id8;
    private TextView id9;
    private List<SquareLayout> sqlays = new ArrayList<SquareLayout>();
    private List<TextView> ids = new ArrayList<TextView>();
    /**
     * Read once from the login info; onClick writes the chosen identity into this object.
     */
    private User user;
    
    /**
     * Each shown tile removes its colour from this list, so tiles on one screen never share a
     * colour.
     */
    private List<Integer> colors = new ArrayList<Integer>();//采用的颜色列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.identity_selection);

        appContext = (AppContext) getApplication();
        user = appContext.getLoginInfo();

        /* 预定义可供选择的颜色 */
        colors.add(Color.rgb(250, 110, 85));
        colors.add(Color.rgb(94, 155, 236));
        colors.add(Color.rgb(175, 145, 235));
        colors.add(Color.rgb(140, 205, 61));
        colors.add(Color.rgb(251, 191, 69));
        colors.add(Color.rgb(0, 128, 64));
        colors.add(Color.rgb(128, 128, 0));
        colors.add(Color.rgb(96, 0, 96));
        colors.add(Color.rgb(255, 128, 0));

        // -ui绑定
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(UIHelper.finish(this));
        linearLay1 = (LinearLayout) findViewById(R.id.linear_lay1);
        linearLay2 = (LinearLayout) findViewById(R.id.linear_lay2);
        linearLay3 = (LinearLayout) findViewById(R.id.linear_lay3);
        id1_lay = (SquareLayout) findViewById(R.id.id1_lay);
        id2_lay = (SquareLayout) findViewById(R.id.id2_lay);
        id3_lay = (SquareLayout) findViewById(R.id.id3_lay);
        id4_lay = (SquareLayout) findViewById(R.id.id4_lay);
        id5_lay = (SquareLayout) findViewById(R.id.id5_lay);
        id6_lay = (SquareLayout) findViewById(R.id.id6_lay);
        id7_lay = (SquareLayout) findViewById(R.id.id7_lay);
        id8_lay = (SquareLayout) findViewById(R.id.id8_lay);
        id9_lay = (SquareLayout) findViewById(R.id.id9_lay);
        // Index i in sqlays must match index i in ids, because showIdentityListLay fills both by
        // the same index.
        sqlays.add(id1_lay);
        sqlays.add(id2_lay);
        sqlays.add(id3_lay);
        sqlays.add(id4_lay);
        sqlays.add(id5_lay);
        sqlays.add(id6_lay);
        sqlays.add(id7_lay);
        sqlays.add(id8_lay);
        sqlays.add(id9_lay);
        id1_lay.setOnClickListener(this);
        id2_lay.setOnClickListener(this);
        id3_lay.setOnClickListener(this);
        id4_lay.setOnClickListener(this);
        id5_lay.setOnClickListener(this);
        id6_lay.setOnClickListener(this);
        id7_lay.setOnClickListener(this);
        id8_lay.setOnClickListener(this);
        id9_lay.setOnClickListener(this);
        id1 = (TextView) findViewById(R.id.id1);
        id2 = (TextView) findViewById(R.id.id2);
        id3 = (TextView) findViewById(R.id.id3);
        id4 = (TextView) findViewById(R.id.id4);
        id5 = (TextView) findViewById(R.id.id5);
        id6 = (TextView) findViewById(R.id.id6);
        id7 = (TextView) findViewById(R.id.id7);
        id8 = (TextView) findViewById(R.id.id8);
        id9 = (TextView) findViewById(R.id.id9);
        ids.add(id1);
        ids.add(id2);
        ids.add(id3);
        ids.add(id4);
        ids.add(id5);
        ids.add(id6);
        ids.add(id7);
        ids.add(id8);
        ids.add(id9);
        prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
        prgressBar1.setVisibility(ProgressBar.INVISIBLE);

        // 网络请求列表
        loadIdentityCodeList();
    }

    private void loadIdentityCodeList() {
        // what is the code count on success, -2 for a failed Result and -1 for an AppException.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (prgressBar1 != null) {
                    prgressBar1.setVisibility(ProgressBar.GONE);
                }
                if (msg.what >= 0) {
                    CodeList list = (CodeList) msg.obj;
                    showIdentityListLay(list);
                } else if (msg.what == -2) {
                    Result rs = (Result) msg.obj;
                    if (rs.isShouldReLogin()) {
                        UIHelper.showShouldLoginDialog(IdentitySelection.this,
                                rs.getErrorMessage());
                    } else {
                        UIHelper.ToastMessage(IdentitySelection.this,
                                rs.getErrorMessage());
                    }
                } else if (msg.what == -1 && msg.obj != null) {
                    ((AppException) msg.obj).makeToast(IdentitySelection.this);
                }
            }
        };
        prgressBar1.setVisibility(ProgressBar.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // 身份代码类型
                    CodeList list = appContext.getCodeList(
                            "23", null);

                    Result res = list.getValidate();
                    if (res.OK()) {
                        // The count is non-negative even for an empty list, so an empty result
                        // still goes to showIdentityListLay and simply shows no tiles.
                        msg.what = list.getCodeListCount();
                        msg.obj = list;
                    } else {
                        msg.what = -2;
                        msg.obj = res;
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    private void showIdentityListLay(CodeList list) {
        List<String> values = new ArrayList<String>();
        // Tile order follows the iteration order of the map returned by getCodeMap.
        values.addAll(list.getCodeMap().values());
        int cloc;//临时变量，存储从列表中选择的颜色的位置
        int color;//临时变量，存储从列表中选择的颜色值
        // Seeded with the current time, so colours are likely to differ between visits.
        Random rd = new Random(System.currentTimeMillis());
        for (int i = 0; i < values.size(); i++) {
            ids.get(i).setText(values.get(i));
            ids.get(i).setVisibility(View.VISIBLE);
            sqlays.get(i).setTag(values.get(i));//设置身份值
            
            // 随机从预定义的color列表中选择颜色，选择后从色卡中移除
            cloc = rd.nextInt(colors.size());
            color = colors.get(cloc);
            colors.remove(cloc);

            // 设置背景色
            sqlays.get(i).setBackgroundDrawable(new BitmapDrawable(getResources(),ImageUtils.getCircleBitmap(sqlays.get(i).getWidth()/2,color)));

            sqlays.get(i).setVisibility(View.VISIBLE);
        }
        // Rows open by value count: 1 to 3 values show row one, 4 to 6 add row two and 7 or more
        // add row three; for example, 5 values show the first two rows.
        if (values.size() > 0) {
            linearLay1.setVisibility(View.VISIBLE);
        }
        if (values.size() > 3) {
            linearLay2.setVisibility(View.VISIBLE);
        }
        if (values.size() > 6) {
            linearLay3.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onClick(View v) {
		// The tag holds the label text stored by showIdentityListLay.
		user.setIdentity((String)v.getTag());
		UIHelper.showMyBaseInfoView(v.getContext(), user);
	}

}
