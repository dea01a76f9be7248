/*
 * Lets the user choose which server environment the app talks to. Picking a radio button sets
 * URLs.DEBUG to 0 or 1, saves it, and closes the screen. Leaving with back (the header button or
 * the system key) while the URL field has text saves environment 2 with the trimmed custom URL
 * instead. On open, the saved choice either checks the matching button or fills the field with the
 * saved custom URL.
 */
package com.almelia.yidudao.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.URLs;
import com.almelia.yidudao.common.HomePreferencesUtil;

public class SwitchEnvironmentActivity extends Activity{

    private RadioGroup radioGroup;
    private RadioButton radiobtn1;
    private RadioButton radiobtn2;
    private ImageButton btn_back;
    private EditText et_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_environment);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        
        et_url = (EditText)findViewById(R.id.et_url);

        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        radiobtn1 = (RadioButton) findViewById(R.id.radiobtn1);
        radiobtn2 = (RadioButton) findViewById(R.id.radiobtn2);

        radiobtn1.setText("测试环境testws.demo-host.example");
        radiobtn2.setText("线上环境ws.demo-host.example");

        // Preselection comes before the listener is attached, so checking a button here does not
        // save anything or close the screen.
        if (HomePreferencesUtil.getInstance().getEnvironment() == 0) {
            radioGroup.check(R.id.radiobtn1);
        } else if (HomePreferencesUtil.getInstance().getEnvironment() == 1) {
            radioGroup.check(R.id.radiobtn2);
        } else if (HomePreferencesUtil.getInstance().getEnvironment() == 2) {
        	et_url.setText(HomePreferencesUtil.getInstance().getMyEnvironment());
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                switch (i) {
                    case R.id.radiobtn1:
                        URLs.DEBUG = 0;
                        HomePreferencesUtil.getInstance().putEnvironment(0);
                        break;
                    case R.id.radiobtn2:
                        URLs.DEBUG = 1;
                        HomePreferencesUtil.getInstance().putEnvironment(1);
                        break;
                }
                // Closing with finish() skips onBackPressed, so text in the URL field is not saved
                // when a radio button is chosen.
                finish();
            }
        });

    }
    
    
    @Override
    public void onBackPressed(){
    	// An empty or blank field leaves the saved environment unchanged.
    	if(!TextUtils.isEmpty(et_url.getText())){
    		URLs.DEBUG = 2;
    		HomePreferencesUtil.getInstance().putEnvironment(2);
    		HomePreferencesUtil.getInstance().putMyEnvironment(et_url.getText().toString().trim());
    	}
    	super.onBackPressed();
    }
}
