/*
 * Lets the user collect up to six certificate pictures from the camera or a picker screen, shows
 * them in a grid and uploads them. The selected paths, decoded bitmaps and decode counter are
 * static lists and fields of BitmapContainer, which this screen resets with init(6). A camera
 * result adds a path in onActivityResult, and onResume then has GridAdapter.loadingData decode the
 * new paths on a background thread and refresh the grid through a Handler. The finish button
 * compresses each selected file to about 1 MB on a worker thread, uploads it, gathers the returned
 * URLs in list, and on success returns them to the caller in the "list" extra.
 */
package com.almelia.yidudao.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.R;
import com.almelia.yidudao.bean.FileUploadResult;
import com.almelia.yidudao.common.BitmapContainer;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.FileUtils;
import com.almelia.yidudao.common.ImageUtils;
import com.almelia.yidudao.common.UIHelper;
import com.almelia.yidudao.widget.GridViewForScrollView;
import com.almelia.yidudao.widget.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 证书照片
 */
public class MyCertPhoto extends BaseActivity {
	private ImageButton backBtn;
	private GridAdapter gridAdapter;
	private GridViewForScrollView selectedPicGridview;
	private TextView exampleLink;
	private TextView finishTxt;
	private AppContext appContext;
	private ProgressBar prgressBar1;
	/**
	 * URLs returned by the uploads; the worker thread fills it and the result intent carries it
	 * back.
	 */
	private List<String> list = new ArrayList<String>();
	private LoadingDialog loading;
	/**
	 * File the camera is asked to write into; takePhoto gives it a new time-based name on each
	 * shot.
	 */
	private File picFile = null;
	/**
	 * Request code that routes the camera result to the TAKE_PICTURE case of onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 6张; a screen rebuilt from its saved state keeps the pictures already picked, unless they
		// went with the process
		if (savedInstanceState == null || BitmapContainer.MAXPIC != 6)
			BitmapContainer.init(6);
		appContext = (AppContext) getApplicationContext();
		if (savedInstanceState != null) {
			// The file the camera was told to write outlives a rebuild of this screen.
			picFile = (File) savedInstanceState.getSerializable("picFile");
		}
		setContentView(R.layout.my_certphoto);
		initView();
	}

	public void initView() {
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		exampleLink = (TextView) findViewById(R.id.example_link);
		exampleLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.showCertPhotoExample(MyCertPhoto.this);

			}
		});
		// 选择的图片
		selectedPicGridview = (GridViewForScrollView) findViewById(R.id.selected_pic_gridview);
		gridAdapter = new GridAdapter(this);
		selectedPicGridview.setAdapter(gridAdapter);
		selectedPicGridview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// The tile at index bmpLst.size() is the trailing add tile from getCount,
						// so tapping it opens the camera/album chooser, and any lower index opens
						// the viewer at that picture; once six pictures are shown there is no add
						// tile and every tap opens the viewer.
						if (position == BitmapContainer.bmpLst.size()) {
							new PopupWindows(MyCertPhoto.this,
									selectedPicGridview);
						} else {
							UIHelper.showPictureViewer(MyCertPhoto.this,
									position);
						}
					}
				});

		finishTxt = (TextView) findViewById(R.id.finish_txt);
		finishTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check counts selected paths, not decoded bitmaps, so an upload can start
				// before the grid has filled in.
				if (BitmapContainer.selectPicPathLst.size() < 1) {
					UIHelper.ToastMessage(v.getContext(), "请至少上传一张照片");
					return;
				} else {
					loading = new LoadingDialog(MyCertPhoto.this);
					loading.setLoadText("上传中...");
					loading.show();
					// 网络请求返回
					final Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							loading.dismiss();
							if (msg.what == 1) {
								// The shared container is reinitialised with the six-picture limit
								// before the URLs are returned and the screen closes.
								BitmapContainer.init(6);
								gridAdapter.notifyDataSetChanged();
								// 把选择的文件返回界面url的集合
								Intent resultIntent = new Intent();
								resultIntent.putExtra("list",
										(ArrayList<String>) list);
								setResult(RESULT_OK, resultIntent);
								finish();
							} else if (msg.what == 0) {
								UIHelper.ToastMessage(MyCertPhoto.this,
										getString(R.string.publish_share_fail)
												+ msg.obj);
							} else if (msg.what == -1) {
								((AppException) msg.obj).makeToast(MyCertPhoto.this);
							}
						}
					};

					new Thread() {
						@Override
						public void run() {
							// A single Message is sent per run: on the first rejected file, on an
							// exception, or after the loop.
							Message msg = handler.obtainMessage();
							try {
								// URLs from an earlier failed attempt are dropped, so a retry
								// uploads every picture again.
								list.clear();
								for (int i = 0; i < BitmapContainer.selectPicPathLst
										.size(); i++) {
									//缩小图片压缩大小到1M
									String fileName = FileUtils.getFileName(BitmapContainer.selectPicPathLst
											.get(i));
									if (fileName.lastIndexOf(".") > 0) {
										fileName = fileName.substring(0, fileName.lastIndexOf("."));
									}
									// The name is the text after the last "/", up to its last "." if it
									// has one. For example "/sdcard/DCIM/a.b.png" gives "a.b", which is
									// written to TEMP_IMAGE_SAVEPATH + "a.b.jpg", and "/sdcard/my.pics/p"
									// gives "p".
									String compressFilePath = FileUtils.TEMP_IMAGE_SAVEPATH
											+ fileName + ".jpg";
									ImageUtils
											.createCompressImage(
													MyCertPhoto.this,
													BitmapContainer.selectPicPathLst
															.get(i),
													compressFilePath,
													1024L * 1024L);
									File f = new File(compressFilePath);
									// A picture whose compressed file was not written is skipped,
									// so list can hold fewer URLs than there are selected paths.
									if (f.exists()) {
										// 上传压缩照片
										FileUploadResult fures = appContext
												.uploadFile("02", f, FileUtils
														.getFileFormat(compressFilePath));
										// A rejection ends the run at once; URLs already gathered
										// are not returned.
										if (!fures.getValidate().OK()) {
											msg.what = 0;
											msg.obj = fures.getValidate();
											handler.sendMessage(msg);
											return;
										} else {
											list.add(fures.getUrl());
										}
									}
								}
								msg.obj = list;
								msg.what = 1;
							} catch (java.io.IOException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = AppException.io(e);
								handler.sendMessage(msg);
								return;
							} catch (AppException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
								handler.sendMessage(msg);
								return;
							}
							handler.sendMessage(msg);
						}
					}.start();

				}
			}
		});

	}

	@Override
	protected void onResume() {
		// Returning from the camera, the picker or the viewer re-runs loadingData once any result
		// has been added, so newly added paths are decoded into the grid.
		gridAdapter.loadingData();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("picFile", picFile);
	}

	public void takePhoto() {
		String storageState = Environment.getExternalStorageState();
		// The current time in milliseconds names the file, so each shot gets a fresh name.
		picFile = new File(FileUtils.TEMP_IMAGE_SAVEPATH, String.valueOf(System
				.currentTimeMillis()) + ".jpg");
		if ((picFile != null) && (storageState.equals(Environment.MEDIA_MOUNTED))) {
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			Uri imageUri;
			//如果是7.0以上
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				imageUri = FileProvider.getUriForFile(this, "com.almelia.yidudao.fileprovider", picFile);
			} else {
				imageUri = Uri.fromFile(picFile);
			}
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					imageUri);
			// The outcome arrives in onActivityResult under TAKE_PICTURE.
			startActivityForResult(openCameraIntent, TAKE_PICTURE);
		} else {
			UIHelper.ToastMessage(this, "手机无存储或不能访问,不能拍照");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case TAKE_PICTURE:
			// A photo is only added while fewer than MAXPIC paths are selected.
			if (BitmapContainer.selectPicPathLst.size() < BitmapContainer.MAXPIC
					&& resultCode == RESULT_OK) {// 摄影
				// Some cameras ignore EXTRA_OUTPUT and write nothing to picFile; the picture is
				// then taken from the "data" thumbnail extra or, failing that, from the media
				// store.
				if (!picFile.exists() && intent != null) {
					// 相机没有生成文件,需要取到返回的照片进行保存
					Bitmap cameraBitMapData = null;
					if (intent.hasExtra("data")) {
						cameraBitMapData = (Bitmap) intent
								.getParcelableExtra("data");
					} else {
						Uri uri_DCIM = null;
						if (intent.getData() != null) {
							uri_DCIM = intent.getData();
						} else {
							// Without a returned URI the whole external image store is queried,
							// and the DATE_MODIFIED descending order makes the first row the most
							// recently changed image.
							uri_DCIM = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						}
						String DCIMPath = "";
						Cursor cr = getContentResolver().query(
								uri_DCIM, new String[] { MediaStore.Images.Media.DATA }, null, null,
								MediaStore.Images.Media.DATE_MODIFIED
										+ " desc");
						if (cr.moveToFirst()) {
							DCIMPath = cr.getString(cr
									.getColumnIndex(MediaStore.Images.Media.DATA));
						}
						cr.close();
						cameraBitMapData = BitmapFactory
								.decodeFile(DCIMPath);
					}
					// No thumbnail, or a newest picture that does not decode, leaves no photo to add.
					if (cameraBitMapData == null) {
						UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
						break;
					}
					try {
						// 生成文件
						picFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(
								picFile);
						try {
							// The recovered bitmap is written to picFile as JPEG at quality 100,
							// so from here on it is handled like a file the camera wrote itself.
							cameraBitMapData.compress(
									Bitmap.CompressFormat.JPEG, 100,
									fos);
							fos.flush();
						} finally {
							fos.close();
						}
					} catch (IOException e) {
						System.out
								.println(this + "=拍照图片保存发生异常!"
										+ e);
						UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
					}
				} else if (!picFile.exists() && intent == null) {
					// 文件不存在且intent返回对象为空
					break;
				}
				// Only the path is stored here; the bitmap is decoded later by loadingData when
				// onResume runs.
				BitmapContainer.selectPicPathLst.add(picFile
						.getAbsolutePath());
			}
			break;
		}
	}

	/**
	 * Adapter over BitmapContainer.bmpLst plus one add tile, which also owns the thread that
	 * decodes newly selected paths into that list.
	 */
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		private LayoutInflater inflater;
		private int selectedPosition = -1;

