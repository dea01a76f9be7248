/*
 * Lets the user tick more photos from the device's image store, newest first, on top of those
 * already in BitmapContainer.selectPicPathLst. A grid shows a thumbnail and checkbox for each
 * image path. Taps toggle paths in a local list, capped so that shared plus local never exceeds
 * MAXPIC. Confirm appends the local ticks to the shared list and closes the screen, while back
 * closes without changing it.
 */
package com.almelia.yidudao.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelia.yidudao.R;
import com.almelia.yidudao.common.BitmapContainer;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.common.imageloader.GlideApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从手机图片中多选。已选的图片打勾且不能再点；新勾选的在“完成”时追加到
 * BitmapContainer.selectPicPathLst末尾(总数不超过MAXPIC)，调用者在onRestart里解码显示。
 */
public class PictureSelect extends BaseActivity {

    /**
     * Image paths in grid order, filled once in onCreate; a grid position indexes this list
     * directly.
     */
    private final List<String> allPaths = new ArrayList<String>();
    /**
     * Paths ticked during this visit, in tap order; it never overlaps selectPicPathLst because
     * taps on those paths return early.
     */
    private final List<String> checkedPaths = new ArrayList<String>();
    private TextView confirmTxt;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_select);
        findViewById(R.id.picture_select_back).setOnClickListener(UIHelper.finish(this));
        confirmTxt = (TextView) findViewById(R.id.picture_select_confirm);
        confirmTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends in tap order, so the new paths follow the earlier ones; the back button
                // skips this and drops the local ticks.
                BitmapContainer.selectPicPathLst.addAll(checkedPaths);
                finish();
            }
        });
        // The projection has only the DATA column, which is why the loop reads column 0.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the grid empty, and the counter then shows only the earlier
        // selections.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                allPaths.add(cursor.getString(0));
            }
            cursor.close();
        }
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return allPaths.size();
            }

            @Override
            public Object getItem(int position) {
                return allPaths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Views are recycled, so the thumbnail and checkbox below are set on every bind.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.picture_select_item, parent, false);
                }
                String path = allPaths.get(position);
                ImageView image = (ImageView) convertView.findViewById(R.id.picture_select_item_image);
                // The box is ticked when the path is in either list, so earlier selections also
                // show as checked.
                GlideApp.with(PictureSelect.this).load(new File(path)).into(image);
                ((CheckBox) convertView.findViewById(R.id.picture_select_item_check)).setChecked(
                        checkedPaths.contains(path) || BitmapContainer.selectPicPathLst.contains(path));
                return convertView;
            }
        };
        GridView grid = (GridView) findViewById(R.id.picture_select_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = allPaths.get(position);
                // Earlier selections cannot be unticked here.
                if (BitmapContainer.selectPicPathLst.contains(path)) {
                    return;
                }
                if (checkedPaths.contains(path)) {
                    checkedPaths.remove(path);
                } else if (BitmapContainer.selectPicPathLst.size() + checkedPaths.size() < BitmapContainer.MAXPIC) {
                    checkedPaths.add(path);
                } else {
                    UIHelper.ToastMessage(PictureSelect.this,
                            getString(R.string.picture_select_max, BitmapContainer.MAXPIC));
                    return;
                }
                // Rebinds the visible cells so the checkbox states match the lists.
                adapter.notifyDataSetChanged();
                showCount();
            }
        });
        // Sets the counter before any tap, so earlier selections are counted.
        showCount();
    }

    private void showCount() {
        confirmTxt.setText(getString(R.string.picture_select_confirm,
                BitmapContainer.selectPicPathLst.size() + checkedPaths.size(), BitmapContainer.MAXPIC));
    }
}
