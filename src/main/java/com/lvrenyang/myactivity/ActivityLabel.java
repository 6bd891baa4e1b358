/*
 * Hosts a label editor: a DSLabelView page inside layoutLabel holds text, barcode, QR code,
 * picture, line and box items that the user inserts, selects, edits, deletes, saves to files,
 * loads from files and prints. Every fixed control goes through the single onClick switch, which
 * builds dialogs whose positive buttons write straight into the chosen item or page, while
 * onActivityResult finishes the two flows that leave the activity, picture picking and file
 * opening. Selection lives on the items themselves: onItemClick keeps at most one item checked and
 * shows layoutItem while one is, and the edit, delete and hide buttons act on the first checked
 * item. Printing turns the page into command bytes on the UI thread and sends them through the Pos
 * object shared with ActivityMain on its executor.
 */
package com.lvrenyang.myactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lvrenyang.caysnprinter.R;
import com.lvrenyang.io.Pos;
import com.lvrenyang.label.DSItemBarcode;
import com.lvrenyang.label.DSItemBitmap;
import com.lvrenyang.label.DSItemBox;
import com.lvrenyang.label.DSItemHardtext;
import com.lvrenyang.label.DSItemLine;
import com.lvrenyang.label.DSItemQrcode;
import com.lvrenyang.label.DSItemType;
import com.lvrenyang.label.DSItemView;
import com.lvrenyang.label.DSLabelView;
import com.lvrenyang.utils.UriUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Acts as its own click listener for every fixed control; items placed on the page use onItemClick
 * instead.
 */
public class ActivityLabel extends Activity implements OnClickListener{
	/**
	 * Both are copied from ActivityMain's static fields when the activity is constructed, so
	 * printing shares that executor and connection; a later reassignment in ActivityMain is not
	 * seen here.
	 */
	private ExecutorService es = ActivityMain.es;
	private Pos pos = ActivityMain.pos;
	
	/**
	 * The editable page, created in code in onCreate rather than taken from the layout; every item
	 * and page operation goes through it.
	 */
	private DSLabelView mLabelView;
	
	private RelativeLayout layoutLabel;
	private Button btnZoomIn, btnZoomOut, btnZoomFit;
	
	/**
	 * Item action panel: onItemClick shows it while an item is selected, and delete or hide makes
	 * it invisible again.
	 */
	private LinearLayout layoutItem;
	private Button btnItemEdit, btnItemDelete, btnLayoutHide;
	
	private LinearLayout llInsertPlaintext;
	private LinearLayout llInsertPicture;
	private LinearLayout llInsertBarcode;
	private LinearLayout llInsertQrcode;
	private LinearLayout llInsertLine;
	private LinearLayout llInsertBox;
	private LinearLayout llInsertRect;
	
	private ImageButton ibReturn, ibPrint;
	private TextView tvInfo;
	
