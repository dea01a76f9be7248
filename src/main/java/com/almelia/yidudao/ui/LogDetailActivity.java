/*
 * Shows one log read-only: onCreate sets the title and text views directly from the intent's
 * extras, and the back control finishes the screen.
 */
package com.almelia.yidudao.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.common.UIHelper;

/**
 * 日志详情：显示LogActivity传来的日志文件名("log_detail_title")和内容("log_detail")。
 */
public class LogDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_detail_activity);
        findViewById(R.id.log_detail_back).setOnClickListener(UIHelper.finish(this));
        ((TextView) findViewById(R.id.log_detail_title)).setText(getIntent().getStringExtra("log_detail_title"));
        ((TextView) findViewById(R.id.log_detail_text)).setText(getIntent().getStringExtra("log_detail"));
    }
}