		public GridAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// With 3 bitmaps and MAXPIC 6 the count is 4 (three pictures and the add tile); with 6
			// bitmaps it is 6 and the add tile is gone.
			return (BitmapContainer.bmpLst.size() >= BitmapContainer.MAXPIC) ? BitmapContainer.bmpLst
					.size() : BitmapContainer.bmpLst.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public class ViewHolder {
			public ImageView image;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in the tag, so the ImageView lookup happens only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = this.inflater.inflate(
						R.layout.share_image_pub_griditem, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_pub_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The index one past the last bitmap shows the add_pic drawable, decoded afresh on
			// each call.
			if (position == BitmapContainer.bmpLst.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.add_pic));
				if (position == BitmapContainer.MAXPIC) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(BitmapContainer.bmpLst
						.get(position));
			}
			return convertView;
		}

		/**
		 * Created with the adapter in initView on the UI thread, so loadingData's messages run
		 * there: 1 refreshes the grid, -1 shows the error text.
		 */
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					gridAdapter.notifyDataSetChanged();
					break;
				case -1:
					UIHelper.ToastMessage(MyCertPhoto.this, ((AppException) msg.obj).getMessage());
					break;
				}
			}
		};

		public void loadingData() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop runs until currBitmapCnt catches up with the path list, and it
					// sends a refresh after each decoded picture so the grid fills in step by
					// step.
					// One loader at a time: one started while another still decodes waits, then finds
					// nothing left to add.
					synchronized (BitmapContainer.class) {
						while (true) {
							Message msg = handler.obtainMessage();
							if (BitmapContainer.currBitmapCnt == BitmapContainer.selectPicPathLst
									.size()) {
								msg.what = 1;
								handler.sendMessage(msg);
								break;
							}

							try {
								String path = BitmapContainer.selectPicPathLst
										.get(BitmapContainer.currBitmapCnt);
								Bitmap bm = BitmapManager.revitionImageSize(path);
								BitmapContainer.bmpLst.add(bm);
							} catch (IOException e) {
								// The failing path is removed rather than counted, so the same
								// index now names the next path; for paths [a, b, c] with b
								// failing at index 1, the list becomes [a, c] and the next pass
								// decodes c at index 1.
								BitmapContainer.selectPicPathLst
										.remove(BitmapContainer.currBitmapCnt);
								msg.what = -1;
								msg.obj = AppException.io(e);
								e.printStackTrace();
								handler.sendMessage(msg);
								continue;
							}

							// The counter moves only after a bitmap is added, so it equals the
							// number of paths that already have bitmaps and marks where the next
							// pass starts.
							BitmapContainer.currBitmapCnt++;
							msg.what = 1;
							handler.sendMessage(msg);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Bottom sheet offering camera, album or cancel; the constructor shows it at once over the
	 * given parent view.
	 */
	public class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext, View parent) {

			super(mContext);

			View view = View
					.inflate(mContext, R.layout.share_img_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_quickly));

			setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// The background, with focusable and outside-touchable set, lets a touch outside the
			// window or the back key close it.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button bt1 = (Button) view
					.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view
					.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);

			bt1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both source buttons need mounted external storage and create
					// TEMP_IMAGE_SAVEPATH first, since the camera file and the compressed upload
					// copies are written there.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						UIHelper.ToastMessage(MyCertPhoto.this,
								"SD卡未挂载,不能操作照片");
						return;
					}
					File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}
					takePhoto();
					dismiss();
				}
			});

			bt2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						UIHelper.ToastMessage(MyCertPhoto.this,
								"SD卡未挂载,不能操作照片");
						return;
					}
					File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}
					// Whatever the picture selection screen changes is picked up by loadingData
					// when this screen resumes.
					UIHelper.showPictureSelect(MyCertPhoto.this);
					dismiss();
				}
			});
			bt3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		}

	}
}
