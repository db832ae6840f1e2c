/*
 * Runs a screen for managing top-level document folders and, for the selected folder, a nested
 * tree of subfolder and file entries, with an embedded HTTP upload server. The folder list comes
 * from the "folderlist" intent extra, and the tree entries are loaded per folder into the flat
 * list items. Every edit first changes selectedFolder, selectedItem, items or folderList, then
 * rebuilds the affected panels through the set* methods, and raises resultFolders or
 * resultDocuments as a dirty flag. Uploads arrive on the handler, which inserts the new file at
 * the top of the tree. onSave stops the server and writes only what is marked dirty.
 */
package com.quanovia.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class EditDocuments extends Activity {
	private Context context;
	private FolderList folderList;

	/**
	 * Stays null only when the HttpServer constructor throws; every use below checks for null
	 * before touching it.
	 */
	private HttpServer httpServer;
	/**
	 * Tree entries in display order; nesting is given by each entry's level, starting at 1, with a
	 * subtree being an entry plus the following entries of greater level.
	 */
	private ArrayList<DocumentList.Document> items = new ArrayList<>();
	private float density = 1;
	private int newFolderId = 1000900;
	private int newItemId = 1000901;

	/**
	 * Index into folderList; code compares it against folderList.size() before use because the
	 * list can be empty.
	 */
	private int selectedFolder = 0;
	private int selectedItem = 0;

	/**
	 * Set to 1 by any folder add, move, rename or delete; onSave uses it both to decide whether to
	 * save the folder list and as the result code.
	 */
	private int resultFolders = RESULT_CANCELED;		// 保存结果
	/**
	 * Also set by tree moves, adds, renames and deletes; setFolderItems resets it to 0 after
	 * loading a folder.
	 */
	private int resultDocuments = 0;					// HTTP 上传文件时置 1

	/**
	 * Black when enabled and light gray when disabled, so setEnabled(false) on an operator grays
	 * it out.
	 */
	private ColorStateList cslBlack = new ColorStateList(
			new int[][] { {android.R.attr.state_enabled}, {-android.R.attr.state_enabled} },
			new int[] { 0xFF000000, 0xFFCCCCCC });

	/**
	 * Used for the selected folder or tree entry.
	 */
	ColorStateList cslBlue = new ColorStateList(
			new int[][] { {android.R.attr.state_enabled}, {-android.R.attr.state_enabled} },
			new int[] { 0xFF0000FF, 0xFFCCCCCC });

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.setDefaultTypeface(this);
		// Called before inflating the layout so the density override below is in the metrics and
		// the density field is filled for padding.
		getResources();
		setContentView(R.layout.edit_documents);

		// StatusBar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(0xFFEEEEEE);
		getWindow().setNavigationBarColor(0xFFEEEEEE);
		// Read-modify-write keeps the existing flags and only adds the light status bar flag,
		// which gives dark status icons on the light bar.
		int uiFlags = getWindow().getDecorView().getSystemUiVisibility();
		uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		getWindow().getDecorView().setSystemUiVisibility(uiFlags);

		// Created on the main thread, so messages the upload server sends are handled on the UI
		// thread where views can be rebuilt.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// msg.obj carries the uploaded file name; the extension is cut for the display
				// name, e.g. "notes.pdf" shows as "notes", while ".cfg" keeps its full name since
				// pos is 0.
				if (msg.what == 291) {		// 上传文件完成
					String filename = msg.obj.toString();
					int pos = filename.lastIndexOf('.');
					if (pos > 0)
						filename = filename.substring(0, pos);
					// 列表第一位插入，并设置为当前选择项，更新列表
					items.add(0,
							new DocumentList.Document(false, 1, filename, msg.obj.toString()));
					// The upload becomes a level 1 file entry at the top of the tree and is
					// selected.
					selectedItem = 0;
					setTreeView();
					setTreeOperators();
					// Marks the tree dirty so the .idx file is written on save or on a folder
					// switch.
					resultDocuments = 1;
				}
			}
		};
		try {
			// Listens on port 8888 and reports finished uploads through handler.
			httpServer = new HttpServer(this, 8888, handler);
			httpServer.start();
			String webpage = Utils.loadAssetTxt(this, "document_upload.html");
			httpServer.setHTML(webpage);
		} catch (IOException e) {
			e.printStackTrace();
		}

		context = this;
		// The caller must put the folder list in the intent under "folderlist".
		folderList = (FolderList)getIntent().getSerializableExtra("folderlist");

		// Order matters: items are loaded for folder 0 first, the folder grid then points the
		// server at that folder, and the tree panels read items and selectedItem last.
		setFolderItems();
		setRootFolders();
		setRootOperators();
		setSelectedFolder();
		setTreeView();
		setTreeOperators();

		TextView textView = findViewById(R.id.textview2);
		Utils.justifyTextView(textView);
	}

	//*******************************************************************************************
	// 按屏幕 xdpi 重新设定显示密度
	@Override
	public Resources getResources() {
		// Replaces the system density with one rounded from the horizontal dpi to a multiple of
		// 40, e.g. xdpi 403.4 gives (int)(10.085 + 0.5) = 10, densityDpi 400, density 2.5.
		Resources res = super.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		int dpi = (int) (metrics.xdpi / 40.0f + 0.5);
		metrics.densityDpi = dpi * 40;
		metrics.scaledDensity = metrics.density = metrics.densityDpi / 160.0f;
		// Cached for the padding computed in setRootFolders and setTreeView.
		density = metrics.density;
		return res;
	}

	//*******************************************************************************************
	@Override
	protected void onStart() {
		super.onStart();
		Lifecycle.onStart(this);
	}

	//*******************************************************************************************
	@Override
	protected void onStop() {
		super.onStop();
		Lifecycle.onStop(this);
	}

	//*******************************************************************************************
	// 按后退键强制退出
	public void onBack(View v) {
		// Stopping and joining the server thread frees the port before the screen closes.
		if (httpServer != null) {	// 端口被占用时上传服务未能启动
			httpServer.setAlive(false);
			try {
				httpServer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Discards edits: nothing is saved and the caller gets RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}

	//*******************************************************************************************
	// 系统后退键等方式退出时也停止上传服务，释放端口
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers exits that skip onBack and onSave; after those the server has already been told
		// to stop.
		if (httpServer != null) {	// 端口被占用时上传服务未能启动
			httpServer.setAlive(false);
			try {
				httpServer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	//*******************************************************************************************
	// 保存添加的文件夹
	public void onSave(View v) {
		// The server is stopped first so no upload can change items while it is being written.
		if (httpServer != null) {	// 端口被占用时上传服务未能启动
			httpServer.setAlive(false);
			try {
				httpServer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (resultFolders == 1)
			folderList.saveFolders(this);
		if (resultDocuments == 1)
			saveDocuments();
		// Tree-only changes still return RESULT_CANCELED, since only resultFolders is used as the
		// code.
		setResult(resultFolders);
		finish();
	}

	//*******************************************************************************************
	// 保存文件结构
	private void saveDocuments() {
		try {
			// The index lives at pdf/<folder>.idx under the app's external files directory, one
			// line per tree entry in display order.
			String pathname = getExternalFilesDir(null) + "/pdf";
			File path = new File(pathname);
			if (!path.exists())
				path.mkdir();
			// Assumes selectedFolder points at an existing folder.
			String folder = folderList.get(selectedFolder).name;
			File myfile = new File(pathname + "/" + folder + ".idx");
			// FileWriter then truncates, so the file is always rewritten from scratch.
			myfile.createNewFile();
			FileWriter fwriter = new FileWriter(myfile);
			for (int i = 0; i < items.size(); ++i) {
				DocumentList.Document item = items.get(i);
				// Folder line: kind, level, display name, file field.
				if (item.folder == true)		// "folder,level,子文件夹显示名,子文件夹名"
					fwriter.write(String.format("folder,%d,%s,%s\n",
							item.level, item.name, item.file));
				else {
					// PDF entries also carry their four crop bounds with three decimals, in the
					// order x0, x1, y0, y1.
					if (item.file.endsWith(".pdf"))		// "file,level,文件显示名,文件名,left,right,top,bottom"
						fwriter.write(String.format("file,%d,%s,%s,%.3f,%.3f,%.3f,%.3f\n",
								item.level, item.name, item.file, item.pdfx0, item.pdfx1, item.pdfy0, item.pdfy1));
					else			// "file,level,文件显示名,文件名"
						fwriter.write(String.format("file,%d,%s,%s\n",
								item.level, item.name, item.file));
				}
			}
			fwriter.flush();
			fwriter.close();
		} catch (IOException e) {
			// Errors are only printed; the dirty flag is left as the caller set it.
			e.printStackTrace();
		}
	}

	//*******************************************************************************************
	protected void setServerFolder() {
		// With no folders there is nothing to point the server at.
		if (selectedFolder < folderList.size()) {
			String folder = folderList.get(selectedFolder).name;
			// Uploads go to this folder until the selection changes.
			if (httpServer != null) httpServer.setPathname(folder);

			// Creates pdf/<folder> so the upload directory exists before any file arrives.
			String pathname = getExternalFilesDir(null) + "/pdf/" + folder;
			File path = new File(pathname);
			if (!path.exists())
				path.mkdir();
		}
	}

	//*******************************************************************************************
	protected void setRootFolders() {
		TableLayout tableLayout = findViewById(R.id.table_layout1);
		// The grid is rebuilt from scratch on every call so colors and listeners match the current
		// selection.
		tableLayout.removeAllViews();

		// 3 dp rounded to pixels.
		int pad = (int)(3 * density + 0.5);
		// Three folders per row; with 7 folders rows start at 0, 3 and 6, and the last row has one
		// filled cell.
		for (int i = 0; i < folderList.size(); i += 3) {
			TextView view1 = new TextView(this);	// 列1
			view1.setTextSize(18);
			view1.setText(folderList.get(i).name);
			view1.setGravity(Gravity.CENTER_VERTICAL);
			view1.setPadding(pad, pad, 0, pad);
			Drawable image1 = getDrawable(R.drawable.folder);
			// Icon drawn at 20/24 of its intrinsic size.
			image1.setBounds(0, 0, image1.getIntrinsicWidth() * 20 / 24, image1.getIntrinsicHeight() * 20 / 24);
			view1.setCompoundDrawables(image1, null, null, null);
			if (i == selectedFolder) {
				DrawableCompat.setTintList(image1, cslBlue);
				view1.setTextColor(cslBlue);
			}
			else {
				DrawableCompat.setTintList(image1, cslBlack);
				view1.setTextColor(cslBlack);
			}
			// The listener keeps the folder index, which stays valid because the grid is rebuilt
			// after every reorder.
			view1.setOnClickListener(new ClickFolder(i));

			// Added to the row even when empty so each row keeps three columns.
			TextView view2 = new TextView(this);	// 列2
			if (i + 1 < folderList.size()) {
				view2.setTextSize(18);
				view2.setText(folderList.get(i + 1).name);
				view2.setGravity(Gravity.CENTER_VERTICAL);
				view2.setPadding(0, pad, 0, pad);
				Drawable image2 = getDrawable(R.drawable.folder);
				image2.setBounds(0, 0, image2.getIntrinsicWidth() * 20 / 24, image2.getIntrinsicHeight() * 20 / 24);
				view2.setCompoundDrawables(image2, null, null, null);
				if (i + 1 == selectedFolder) {
					DrawableCompat.setTintList(image2, cslBlue);
					view2.setTextColor(cslBlue);
				}
				else {
					DrawableCompat.setTintList(image2, cslBlack);
					view2.setTextColor(cslBlack);
				}
				view2.setOnClickListener(new ClickFolder(i + 1));
			}

			TextView view3 = new TextView(this);	// 列3
			if (i + 2 < folderList.size()) {
				view3.setTextSize(18);
				view3.setText(folderList.get(i + 2).name);
				view3.setGravity(Gravity.CENTER_VERTICAL);
				view3.setPadding(0, pad, pad, pad);
				Drawable image3 = getDrawable(R.drawable.folder);
				image3.setBounds(0, 0, image3.getIntrinsicWidth() * 20 / 24, image3.getIntrinsicHeight() * 20 / 24);
				view3.setCompoundDrawables(image3, null, null, null);
				if (i + 2 == selectedFolder) {
					DrawableCompat.setTintList(image3, cslBlue);
					view3.setTextColor(cslBlue);
				}
				else {
					DrawableCompat.setTintList(image3, cslBlack);
					view3.setTextColor(cslBlack);
				}
				view3.setOnClickListener(new ClickFolder(i + 2));
			}

			TableRow tableRow = new TableRow(this);
			tableRow.addView(view1);
			tableRow.addView(view2);
			tableRow.addView(view3);
			// i steps by 3, so i % 2 alternates per row: rows starting at 0, 3, 6, 9 give 0, 1, 0,
			// 1, shading every second row.
			if (i % 2 == 1)
				tableRow.setBackgroundColor(0xFFF7F7F7);
			tableLayout.addView(tableRow);
		}
		// Every rebuild also repoints the upload server at the selected folder.
		setServerFolder();
	}

	//*******************************************************************************************
	protected void setRootOperators() {
		LinearLayout operators = findViewById(R.id.root_operators);
		operators.removeAllViews();

		TextView view = new TextView(this);			// 创建文件夹
		view.setTextSize(18);
		view.setText("新建");
		view.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon = getDrawable(R.drawable.folder_new);
		icon.setBounds(0, 0, icon.getIntrinsicWidth() * 20 / 24, icon.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon, cslBlack);
		view.setCompoundDrawables(icon, null, null, null);
		view.setTextColor(cslBlack);
		view.setOnClickListener(new ClickAdd(true));

		TextView view2 = new TextView(this);		// 前移文件夹
		view2.setTextSize(18);
		view2.setText("前移");
		view2.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon2 = getDrawable(R.drawable.backward2);
		icon2.setBounds(0, 0, icon2.getIntrinsicWidth() * 20 / 24, icon2.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon2, cslBlack);
		view2.setCompoundDrawables(icon2, null, null, null);
		view2.setTextColor(cslBlack);
		// A disabled operator gets no listener and shows gray; moving forward needs a folder
		// before the selected one.
		if (folderList.size() == 0 || selectedFolder == 0)
			view2.setEnabled(false);
		else
			view2.setOnClickListener(new ClickMove(true, 0));

		TextView view3 = new TextView(this);		// 后移文件夹
		view3.setTextSize(18);
		view3.setText("后移");
		view3.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon3 = getDrawable(R.drawable.forward);
		icon3.setBounds(0, 0, icon3.getIntrinsicWidth() * 20 / 24, icon3.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon3, cslBlack);
		view3.setCompoundDrawables(icon3, null, null, null);
		view3.setTextColor(cslBlack);
		// Moving back needs a folder after the selected one.
		if (folderList.size() == 0 || selectedFolder + 1 == folderList.size())
			view3.setEnabled(false);
		else
			view3.setOnClickListener(new ClickMove(true, 1));

		TextView view4 = new TextView(this);		// 编辑文件夹名称
		view4.setTextSize(18);
		view4.setText("命名");
		view4.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon4 = getDrawable(R.drawable.edit);
		// The edit icon is narrowed to 18/24 of its width.
		icon4.setBounds(0, 0, icon4.getIntrinsicWidth() * 18 / 24, icon4.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon4, cslBlack);
		view4.setCompoundDrawables(icon4, null, null, null);
		view4.setTextColor(cslBlack);
		if (folderList.size() == 0)
			view4.setEnabled(false);
		else
			view4.setOnClickListener(new ClickRename(this, true));

		TextView view5 = new TextView(this);		// 删除文件夹
		view5.setTextSize(18);
		view5.setText("删除");
		view5.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon5 = getDrawable(R.drawable.delete);
		icon5.setBounds(0, 0, icon5.getIntrinsicWidth() * 20 / 24, icon5.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon5, cslBlack);
		view5.setCompoundDrawables(icon5, null, null, null);
		view5.setTextColor(cslBlack);
		if (folderList.size() == 0)
			view5.setEnabled(false);
		else
			view5.setOnClickListener(new ClickDelete(this, true));

		// One shared params object: zero width with weight 1 makes the blank views split the spare
		// width evenly between the operators.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
		layoutParams.weight = 1;
		View blank1 = new View(this);
		blank1.setLayoutParams(layoutParams);
		View blank2 = new View(this);
		blank2.setLayoutParams(layoutParams);
		View blank3 = new View(this);
		blank3.setLayoutParams(layoutParams);
		View blank4 = new View(this);
		blank4.setLayoutParams(layoutParams);

		operators.addView(view);
		operators.addView(blank1);
		operators.addView(view2);
		operators.addView(blank2);
		operators.addView(view3);
		operators.addView(blank3);
		operators.addView(view4);
		operators.addView(blank4);
		operators.addView(view5);
	}

	//*******************************************************************************************
	// 工作目录的文件树
	protected void setTreeView() {
		TableLayout tableLayout = findViewById(R.id.table_layout2);
		// Cleared first, so with no folder the tree shows empty.
		tableLayout.removeAllViews();
		if (selectedFolder < folderList.size()) {		// 如果没有文件夹，则文件树为空
			int pad = (int)(3 * density + 0.5);
			for (int i = 0; i < items.size(); ++i) {
				DocumentList.Document item = items.get(i);
				TextView view = new TextView(this);	// 列1
				view.setTextSize(18);
				view.setText(item.name);
				view.setGravity(Gravity.CENTER_VERTICAL);
				// Indents 16 dp per level beyond the first, e.g. level 3 starts at pad plus 32 dp.
				view.setPadding(pad + Utils.dpToPx(16) * (item.level - 1), pad, 0, pad);
				Drawable image = getDrawable(item.folder ? R.drawable.folder : R.drawable.file);
				image.setBounds(0, 0, image.getIntrinsicWidth() * 20 / 24, image.getIntrinsicHeight() * 20 / 24);
				view.setCompoundDrawables(image, null, null, null);
				if (i == selectedItem) {
					DrawableCompat.setTintList(image, cslBlue);
					view.setTextColor(cslBlue);
				}
				else {
					DrawableCompat.setTintList(image, cslBlack);
					view.setTextColor(cslBlack);
				}
				// The entry index is captured; tree views are rebuilt after every change, so
				// indexes match items.
				view.setOnClickListener(new ClickItem(i));

				TableRow tableRow = new TableRow(this);
				tableRow.addView(view);
				// Shades every second entry.
				if (i % 2 == 1)
					tableRow.setBackgroundColor(0xFFF7F7F7);
				tableLayout.addView(tableRow);
			}
		}
	}

	//*******************************************************************************************
	// 更新工作目录
	protected void setSelectedFolder() {
		// Header row showing the selected folder name and the server's address.
		LinearLayout layout = findViewById(R.id.selected_folder);
		layout.removeAllViews();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
		layoutParams.weight = 1;

		View blank1 = new View(this);
		blank1.setLayoutParams(layoutParams);
		View blank2 = new View(this);
		blank2.setLayoutParams(layoutParams);

		TextView view1 = new TextView(this);		// 文件夹名称
		view1.setTextSize(18);
		view1.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon1 = getDrawable(R.drawable.folder);
		icon1.setBounds(0, 0, icon1.getIntrinsicWidth() * 20 / 24, icon1.getIntrinsicHeight() * 20 / 24);
		view1.setCompoundDrawables(icon1, null, null, null);
		DrawableCompat.setTintList(icon1, cslBlack);
		view1.setTextColor(cslBlack);

		TextView view2 = new TextView(this);		// ip:port
		view2.setTextSize(18);
		view2.setGravity(Gravity.CENTER_VERTICAL);
		view2.setTextColor(cslBlue);
		// Left blank when the upload server could not be created.
		if (httpServer != null) view2.setText(httpServer.getIpPort());
		view2.setTypeface(Typeface.create("monospace", Typeface.NORMAL)); // 等宽字体

		layout.addView(view1);
		layout.addView(blank1);
		layout.addView(view2);
		if (selectedFolder < folderList.size())
			view1.setText(folderList.get(selectedFolder).name);
		else
			view1.setEnabled(false);
	}

	//*******************************************************************************************
	// 更新工作目录的操作项
	protected void setTreeOperators() {
		LinearLayout layout = findViewById(R.id.operators);
		layout.removeAllViews();

		TextView view = new TextView(this);
		view.setTextSize(18);
		view.setText("新建");
		view.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon1 = getDrawable(R.drawable.folder_new);
		icon1.setBounds(0, 0, icon1.getIntrinsicWidth() * 20 / 24, icon1.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon1, cslBlack);
		view.setCompoundDrawables(icon1, null, null, null);
		view.setTextColor(cslBlack);
		// Adds a subfolder entry to the tree rather than a top-level folder.
		view.setOnClickListener(new ClickAdd(false));

		TextView view2 = new TextView(this);
		view2.setTextSize(18);
		view2.setText("上移");
		view2.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon2 = getDrawable(R.drawable.upward);
		// Arrow icons are drawn at 16/24 of their width.
		icon2.setBounds(0, 0, icon2.getIntrinsicWidth() *16 / 24, icon2.getIntrinsicHeight() *20 / 24);
		DrawableCompat.setTintList(icon2, cslBlack);
		view2.setCompoundDrawables(icon2, null, null, null);
		view2.setTextColor(cslBlack);
		// A dry run of moveFolderItems with doit false, so each move button is enabled only when
		// the same call with doit true would move something.
		if (items.size() == 0 || !moveFolderItems(0, false))
			view2.setEnabled(false);
		else
			view2.setOnClickListener(new ClickMove(false, 0));

		TextView view3 = new TextView(this);
		view3.setTextSize(18);
		view3.setText("下移");
		view3.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon3 = getDrawable(R.drawable.downward);
		icon3.setBounds(0, 0, icon3.getIntrinsicWidth() * 16 / 24, icon3.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon3, cslBlack);
		view3.setCompoundDrawables(icon3, null, null, null);
		view3.setTextColor(cslBlack);
		if (items.size() == 0 || !moveFolderItems(1, false))
			view3.setEnabled(false);
		else
			view3.setOnClickListener(new ClickMove(false, 1));

		TextView view4 = new TextView(this);
		view4.setTextSize(18);
		view4.setText("左移");
		view4.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon4 = getDrawable(R.drawable.double_arrow_left);
		icon4.setBounds(0, 0, icon4.getIntrinsicWidth() * 16 / 24, icon4.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon4, cslBlack);
		view4.setCompoundDrawables(icon4, null, null, null);
		view4.setTextColor(cslBlack);
		if (items.size() == 0 || !moveFolderItems(2, false))
			view4.setEnabled(false);
		else
			view4.setOnClickListener(new ClickMove(false, 2));

		TextView view5 = new TextView(this);
		view5.setTextSize(18);
		view5.setText("右移");
		view5.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon5 = getDrawable(R.drawable.double_arrow_right);
		icon5.setBounds(0, 0, icon5.getIntrinsicWidth() * 16 / 24, icon5.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon5, cslBlack);
		view5.setCompoundDrawables(icon5, null, null, null);
		view5.setTextColor(cslBlack);
		if (items.size() == 0 || !moveFolderItems(3, false))
			view5.setEnabled(false);
		else
			view5.setOnClickListener(new ClickMove(false, 3));

		TextView view6 = new TextView(this);
		view6.setTextSize(18);
		view6.setText("命名");
		view6.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon6 = getDrawable(R.drawable.edit);
		icon6.setBounds(0, 0, icon6.getIntrinsicWidth() * 18 / 24, icon6.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon6, cslBlack);
		view6.setCompoundDrawables(icon6, null, null, null);
		view6.setTextColor(cslBlack);
		if (items.size() == 0)
			view6.setEnabled(false);
		else
			view6.setOnClickListener(new ClickRename(this, false));

		TextView view7 = new TextView(this);
		view7.setTextSize(18);
		view7.setText("删除");
		view7.setGravity(Gravity.CENTER_VERTICAL);
		Drawable icon7 = getDrawable(R.drawable.delete);
		icon7.setBounds(0, 0, icon7.getIntrinsicWidth() * 20 / 24, icon7.getIntrinsicHeight() * 20 / 24);
		DrawableCompat.setTintList(icon7, cslBlack);
		view7.setCompoundDrawables(icon7, null, null, null);
		view7.setTextColor(cslBlack);
		if (items.size() == 0)
			view7.setEnabled(false);
		else
			view7.setOnClickListener(new ClickDelete(this, false));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
		layoutParams.weight = 1;
		View blank1 = new View(this);
		blank1.setLayoutParams(layoutParams);
		View blank2 = new View(this);
		blank2.setLayoutParams(layoutParams);
		View blank3 = new View(this);
		blank3.setLayoutParams(layoutParams);
		View blank4 = new View(this);
		blank4.setLayoutParams(layoutParams);
		View blank5 = new View(this);
		blank5.setLayoutParams(layoutParams);
		View blank6 = new View(this);
		blank6.setLayoutParams(layoutParams);

		layout.addView(view);
		layout.addView(blank1);
		layout.addView(view2);
		layout.addView(blank2);
		layout.addView(view3);
		layout.addView(blank3);
		layout.addView(view4);
		layout.addView(blank4);
		layout.addView(view5);
		layout.addView(blank5);
		layout.addView(view6);
		layout.addView(blank6);
		layout.addView(view7);
	}

	//*******************************************************************************************
	protected void setFolderItems() {
		// Replaces items with the loaded list of the selected folder.
		if (selectedFolder >= 0 && selectedFolder < folderList.size())
			items = DocumentList.loadDocuments(this, folderList.get(selectedFolder).name);
		else
			items.clear();
		// A freshly loaded tree is clean, and selection goes back to the top entry.
		resultDocuments = 0;
		selectedItem = 0;
	}

	//*******************************************************************************************
	// 移动文件和文件夹
	protected boolean moveFolderItems(int orient, boolean doit) {
		int prev, tail;
		int num = items.size();
		if (selectedItem >= 0 && selectedItem < num) {
			boolean folder = items.get(selectedItem).folder;
			int level = items.get(selectedItem).level;
			if (orient == 0) {								// 向上移动
				prev = selectedItem - 1;
				// Skips back over the previous sibling's children to that sibling, e.g. levels
				// [1,2,2,1] with entry 3 selected stop at 0.
				while (prev >= 0 && items.get(prev).level > level)
					--prev;
				// No move when nothing precedes, or when the entry right before is shallower,
				// meaning the selection is the first child of its parent.
				if (prev == -1 ||
						(prev == selectedItem - 1 && items.get(prev).level < level))
					return false;
				// tail ends the selected subtree, exclusive.
				tail = selectedItem + 1;
				while (tail < num && items.get(tail).level > level)
					++tail;
				if (doit)
					swapFolderItems(true, prev, selectedItem, tail);
				return true;
			}
			else if (orient == 1) {							// 向下移动
				int head = selectedItem;
				tail = selectedItem + 1;
				while (tail < num && items.get(tail).level > level)
					++tail;
				// No move when the subtree reaches the end or the next entry is shallower, meaning
				// the selection is its parent's last child.
				if (tail == num || items.get(tail).level < level)
					return false;
				// Here prev marks the end of the next sibling's subtree.
				prev = tail + 1;
				while (prev < num && items.get(prev).level > level)
					++prev;
				if (doit)
					swapFolderItems(false, head, tail, prev);
				return true;
			}
			else if (orient == 2) {							// 向左缩进
				// Walks back to the nearest shallower entry, which is the parent.
				prev = selectedItem - 1;
				while (prev >= 0 && items.get(prev).level >= level)
					--prev;
				// The parent must be a folder exactly one level up; level 1 entries find no parent
				// and cannot move left.
				if (prev < 0 || items.get(prev).folder == false || items.get(prev).level + 1 != level)
					return false;
				if (doit) {
					tail = selectedItem + 1;
					while (tail < num && items.get(tail).level > level)
						++tail;
					// The whole subtree loses one level.
					subFolderItems(false, selectedItem, tail);
					// level still holds the old value, so this scans past the moved subtree and
					// its former later siblings with their children.
					prev = selectedItem + 1;
					while (prev < num && items.get(prev).level >= level)
						++prev;
					// The outdented block moves after its former siblings to follow its old
					// parent, e.g. levels A1, x2, y2, B1 with x selected become A, y, x, B, with x
					// at level 1 and selected at 2.
					if (tail < prev)
						swapFolderItems(false, selectedItem, tail, prev);
				}
				return true;
			}
			else {											// 向右缩进，限3级文件夹
				// Finds the previous sibling, skipping its children.
				prev = selectedItem - 1;
				while (prev >= 0 && items.get(prev).level > level)
					--prev;
				tail = selectedItem + 1;
				boolean sub = false;
				// Depth limit: a level 3 entry or a level 2 folder cannot go deeper, and the same
				// is checked for every entry in the subtree.
				if (level == 3 || (folder && level == 2))
					sub = true;
				while (tail < num) {
					int lvl = items.get(tail).level;
					if (lvl <= level)
						break;
					if (lvl == 3 || (items.get(tail).folder && lvl == 2))
						sub = true;
					++tail;
				}

				// The previous sibling must be a folder at the same level; when the selection is a
				// first child, prev lands on the shallower parent and fails here.
				if (prev < 0 || items.get(prev).folder == false || items.get(prev).level != level || sub)
					return false;
				if (doit)
					subFolderItems(true, selectedItem, tail);
				return true;
			}
		}
		// Reached with an out-of-range selection, including an empty tree.
		return false;
	}

	//*******************************************************************************************
	// 同级文件夹和文件项交换位置
	protected void swapFolderItems(boolean prevTail, int prev, int head, int tail) {
		int num = items.size();
		ArrayList<DocumentList.Document> swapItems = new ArrayList<>();
		int i;
		for (i = 0; i < prev; ++i)
			swapItems.add(items.get(i));
		for (i = head; i < tail; ++i)
			swapItems.add(items.get(i));
		for (i = prev; i < head; ++i)
			swapItems.add(items.get(i));
		for (i = tail; i < num; ++i)
			swapItems.add(items.get(i));
		// items is replaced, not edited in place.
		items = swapItems;
		// For upward moves the selected block is [head,tail) and now starts at prev.
		if (prevTail == true)
			selectedItem = prev;		// 上移时选中项保持位置
		else
			selectedItem = prev + tail - head;	// 下移时选中项位置改变
	}

	//*******************************************************************************************
	// 修改文件夹级别
	protected void subFolderItems(boolean increase, int from, int to) {
		int size = items.size();
		int i= from;
		// Changes levels in place on [from, to), stopping at the list end.
		while (i < to && i < size) {
			if (increase)
				++items.get(i).level;
			else
				--items.get(i).level;
			++i;
		}
	}

	//*******************************************************************************************
	// 点选文件夹，更新界面
	class ClickFolder implements View.OnClickListener {
		private final int index;

		ClickFolder(int i) {
			this.index = i;
		}

		public void onClick(View v) {
			// Clicking the current folder does nothing.
			if (selectedFolder != index) {
				// setFolderItems below discards items, so unsaved tree edits are written first.
				if (resultDocuments == 1) {		// 切换文件夹自动保存当前文件结构
					saveDocuments();
					resultDocuments = 0;
				}

				// Selection must change before the rebuilds, and items must be reloaded before the
				// tree panels read them.
				selectedFolder = index;
				setRootFolders();	// 包含 setServerFolder()
				setRootOperators();
				setSelectedFolder();
				setFolderItems();
				setTreeView();
				setTreeOperators();
			}
		}
	}

	//*******************************************************************************************
	// 点选文件树文件夹或项目，更新界面
	class ClickItem implements View.OnClickListener {
		private final int index;

		ClickItem(int i) {
			this.index = i;
		}

		public void onClick(View v) {
			// Only the selection changes, so only the tree and its operators are rebuilt.
			if (selectedItem != index) {
				selectedItem = index;
				setTreeView();
				setTreeOperators();
			}
		}
	}

	//*******************************************************************************************
	// 前移后移文件夹或文件项，更新界面
	class ClickMove implements View.OnClickListener {
		private final boolean folder;
		/**
		 * Folder moves use only 0 and 1.
		 */
		private final int orient;	// 0-上移/前移, 1-下移/后移, 2-左移, 3-右移

		ClickMove(boolean folder, int orient) {
			this.folder = folder;
			this.orient = orient;
		}

		public void onClick(View v) {
			if (folder == true) {				// 移动文件夹
				// The selected folder swaps with its neighbor and the selection follows it.
				if (orient == 0 && selectedFolder > 0 && selectedFolder < folderList.size()) {
					folderList.swap(selectedFolder - 1, selectedFolder);
					--selectedFolder;
					setRootFolders();		// 包含 setServerFolder()
					setRootOperators();
					resultFolders = 1;
				}
				else if (orient == 1 && selectedFolder + 1 < folderList.size()) {
					folderList.swap(selectedFolder, selectedFolder + 1);
					++selectedFolder;
					setRootFolders();
					setRootOperators();
					resultFolders = 1;
				}
			}
			else {								// 移动文件项
				// The result is not checked because the button is enabled only when the dry run
				// succeeded.
				moveFolderItems(orient, true);
				setTreeView();
				setTreeOperators();
				resultDocuments = 1;
			}
		}
	}

	//*******************************************************************************************
	// 增加文件夹或文件夹文件项，更新界面
	class ClickAdd implements View.OnClickListener {
		private final boolean folder;

		ClickAdd(boolean folder) {
			this.folder = folder;
		}

		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context,
					AlertDialog.THEME_HOLO_LIGHT);
			builder.setView(getLayoutInflater().inflate(R.layout.edit_add_folder_dialog, null))
					.setCancelable(false);
			AlertDialog dialog = builder.create();
			Window window = dialog.getWindow();
			// Padding is in raw pixels.
			window.getDecorView().setPadding(12, 0, 12, 0);
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialog.show();

			EditText editText = dialog.findViewById(R.id.edit_new);
			if (folder)
				editText.setHint("输入文件夹名称");
			else
				editText.setHint("输入子文件夹名称");
			// Cancel closes without changes.
			dialog.findViewById(R.id.button_cancel).setOnClickListener(v1 -> dialog.dismiss());
			dialog.findViewById(R.id.button_ok).setOnClickListener(v1 -> {
				String newfile = editText.getText().toString();
				// Empty input is ignored and the dialog stays open.
				if (newfile.length() > 0) {
					// A duplicate name replaces the input with a red notice and disables OK for
					// one second, then restores the typed text and the button.
					if (contains(newfile, folder)) {
						editText.setTextColor(0xFFFF0000);
						if (folder)
							editText.setText("文件夹名称已存在");
						else
							editText.setText("子文件夹名称已存在");
						v1.setEnabled(false);
						((Button)v1).setTextColor(0xFFCCCCCC);
						editText.postDelayed(new Runnable() {
							@Override
							public void run() {
								editText.setTextColor(0xFF0000FF);
								editText.setText(newfile);
								v1.setEnabled(true);
								((Button)v1).setTextColor(0xFF000000);
							}
						}, 1000);
					}
					else {
						if (folder) {
							// Pending tree edits of the current folder are written before
							// setFolderItems replaces items.
							if (resultDocuments == 1) {	// 自动保存当前文件结构
								saveDocuments();
								resultDocuments = 1;
							}
							folderList.add(newfile, 0);
							// Selection moves to index 0 and every panel is rebuilt, which reloads
							// the tree for that folder.
							selectedFolder = 0;
							setRootFolders();
							setRootOperators();
							setSelectedFolder();
							setFolderItems();
							setTreeView();
							setTreeOperators();
							resultFolders = 1;
						}
						else {
							// A new subfolder entry is a level 1 folder at the top of the tree.
							items.add(0,
									new DocumentList.Document(true, 1, newfile, "0"));
							selectedItem = 0;
							setTreeView();
							setTreeOperators();
							resultDocuments = 1;
						}
				 		// The dialog closes only after a successful add.
				 		dialog.dismiss();
					}
				}
			});
		}

		/**
		 * Exact, case-sensitive match; for the tree it checks every entry at any depth, not only
		 * siblings.
		 */
		private boolean contains(String name, boolean folder) {
			int i = 0;
			if (folder) {
				while (i < folderList.size()) {
					if (folderList.get(i).name.equals(name))
						return true;
					++i;
				}
			}
			else {
				while (i < items.size()) {
					if (items.get(i).name.equals(name))
						return true;
					++i;
				}
			}
			return false;
		}
	}

	//*******************************************************************************************
	// 修改文件夹名或文件夹的文件项名称，更新界面
	class ClickRename implements View.OnClickListener {
		private final Context context;
		private final boolean folder;

		ClickRename(Context context, boolean folder) {
			this.context = context;
			this.folder = folder;
		}

		public void onClick(View v) {
			// Does nothing without a valid selection for the chosen panel.
			if (folder == true && (selectedFolder < 0 || selectedFolder >= folderList.size()) ||
					folder == false && (selectedItem < 0 || selectedItem >= items.size()))
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(context,
					AlertDialog.THEME_HOLO_LIGHT);
			builder.setView(getLayoutInflater().inflate(R.layout.edit_rename_dialog, null))
					.setCancelable(false);
			AlertDialog dialog = builder.create();
			Window window = dialog.getWindow();
			window.getDecorView().setPadding(12, 0, 12, 0);
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialog.show();

			EditText editText = dialog.findViewById(R.id.edit_rename);
			// The field starts with the current name.
			if (folder)
				editText.setText(folderList.get(selectedFolder).name);
			else
				editText.setText(items.get(selectedItem).name);
			dialog.findViewById(R.id.button_cancel).setOnClickListener(v1 -> dialog.dismiss());
			dialog.findViewById(R.id.button_ok).setOnClickListener(v1 -> {
				// Empty input keeps the dialog open.
				if (editText.getText().length() > 0) {
					String newName = editText.getText().toString();
					if (folder) {
						String oldName = folderList.get(selectedFolder).name;
						// A folder rename needs a new, unused name; otherwise the dialog just
						// closes with nothing changed.
						if (!newName.equals(oldName) && !new ClickAdd(true).contains(newName, true)) {	// 不覆盖已有的文件夹
							// The directory is renamed first, so the third call finds the .ydsg
							// file inside the directory's new path.
							Utils.renameExternal(context, "pdf/", oldName, newName);
							Utils.renameExternal(context, "pdf/", oldName + ".idx", newName + ".idx");
							Utils.renameExternal(context, "pdf/" + newName + "/", oldName + ".ydsg", newName + ".ydsg");
							folderList.get(selectedFolder).name = newName;
							setRootFolders();
							setSelectedFolder();
							resultFolders = 1;
						}
					}
					else {
						// Only the display name changes; the file on disk keeps its name.
						items.get(selectedItem).name = newName;
						setTreeView();
						resultDocuments = 1;
					}
					dialog.dismiss();
				}
			});
		}
	}

	//*******************************************************************************************
	// 删除文件夹或文件项，更新界面
	class ClickDelete implements View.OnClickListener {
		private final Context context;
		private final boolean folder;

		ClickDelete(Context context, boolean folder) {
			this.context = context;
			this.folder = folder;
		}

		public void onClick(View v) {
			// Same selection guard as renaming.
			if (folder == true && (selectedFolder < 0 || selectedFolder >= folderList.size()) ||
					folder == false && (selectedItem < 0 || selectedItem >= items.size()))
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(context,
					AlertDialog.THEME_HOLO_LIGHT);
			builder.setView(getLayoutInflater().inflate(R.layout.edit_delete_dialog, null))
					.setCancelable(false);
			AlertDialog dialog = builder.create();
			Window window = dialog.getWindow();
			window.getDecorView().setPadding(12, 0, 12, 0);
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialog.show();

			TextView message = dialog.findViewById(R.id.message);
			if (folder)
				message.setText("删除文件夹“" + folderList.get(selectedFolder).name + "”");
			else {
				DocumentList.Document doc = items.get(selectedItem);
				if (doc.folder == true)
					message.setText("删除文件夹“" + doc.name + "”");
				else
					message.setText("删除文件“" + doc.name + "”");
			}

			dialog.findViewById(R.id.button_cancel).setOnClickListener(v1 -> dialog.dismiss());
			dialog.findViewById(R.id.button_ok).setOnClickListener(v1 -> {
				if (folder) {
					// Deletes every file entry of the folder's tree, its .ydsg file when suffix is
					// 1, the directory after the files inside are removed, and then the .idx file.
					FolderList.Folder folderItem = folderList.get(selectedFolder);
					String folderName = folderItem.name;
					for (int i = 0; i < items.size(); ++i) {
						DocumentList.Document item = items.get(i);
						if (item.folder != true)
							Utils.deleteExternal(context, "pdf/" + folderName + "/", item.file);
					}
					if (folderItem.suffix == 1)
						Utils.deleteExternal(context, "pdf/" + folderName + "/", folderName + ".ydsg");
					Utils.deleteExternal(context, "pdf/", folderName);

					Utils.deleteExternal(context, "pdf/", folderName + ".idx");
					folderList.remove(selectedFolder);
					// Selection returns to index 0 and all panels are rebuilt, reloading that
					// folder's tree.
					selectedFolder = 0;
					setRootFolders();
					setRootOperators();
					setSelectedFolder();
					setFolderItems();
					setTreeView();
					setTreeOperators();
					resultFolders = 1;
				}
				else {
					DocumentList.Document doc = items.get(selectedItem);
					if (doc.folder != true) {
						String folder = folderList.get(selectedFolder).name;
						Utils.deleteExternal(context, "pdf/" + folder + "/", doc.file);
					}
					items.remove(selectedItem);
					// The removed entry's subtree shifts into selectedItem and goes with it, e.g.
					// levels [1,2,2,1] deleting entry 0 removes the first three.
					while (selectedItem < items.size() && items.get(selectedItem).level > doc.level) {	// 子文件夹下各项一并删除
						DocumentList.Document item = items.remove(selectedItem);
						if (item.folder != true)
							Utils.deleteExternal(context, "pdf/" + folderList.get(selectedFolder).name + "/", item.file);
					}
					// Selection returns to the top entry.
					selectedItem = 0;
					setTreeView();
					setTreeOperators();
					resultDocuments = 1;
				}
				dialog.dismiss();
			});
		}
	}

	//*******************************************************************************************
	protected Handler handler;
}
