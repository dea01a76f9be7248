/*
 * Lets the user change the sub-conditions of one filter condition and hands the edited list back.
 * The intent supplies an ActivityCategoryList and an index condOrder. The screen picks the list's
 * selected category and its condition at condOrder. Only when that condition's optType is 2 does
 * it add one row per second-level condition, showing the chosen third-level value. Tapping a row
 * opens a list dialog whose choice updates the row text and the condition's selected index in
 * place. Confirming returns the same list with RESULT_OK and sends a condition-change broadcast. A
 * missing list also sends the broadcast, then shows a toast and closes the screen.
 */
package com.almelia.yidudao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.ActivityCategory;
import com.almelia.yidudao.bean.ActivityCategoryList;
import com.almelia.yidudao.common.MethodsCompat;
import com.almelia.yidudao.common.UIHelper;

public class ActivityConditionSelect extends BaseActivity {
    private ImageButton backBtn;
    private TextView confirmTxt;
    private TextView title_txt;
    private LinearLayout condition_lay;

    /**
     * condOrder stays -1 when the intent carries no value. The caller must pass a valid index,
     * since it is used directly in get().
     */
    private int condOrder = -1;
    /**
     * The list is edited in place by the row dialogs and returned whole on confirm.
     */
    private ActivityCategoryList actCtgLst;

    /**
     * 点击事件监听
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            AlertDialog.Builder builder = MethodsCompat
                    .getInfoAlertDialogBuilder(ActivityConditionSelect.this, false);
            // Each row's tag holds its Condition2, set when the row is built, so one listener
            // serves every row.
            final ActivityCategory.Condition2 cond2 = (ActivityCategory.Condition2) v.getTag();
            builder.setTitle(cond2.name);
            // The labels follow cond3Lst order, so which is directly an index into cond3Lst. For
            // example, picking the third label stores selected = 2.
            final String[] items = new String[cond2.cond3Lst.size()];
            for (int i = 0; i < cond2.cond3Lst.size(); i++) {
                items[i] = cond2.cond3Lst.get(i).name;
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    ((TextView) v.findViewById(R.id.condition_value))
                            .setText(items[which]);
                    // This changes the Condition2 held inside actCtgLst, so the confirm button
                    // sends the choice back.
                    cond2.selected = which;
                }
            });
            builder.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condition_list);

        condOrder = getIntent().getIntExtra("condOrder", -1);
        actCtgLst = (ActivityCategoryList) getIntent().getSerializableExtra("actCtgLst");

        // The change broadcast is sent even in this case. Returning right after finish keeps the
        // rest of onCreate from using the null list.
        if(actCtgLst == null){
            UIHelper.sendBroadCastActivityConditionChange(ActivityConditionSelect.this, "com.almelia.yidudao.action.activity_condition_change");
            UIHelper.ToastMessage(this, "无可选择条件，请刷新重试", Toast.LENGTH_LONG);
            finish();
            return;
        }

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(UIHelper.finish(this));

        confirmTxt = (TextView) findViewById(R.id.confirm_txt);
        confirmTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The edited list goes back under the same extra key it arrived with.
                setResult(RESULT_OK, new Intent().putExtra("actCtgLst", actCtgLst));
                UIHelper.sendBroadCastActivityConditionChange(ActivityConditionSelect.this, "com.almelia.yidudao.action.activity_condition_change");
                finish();
            }
        });

        title_txt = (TextView) findViewById(R.id.title_txt);
        condition_lay = (LinearLayout) findViewById(R.id.condition_lay);

        // The list's selected field picks the category, and condOrder then picks the condition
        // inside it. Both must be valid indexes, or get() throws.
        ActivityCategory actCtg = actCtgLst.getActivityCategoryList().get(
                actCtgLst.selected);
        ActivityCategory.Condition1 cond1 = actCtg.getCond1Lst().get(condOrder);

        // For any other optType no rows are added and the title text is not set, so only the bar
        // with back and confirm remains.
        if (cond1.optType == 2) {

            title_txt.setText(cond1.name);

            for (ActivityCategory.Condition2 cond2 : cond1.cond2Lst) {
                // The row is inflated with no parent, so its root layout_ attributes are ignored
                // and addView applies default LinearLayout params.
                View view = LayoutInflater.from(this).inflate(
                        R.layout.activity_condition_item, null);
                TextView condition_hint = (TextView) view
                        .findViewById(R.id.condition_hint);
                TextView condition_value = (TextView) view
                        .findViewById(R.id.condition_value);

                condition_hint.setText(cond2.name);
                // This shows the current choice. cond2.selected must already be a valid index into
                // cond3Lst.
                condition_value.setText(cond2.cond3Lst
                        .get(cond2.selected).name);

                view.setTag(cond2);
                view.setOnClickListener(listener);

                condition_lay.addView(view);

            }
        }


    }

}
