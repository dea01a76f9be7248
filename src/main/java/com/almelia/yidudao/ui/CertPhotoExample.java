/*
 * Shows the fixed example layout and nothing else; its back control finishes the screen.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;

import com.almelia.yidudao.R;
import com.almelia.yidudao.common.UIHelper;

/**
 * 证件照片示例，由MyCertPhoto的“示例”链接打开。
 */
public class CertPhotoExample extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cert_photo_example);
        findViewById(R.id.cert_photo_example_back).setOnClickListener(UIHelper.finish(this));
    }
}