	private LinearLayout llNew, llOpen, llSave, llPaper, llSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label);

		layoutLabel = findViewById(R.id.layoutLabel);
		// Runs once after the first layout pass. The listener removes itself first, then fits the
		// zoom, because before layout the label view's width and height are still zero and the fit
		// ratio would be meaningless.
		layoutLabel.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
            	layoutLabel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	
            	btnZoomFit.performClick();
            }
        });
		
		mLabelView = new DSLabelView(this);
		
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Leaves 20 pixels around the page inside layoutLabel.
		lParams.setMargins(20, 20, 20, 20);
		mLabelView.setLayoutParams(lParams);
		
		// Initial page; by the argument order the paper dialog passes back, these are width and
		// height in millimetres, horizontal and vertical DPI, and scale.
		mLabelView.setPageSize(48, 72, 203, 203, 10);
		
		layoutLabel.addView(mLabelView);

		btnZoomIn = findViewById(R.id.btnZoomIn);
		btnZoomOut = findViewById(R.id.btnZoomOut);
		btnZoomFit = findViewById(R.id.btnZoomFit);
		
		btnZoomIn.setOnClickListener(this);
		btnZoomOut.setOnClickListener(this);
		btnZoomFit.setOnClickListener(this);

		layoutItem = findViewById(R.id.layoutItem);
		
		btnItemEdit = findViewById(R.id.btnItemEdit);
		btnItemDelete = findViewById(R.id.btnItemDelete);
		btnLayoutHide = findViewById(R.id.btnLayoutHide);
		
		btnItemEdit.setOnClickListener(this);
		btnItemDelete.setOnClickListener(this);
		btnLayoutHide.setOnClickListener(this);
		
		llInsertPlaintext = findViewById(R.id.linearLayoutEditInsertPlaintext);
		llInsertPicture = findViewById(R.id.linearLayoutEditInsertPicture);
		llInsertBarcode = findViewById(R.id.linearLayoutEditInsertBarcode);
		llInsertQrcode = findViewById(R.id.linearLayoutEditInsertQRCode);
		llInsertLine = findViewById(R.id.linearLayoutEditInsertLine);
		llInsertBox = findViewById(R.id.linearLayoutEditInsertBox);
		llInsertRect = findViewById(R.id.linearLayoutEditInsertRectangle);
		
		llInsertPicture.setOnClickListener(this);
		llInsertPlaintext.setOnClickListener(this);
		llInsertBarcode.setOnClickListener(this);
		llInsertQrcode.setOnClickListener(this);
		llInsertLine.setOnClickListener(this);
		llInsertBox.setOnClickListener(this);
		llInsertRect.setOnClickListener(this);
		
		ibReturn = findViewById(R.id.imageButtonEditCaptionReturn);
		ibPrint = findViewById(R.id.imageButtonEditCaptionPrint);
		tvInfo = findViewById(R.id.tvInfo);
		
		ibReturn.setOnClickListener(this);
		ibPrint.setOnClickListener(this);
		
		tvInfo.setText("");
		
		llNew = findViewById(R.id.linearLayoutFileNew);
		llOpen = findViewById(R.id.linearLayoutFileOpen);
		llSave = findViewById(R.id.linearLayoutFileSave);
		llPaper = findViewById(R.id.linearLayoutFilePaperSet);
		llSetting = findViewById(R.id.linearLayoutFileSettings);
		
		llNew.setOnClickListener(this);
		llOpen.setOnClickListener(this);
		llSave.setOnClickListener(this);
		llPaper.setOnClickListener(this);
		llSetting.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id: the insert, file and zoom controls change mLabelView, while the
		// item buttons act on whichever item is checked.
		switch (v.getId()) {
		case R.id.imageButtonEditCaptionReturn:
			this.finish();
			break;
		case R.id.imageButtonEditCaptionPrint:
		{
			// The bytes are built here on the UI thread, where the view and its items live; only
			// the finished array is handed to the worker.
			final byte [] buf = mLabelView.cmdBytes();
			// An unopened port queues nothing and only shows a toast.
			if (pos.GetIO().IsOpened()) {
				es.submit(new Runnable() {
					
					@Override
					public void run() {
						boolean result = false;
						byte[] status = new byte[1];
						// The page is written only after the printer answers a first status query;
						// if that query fails, result stays false and the failure toast is shown.
						if (pos.POS_QueryStatus(status, 3000, 2))
						{
							// Success needs the whole write and a second status answer after it.
							result = pos.GetIO().Write(buf, 0, buf.length) == buf.length
									&& pos.POS_QueryStatus(status, 3000, 2);
						}
						
						final boolean bPrintResult = result;
						// Toasts must be shown on the UI thread, so the worker posts the outcome
						// back.
						ActivityLabel.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), 
				            			bPrintResult ? getResources().getString(R.string.printsucceed) : getResources().getString(R.string.printfailed), 
				            			Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
			}
			else 
			{
				Toast.makeText(getApplicationContext(), 
    					getResources().getString(R.string.printernotconnected), 
    					Toast.LENGTH_SHORT).show();
			}
		}
		break;
		case R.id.linearLayoutEditInsertPlaintext:
		{
			// Single-line text field in a dialog; confirming with an empty entry adds nothing.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText editInputText = new EditText(this);
			editInputText.setSingleLine();
			layout.addView(editInputText);
			
			new AlertDialog.Builder(this).setTitle("请输入文字")
					.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String text = editInputText.getText().toString();
							if (text.length()>0)
							{
								// Every inserted item gets onItemClick so it can later be selected
								// for edit, delete or hide.
								DSItemHardtext itemView = mLabelView.addPageItemHardtext(editInputText.getText().toString());
								itemView.setOnClickListener(onItemClick);
							}
						}
					}).setNegativeButton("取消", null).show();
		}
			break;
		case R.id.linearLayoutEditInsertBarcode:
		{
			// Same dialog as for plain text, but the entry becomes a barcode item.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText editInputText = new EditText(this);
			editInputText.setSingleLine();
			layout.addView(editInputText);
			
			new AlertDialog.Builder(this).setTitle("请输入文字")
					.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String text = editInputText.getText().toString();
							if (text.length()>0)
							{
								DSItemBarcode itemView = mLabelView.addPageItemBarcode(editInputText.getText().toString());
								itemView.setOnClickListener(onItemClick);
							}
						}
					}).setNegativeButton("取消", null).show();
		}
			break;
		case R.id.linearLayoutEditInsertQRCode:
		{
			// Same dialog again; the entry becomes a QR code item.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText editInputText = new EditText(this);
			editInputText.setSingleLine();
			layout.addView(editInputText);
			
			new AlertDialog.Builder(this).setTitle("请输入文字")
					.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String text = editInputText.getText().toString();
							if (text.length()>0)
							{
								DSItemQrcode itemView = mLabelView.addPageItemQrcode(editInputText.getText().toString());
								itemView.setOnClickListener(onItemClick);
							}
						}
					}).setNegativeButton("取消", null).show();
		}
			break;
		case R.id.linearLayoutEditInsertPicture:
		{
			// Picks any image through the system chooser; the result arrives in onActivityResult
			// under REQUEST_CODE_IMAGESELECTED.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_IMAGESELECTED);
		}
			break;
		case R.id.linearLayoutEditInsertLine:
		{
			// Lines and boxes need no input: they are added with the view's defaults and edited
			// afterwards through the item panel.
			DSItemLine itemView = mLabelView.addPageItemLine();
			itemView.setOnClickListener(onItemClick);
		}
			break;
		case R.id.linearLayoutEditInsertBox:
		{
			DSItemBox itemView = mLabelView.addPageItemBox();
			itemView.setOnClickListener(onItemClick);
		}
			break;
		case R.id.linearLayoutFileNew:
		{
			// Offers one template in a spinner; only position 0 has a branch on confirm, so any
			// further entry added to the adapter would close the dialog with no change.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final Spinner spTemplate = new Spinner(this);
			ArrayAdapter<String> adapterTemplate = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item, new String[] {
	                        "模板一：型号标签（48x30）", });
			adapterTemplate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spTemplate.setAdapter(adapterTemplate);
			spTemplate.setSelection(0);
			layout.addView(spTemplate);
			
			new AlertDialog.Builder(this).setTitle("您可以从以下模板创建")
					.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int template = spTemplate.getSelectedItemPosition();
							if (template == 0)
							{
								// Clears the page and sets it to 48 by 30 at scale 1 before adding
								// anything, so the items below land on the new page; the spinner
								// label carries the same 48x30.
								mLabelView.clearPageItems();
								mLabelView.setPageSize(48, 30, 203, 203, 1);
								// Refit after the size change so the new page fills the view.
								btnZoomFit.performClick();
								
								DSItemHardtext itemView = mLabelView.addPageItemHardtext("型号: P58A+ V4.01");
								// The three items share first coordinate 3 and stack down the page
								// at second coordinates 1, 5 and 10.
								itemView.setItemPosition(3, 1);								
								itemView.setOnClickListener(onItemClick);
								
								itemView = mLabelView.addPageItemHardtext("MFG：00");
								itemView.setItemPosition(3, 5);
								itemView.setOnClickListener(onItemClick);
								
								DSItemBarcode itemView1 = mLabelView.addPageItemBarcode("2070114131402120150");
								itemView1.setItemPosition(3, 10);
								itemView1.setBarcodeHeight(5);
								itemView1.setUnitWidth(2);
								itemView1.setOnClickListener(onItemClick);
							}
						}
					}).setNegativeButton("取消", null).show();
		}
			break;
		case R.id.linearLayoutFileOpen:
		{
			// Open and save share one folder under external storage. It is created if missing and
			// then checked again, because mkdirs can fail and the second exists() call decides
			// whether the folder is usable.
			String dir = Environment.getExternalStorageDirectory()
			        + File.separator + "CaysnPrinter" + File.separator + "Template";
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			if (!file.exists()) {
				Toast.makeText(ActivityLabel.this, "文件夹不可用", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(ActivityLabel.this, ActivityFileManager.class);
				intent.putExtra("initial_directory", dir);
				// Request code 4 is matched in onActivityResult, which reads the chosen path from
				// the "extra.filename" extra.
				startActivityForResult(intent, 4);
			}
		}
			break;
		case R.id.linearLayoutFileSave:
		{
			String dir = Environment.getExternalStorageDirectory()
			        + File.separator + "CaysnPrinter" + File.separator + "Template";
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			if (!file.exists()) {
				Toast.makeText(ActivityLabel.this, "文件夹不可用", Toast.LENGTH_SHORT).show();
			} else {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText editInputText = new EditText(this);
				editInputText.setSingleLine();
				// Prefilled default name; the target is dir plus separator plus the entered name,
				// so Template1.xml lands directly in the folder, and an empty name writes nothing.
				editInputText.setText("Template1.xml");
				layout.addView(editInputText);
				
				new AlertDialog.Builder(this).setTitle("请输入文件名")
						.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String text = editInputText.getText().toString();
								if (text.length()>0)
								{
									mLabelView.write(dir + File.separator + text);
								}
							}
						}).setNegativeButton("取消", null).show();
			}
		}
			break;
		case R.id.linearLayoutFilePaperSet:
		{
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			TextView tvPaperWidth = new TextView(this);
			tvPaperWidth.setText("Paper Width (mm)");
			tvPaperWidth.setTextColor(Color.GREEN);
			layout.addView(tvPaperWidth);
			
			final EditText editPaperWidth = new EditText(this);
			editPaperWidth.setSingleLine();
			editPaperWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Prefilled with one decimal, e.g. 48.0 for the initial 48 mm width.
			editPaperWidth.setText(String.format("%.1f", mLabelView.getPageSizeMmw()));
			layout.addView(editPaperWidth);
			
			TextView tvPaperHeight = new TextView(this);
			tvPaperHeight.setText("Paper Height (mm)");
			tvPaperHeight.setTextColor(Color.GREEN);
			layout.addView(tvPaperHeight);
			
			final EditText editPaperHeight = new EditText(this);
			editPaperHeight.setSingleLine();
			editPaperHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
			editPaperHeight.setText(String.format("%.1f", mLabelView.getPageSizeMmh()));
			layout.addView(editPaperHeight);
			
			new AlertDialog.Builder(this).setTitle("请输入纸张尺寸")
					.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String sWidth = editPaperWidth.getText().toString();
							String sHeight = editPaperHeight.getText().toString();
							try 
							{
								// Non-numeric input throws and is swallowed below, and a zero or
								// negative size is skipped, so either leaves the page as it was; a
								// valid size keeps the current DPI and scale and then refits the
								// zoom.
								double mmw = Double.parseDouble(sWidth);
								double mmh = Double.parseDouble(sHeight);
								if (mmw > 0 && mmh > 0)
								{
									mLabelView.setPageSize(mmw, mmh, mLabelView.getPageDpiW(), mLabelView.getPageDpiH(), mLabelView.getPageScale());
									btnZoomFit.performClick();
								}
								
							} catch (Exception e) {}

						}
					}).setNegativeButton("取消", null).show();
		}
			break;
		case R.id.btnZoomIn:
			// Zoom steps multiply the current scale: from 10, in gives 12, and a following out
			// gives 9.6, so one step in and one out do not return to the start.
			mLabelView.setPageScale(mLabelView.getPageScale() * 1.2);
			break;
		case R.id.btnZoomOut:
			mLabelView.setPageScale(mLabelView.getPageScale() * 0.8);
			break;
		case R.id.btnZoomFit:
			// Compares the view's aspect ratio with the page's: a view 600 wide by 1000 high (0.6)
			// against a 48 by 30 page (1.6) is relatively narrower, so the page fits to width;
			// otherwise height is the limit. The double cast stops the view ratio from being cut
			// to an integer.
			if (((double)mLabelView.getWidth()) / mLabelView.getHeight() < 
					mLabelView.getPageSizeMmw() / mLabelView.getPageSizeMmh())
			{
				mLabelView.setPageScaleToFitWidth();
			}
			else
			{
				mLabelView.setPageScaleToFitHeight();
			}					
			break;
		case R.id.btnItemEdit:
		{
			// Acts on the first checked item in page order, and with none checked no dialog opens.
			// Each type branch fills its dialog from the item's current values and writes back
			// only on confirm.
			DSItemView itemView = null;
			List<DSItemView> items = mLabelView.getPageItems();
			for (DSItemView item : items) {
				if (item.isChecked())
				{
					itemView = item;
					break;
				}
			}

			if (itemView != null)
			{
				if (itemView.getItemType() == DSItemType.HARDTEXT)
				{
					final DSItemHardtext item = (DSItemHardtext) itemView;
					
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					final EditText editInputText = new EditText(this);
					editInputText.setSingleLine();
					editInputText.setText(item.getText());
					layout.addView(editInputText);
					
					final Spinner spDirection = new Spinner(this);
					ArrayAdapter<String> adapterDirection = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "旋转0度", "旋转90度", "旋转180度", "旋转270度" });
					adapterDirection.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spDirection.setAdapter(adapterDirection);
					// Direction is stored as 0 to 3 and used directly as the spinner position,
					// while scales 1 to 4 sit one above their position: scale 2 shows at position
					// 1, and position 1 saves back as 2.
					spDirection.setSelection(item.getDirection());
					layout.addView(spDirection);
					
					final Spinner spWidthScale = new Spinner(this);
					ArrayAdapter<String> adapterWidthScale = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "宽x1", "宽x2", "宽x3", "宽x4" });
					adapterWidthScale.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spWidthScale.setAdapter(adapterWidthScale);
					spWidthScale.setSelection(item.getWidthScale() - 1);
					layout.addView(spWidthScale);
					
					final Spinner spHeightScale = new Spinner(this);
					ArrayAdapter<String> adapterHeightScale = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "高x1", "高x2", "高x3", "高x4" });
					adapterHeightScale.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spHeightScale.setAdapter(adapterHeightScale);
					spHeightScale.setSelection(item.getHeightScale() - 1);
					layout.addView(spHeightScale);
					
					new AlertDialog.Builder(this).setTitle("请输入文字")
							.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String mStr = editInputText.getText().toString();
									int nDirection = spDirection.getSelectedItemPosition();
									int nWidthScale = spWidthScale.getSelectedItemPosition() + 1;
									int nHeightScale = spHeightScale.getSelectedItemPosition() + 1;
									
									// An empty text leaves every field unchanged, including the
									// direction and scales chosen in the same dialog.
									if (mStr.length()>0)
									{
										item.setText(mStr);
										item.setDirection(nDirection);
										item.setWidthScale(nWidthScale);
										item.setHeightScale(nHeightScale);
									}
								}
							}).setNegativeButton("取消", null).show();
				}
				else if (itemView.getItemType() == DSItemType.BARCODE)
				{
					final DSItemBarcode item = (DSItemBarcode) itemView;
					
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					TextView tvInputText = new TextView(this);
					tvInputText.setText("请输入文字");
					tvInputText.setTextColor(Color.GREEN);
					layout.addView(tvInputText);
					
					final EditText editInputText = new EditText(this);
					editInputText.setSingleLine();
					editInputText.setText(item.getText());
					layout.addView(editInputText);
					
					final Spinner spDirection = new Spinner(this);
					ArrayAdapter<String> adapterDirection = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "旋转0度", "旋转90度", "旋转180度", "旋转270度" });
					adapterDirection.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spDirection.setAdapter(adapterDirection);
					spDirection.setSelection(item.getDirection());
					layout.addView(spDirection);
					
					final Spinner spUnitWidth = new Spinner(this);
					ArrayAdapter<String> adapterUnitWidth = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "宽x1", "宽x2", "宽x3", "宽x4" });
					adapterUnitWidth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spUnitWidth.setAdapter(adapterUnitWidth);
					// Unit width follows the same one-above-position rule as the text scales.
					spUnitWidth.setSelection(item.getUnitWidth() - 1);
					layout.addView(spUnitWidth);
					
					TextView tvInputHeight = new TextView(this);
					tvInputHeight.setText("请输入条码高度（毫米）");
					tvInputHeight.setTextColor(Color.GREEN);
					layout.addView(tvInputHeight);
					
					final EditText editInputHeight = new EditText(this);
					editInputHeight.setSingleLine();
					editInputHeight.setText(String.format("%.1f", item.getBarcodeHeight()));
					layout.addView(editInputHeight);
					
					new AlertDialog.Builder(this).setTitle("请输入")
							.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String mStr = editInputText.getText().toString();
									int nDirection = spDirection.getSelectedItemPosition();
									int nUnitWidth = spUnitWidth.getSelectedItemPosition() + 1;
									String sHeight = editInputHeight.getText().toString();
									try {
										// A non-numeric height throws and is swallowed; a zero or
										// negative height or an empty text skips all four setters.
										double mmBarcodeHeight = Double.parseDouble(sHeight);
										if (mmBarcodeHeight > 0 && mStr.length()>0)
										{
											item.setText(mStr);
											item.setDirection(nDirection);
											item.setUnitWidth(nUnitWidth);
											item.setBarcodeHeight(mmBarcodeHeight);
										}
									} catch (Exception e) {}
								}
							}).setNegativeButton("取消", null).show();
				}
				else if (itemView.getItemType() == DSItemType.QRCODE)
				{
					final DSItemQrcode item = (DSItemQrcode) itemView;
					
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					TextView tvInputText = new TextView(this);
					tvInputText.setText("请输入文字");
					tvInputText.setTextColor(Color.GREEN);
					layout.addView(tvInputText);
					
					final EditText editInputText = new EditText(this);
					editInputText.setSingleLine();
					editInputText.setText(item.getText());
					layout.addView(editInputText);
					
					final Spinner spDirection = new Spinner(this);
					ArrayAdapter<String> adapterDirection = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "旋转0度", "旋转90度", "旋转180度", "旋转270度" });
					adapterDirection.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spDirection.setAdapter(adapterDirection);
					spDirection.setSelection(item.getDirection());
					layout.addView(spDirection);
					
					final Spinner spUnitWidth = new Spinner(this);
					ArrayAdapter<String> adapterUnitWidth = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "宽x1", "宽x2", "宽x3", "宽x4" });
					adapterUnitWidth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spUnitWidth.setAdapter(adapterUnitWidth);
					spUnitWidth.setSelection(item.getUnitWidth() - 1);
					layout.addView(spUnitWidth);
					
					final Spinner spEcc = new Spinner(this);
					ArrayAdapter<String> adapterEcc = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "纠错L", "纠错M", "纠错Q", "纠错H" });
					adapterEcc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spEcc.setAdapter(adapterEcc);
					// Error-correction levels are stored as 1 to 4 and shown at positions 0 to 3;
					// the version is stored as its position, with position 0 labelled automatic
					// and 1 to 10 matching their positions.
					spEcc.setSelection(item.getEcc() - 1);
					layout.addView(spEcc);
					
					final Spinner spVersion = new Spinner(this);
					ArrayAdapter<String> adapterVersion = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "版本大小：自动", "版本大小：1", "版本大小：2", "版本大小：3", "版本大小：4", "版本大小：5",
			                        "版本大小：6", "版本大小：7", "版本大小：8", "版本大小：9", "版本大小：10", });
					adapterVersion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spVersion.setAdapter(adapterVersion);
					spVersion.setSelection(item.getVersion());
					layout.addView(spVersion);
					
					new AlertDialog.Builder(this).setTitle("请输入")
							.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String mStr = editInputText.getText().toString();
									int nDirection = spDirection.getSelectedItemPosition();
									int nUnitWidth = spUnitWidth.getSelectedItemPosition() + 1;
									int nEcc = spEcc.getSelectedItemPosition() + 1;
									int nVersion = spVersion.getSelectedItemPosition();
									try {
										if (mStr.length() > 0)
										{
											item.setText(mStr);
											item.setDirection(nDirection);
											item.setUnitWidth(nUnitWidth);
											item.setEcc(nEcc);
											item.setVersion(nVersion);
										}
									} catch (Exception e) {}
								}
							}).setNegativeButton("取消", null).show();
				}
				else if (itemView.getItemType() == DSItemType.BITMAP)
				{
					final DSItemBitmap item = (DSItemBitmap) itemView;
					
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					TextView tvInputWidth = new TextView(this);
					tvInputWidth.setText("请输入图片宽度（毫米）");
					tvInputWidth.setTextColor(Color.GREEN);
					layout.addView(tvInputWidth);
					
					final EditText editInputWidth = new EditText(this);
					editInputWidth.setSingleLine();
					editInputWidth.setText(String.format("%.1f", item.getImgWidth()));
					layout.addView(editInputWidth);
					
					TextView tvInputHeight = new TextView(this);
					tvInputHeight.setText("请输入图片高度（毫米）");
					tvInputHeight.setTextColor(Color.GREEN);
					layout.addView(tvInputHeight);
					
					final EditText editInputHeight = new EditText(this);
					editInputHeight.setSingleLine();
					editInputHeight.setText(String.format("%.1f", item.getImgHeight()));
					layout.addView(editInputHeight);
					
					final Spinner spDirection = new Spinner(this);
					ArrayAdapter<String> adapterDirection = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "旋转0度", "旋转90度", "旋转180度", "旋转270度" });
					adapterDirection.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spDirection.setAdapter(adapterDirection);
					spDirection.setSelection(item.getDirection());
					layout.addView(spDirection);
					
					final Spinner spWidthScale = new Spinner(this);
					ArrayAdapter<String> adapterWidthScale = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "宽x1", "宽x2", "宽x3", "宽x4" });
					adapterWidthScale.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spWidthScale.setAdapter(adapterWidthScale);
					spWidthScale.setSelection(item.getWidthScale() - 1);
					layout.addView(spWidthScale);
					
					final Spinner spHeightScale = new Spinner(this);
					ArrayAdapter<String> adapterHeightScale = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "高x1", "高x2", "高x3", "高x4" });
					adapterHeightScale.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spHeightScale.setAdapter(adapterHeightScale);
					spHeightScale.setSelection(item.getHeightScale() - 1);
					layout.addView(spHeightScale);
					
					new AlertDialog.Builder(this).setTitle("请输入")
							.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int nDirection = spDirection.getSelectedItemPosition();
									int nWidthScale = spWidthScale.getSelectedItemPosition() + 1;
									int nHeightScale = spHeightScale.getSelectedItemPosition() + 1;
									String sWidth = editInputWidth.getText().toString();
									String sHeight = editInputHeight.getText().toString();
									try {
										// Both sizes must parse and be positive before any of the
										// five setters runs, so a bad size also discards the
										// direction and scale choices.
										double mmImgWidth = Double.parseDouble(sWidth);
										double mmImgHeight = Double.parseDouble(sHeight);
										if (mmImgWidth > 0 && mmImgHeight > 0)
										{
											item.setImgWidth(mmImgWidth);
											item.setImgHeight(mmImgHeight);
											item.setDirection(nDirection);
											item.setWidthScale(nWidthScale);
											item.setHeightScale(nHeightScale);
										}
									} catch (Exception e) {}
								}
							}).setNegativeButton("取消", null).show();
				}
				else if (itemView.getItemType() == DSItemType.LINE)
				{
					final DSItemLine item = (DSItemLine) itemView;
					
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					TextView tvInputLineLength = new TextView(this);
					tvInputLineLength.setText("请输入线条长度（毫米）");
					tvInputLineLength.setTextColor(Color.GREEN);
					layout.addView(tvInputLineLength);
					
					final EditText editInputLineLength = new EditText(this);
					editInputLineLength.setSingleLine();
					editInputLineLength.setText(String.format("%.1f", item.getLineLength()));
					layout.addView(editInputLineLength);
					
					TextView tvInputLineWidth = new TextView(this);
					tvInputLineWidth.setText("请输入笔画宽度（毫米）");
					tvInputLineWidth.setTextColor(Color.GREEN);
					layout.addView(tvInputLineWidth);
					
					final EditText editInputLineWidth = new EditText(this);
					editInputLineWidth.setSingleLine();
					editInputLineWidth.setText(String.format("%.1f", item.getLineWidth()));
					layout.addView(editInputLineWidth);
					
					TextView tvLineColor = new TextView(this);
					tvLineColor.setText("请选择线条颜色");
					tvLineColor.setTextColor(Color.GREEN);
					layout.addView(tvLineColor);
					
					final Spinner spLineColor = new Spinner(this);
					ArrayAdapter<String> adapterLineColor = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "白色线条", "黑色线条"});
					adapterLineColor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spLineColor.setAdapter(adapterLineColor);
					// The stored line color is used directly as the spinner position, so only
					// values 0 and 1 have an entry.
					spLineColor.setSelection(item.getLineColor());
					layout.addView(spLineColor);
					
					TextView tvLineDegree = new TextView(this);
					tvLineDegree.setText("请选择线条角度");
					tvLineDegree.setTextColor(Color.GREEN);
					layout.addView(tvLineDegree);
					
					final Spinner spLineDegree = new Spinner(this);
					ArrayAdapter<String> adapterLineDegree = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "0", "15", "30", "45", "60", "75", "90", 
			                        "105", "120", "135", "150", "165" });
					adapterLineDegree.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spLineDegree.setAdapter(adapterLineDegree);
					// Degrees map to positions in 15-degree steps: 45 shows at position 3 and
					// saves back as 3 times 15; a stored 50 would show at position 3 and be saved
					// as 45.
					spLineDegree.setSelection(item.getDegree()/15);
					layout.addView(spLineDegree);
					
					new AlertDialog.Builder(this).setTitle("请输入")
							.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int nLineColor = spLineColor.getSelectedItemPosition();
									int nLineDegree = spLineDegree.getSelectedItemPosition() * 15;
									String sWidth = editInputLineWidth.getText().toString();
									String sLength = editInputLineLength.getText().toString();
									try {
										double mmLineWidth = Double.parseDouble(sWidth);
										double mmLineLength = Double.parseDouble(sLength);
										// Width and length must both parse and be positive; color
										// and degree are applied only together with them.
										if (mmLineWidth > 0 && mmLineLength > 0)
										{
											item.setLineColor(nLineColor);
											item.setDegree(nLineDegree);
											item.setLineLength(mmLineLength);
											item.setLineWidth(mmLineWidth);
										}
									} catch (Exception e) {}
								}
							}).setNegativeButton("取消", null).show();
				}
				else if (itemView.getItemType() == DSItemType.BOX)
				{
					final DSItemBox item = (DSItemBox) itemView;
					
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					TextView tvInputBoxWidth = new TextView(this);
					tvInputBoxWidth.setText("请输入方框宽度（毫米）");
					tvInputBoxWidth.setTextColor(Color.GREEN);
					layout.addView(tvInputBoxWidth);
					
					final EditText editInputBoxWidth = new EditText(this);
					editInputBoxWidth.setSingleLine();
					editInputBoxWidth.setText(String.format("%.1f", item.getBoxWidth()));
					layout.addView(editInputBoxWidth);
					
					TextView tvInputBoxHeight = new TextView(this);
					tvInputBoxHeight.setText("请输入方框高度（毫米）");
					tvInputBoxHeight.setTextColor(Color.GREEN);
					layout.addView(tvInputBoxHeight);
					
					final EditText editInputBoxHeight = new EditText(this);
					editInputBoxHeight.setSingleLine();
					editInputBoxHeight.setText(String.format("%.1f", item.getBoxHeight()));
					layout.addView(editInputBoxHeight);
					
					TextView tvInputBorderWidth = new TextView(this);
					tvInputBorderWidth.setText("请输入线条宽度（毫米）");
					tvInputBorderWidth.setTextColor(Color.GREEN);
					layout.addView(tvInputBorderWidth);
					
					final EditText editInputBorderWidth = new EditText(this);
					editInputBorderWidth.setSingleLine();
					editInputBorderWidth.setText(String.format("%.1f", item.getBorderWidth()));
					layout.addView(editInputBorderWidth);
					
					TextView tvLineColor = new TextView(this);
					tvLineColor.setText("请选择线条颜色");
					tvLineColor.setTextColor(Color.GREEN);
					layout.addView(tvLineColor);
					
					final Spinner spLineColor = new Spinner(this);
					ArrayAdapter<String> adapterLineColor = new ArrayAdapter<String>(this,
			                android.R.layout.simple_spinner_item, new String[] {
			                        "白色线条", "黑色线条"});
					adapterLineColor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spLineColor.setAdapter(adapterLineColor);
					// Border color uses the same direct position mapping as the line dialog.
					spLineColor.setSelection(item.getBorderColor());
					layout.addView(spLineColor);
					
					new AlertDialog.Builder(this).setTitle("请输入")
							.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int nLineColor = spLineColor.getSelectedItemPosition();
									String sBoxWidth = editInputBoxWidth.getText().toString();
									String sBoxHeight = editInputBoxHeight.getText().toString();
									String sBorderWidth = editInputBorderWidth.getText().toString();
									try {
										double mmBoxWidth = Double.parseDouble(sBoxWidth);
										double mmBoxHeight = Double.parseDouble(sBoxHeight);
										double mmBorderWidth = Double.parseDouble(sBorderWidth);
										// All three sizes must parse and be positive before
										// anything, the color included, is applied.
										if (mmBoxWidth > 0 && mmBoxHeight > 0 && mmBorderWidth > 0)
										{
											item.setBoxWidth(mmBoxWidth);
											item.setBoxHeight(mmBoxHeight);
											item.setBorderWidth(mmBorderWidth);
											item.setBorderColor(nLineColor);
										}
									} catch (Exception e) {}
								}
							}).setNegativeButton("取消", null).show();
				}
			}
		}
			break;
		case R.id.btnItemDelete:
			// Deletes only the first checked item, and the loop stops right after the deletion
			// rather than going on over the list it just changed. The panel becomes invisible
			// whether or not an item was found.
			List<DSItemView> items = mLabelView.getPageItems();
			for (DSItemView item : items) {
				if (item.isChecked())
				{
					mLabelView.deletePageItem(item);
					break;
				}
			}
			layoutItem.setVisibility(View.INVISIBLE);
			break;
		case R.id.btnLayoutHide:
			// Reuses the items variable declared in the delete case, which compiles because every
			// case shares the switch's scope; giving that case its own braces would break this
			// line.
			items = mLabelView.getPageItems();
			for (DSItemView item : items) {
				if (item.isChecked())
				{
					item.setChecked(false);
					break;
				}
			}
			layoutItem.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Has to stay a final field with a constant initializer, because onActivityResult uses it as a
	 * case label.
	 */
	private final int REQUEST_CODE_IMAGESELECTED = 10;
	/**
	 * Shared by every item on the page. It clears every checked item, the clicked one included,
	 * then restores the clicked item's own state, so after a click at most one item is checked.
	 */
	private OnClickListener onItemClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DSItemView itemView = (DSItemView) v;
			// Read before the clearing loop, which would otherwise overwrite it.
			boolean isChecked = itemView.isChecked();
			List<DSItemView> items = mLabelView.getPageItems();
			for (DSItemView item : items) {
				if (item.isChecked())
				{
					item.setChecked(false);
				}
			}
			// The clicked item keeps whatever checked state it had when the listener ran, so a
			// second click on a checked item can leave it unchecked and hide the panel.
			itemView.setChecked(isChecked);
			
			// The item panel is shown only while an item is selected
			layoutItem.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
		}
	};

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results without data are ignored for both requests.
		if (data != null) {
			switch (requestCode) {
			case REQUEST_CODE_IMAGESELECTED:
			{
				Uri uri = data.getData();
				UriUtils uriUtils = new UriUtils();
				// Resolved to a file path because BitmapFactory.decodeFile takes a path, not a
				// content URI.
				String path = uriUtils.getPath(this, uri);
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first pass only reads the bounds into opts.outWidth without allocating
				// pixels; the flag is cleared again before the real decode.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				opts.inJustDecodeBounds = false;
				
				// Downsample wide images to roughly 1000 pixels across
                if (opts.outWidth > 1000)
        			opts.inSampleSize = opts.outWidth / 1000;
                
                // Example: an image 2500 pixels wide gets inSampleSize 2500 / 1000 = 2 and decodes
                // at about 1250 wide, while one 1999 wide gets 1 and is not reduced. A failed
                // decode returns null and adds nothing.
                Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
                if (bitmap!=null) {
                	DSItemBitmap itemView = mLabelView.addPageItemBitmap(bitmap);
                	itemView.setOnClickListener(onItemClick);
				}
			}
			break;
			
			case 4:
			{
				// Loads the chosen file into the page, then attaches onItemClick to every item so
				// that loaded items get the same selection handling as inserted ones.
				String path = data.getStringExtra("extra.filename");
				mLabelView.read(path);
				List<DSItemView> items = mLabelView.getPageItems();
				for (DSItemView item : items) {
					item.setOnClickListener(onItemClick);
				}
			}
			break;

			default:
				break;
			}
		}
    }
}
