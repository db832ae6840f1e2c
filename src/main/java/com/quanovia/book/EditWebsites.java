/*
 * Shows the shared website list as a table of rows with a toolbar of add, move up, move down, edit
 * and delete actions. Every handler changes the singleton list in place, updates the shared
 * `select` index, rebuilds the table with setWebsites and the toolbar with setOperators so enabled
 * states follow the new selection, and sets resultCode to 1. onSave writes the list and then
 * removes the icon files queued in deletedIcons. onBack and the back key reload the list from
 * storage to undo the edits. getResources fixes the display density that setWebsites uses for
 * padding.
 */
package com.quanovia.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.Objects;

/**
 * Screen for editing the shared WebsiteList. Every change is made to the in-memory list at once.
 * It is only written to storage when onSave sees resultCode == 1, and the icon files of deleted
 * websites are only removed then.
 */
public class EditWebsites extends Activity {
   /**
    * The singleton instance shared with the rest of the app, so edits are visible elsewhere before
    * saving; that is why onBack reloads it.
    */
   private WebsiteList websiteList;

   /**
    * Set by getResources. It stays 1 until that runs, so onCreate calls getResources before any
    * padding is computed from it.
    */
   private float density = 1;    // dpi 与 设备无关的像素, pixels
   /**
    * Set to 1 by any handler that changes the list and never reset. onSave hands it to setResult,
    * and onBack and onSave use it to decide whether to reload or save.
    */
   private int resultCode = Activity.RESULT_CANCELED;   // 结果代码
   /**
    * Index of the highlighted row. Deleting the only website leaves the list empty and sets this
    * to -1, which is why the handlers check select >= 0.
    */
   private int select = 0;    // 被选中对象的索引
   /**
    * May hold the same name more than once. onSave checks each entry against the remaining
    * websites before deleting the file.
    */
   private final ArrayList<String> deletedIcons = new ArrayList<>();   // 保存时删除的图标文件

   /**
    * Rounds the x dpi to the nearest multiple of 40 and derives density from it, e.g. xdpi 403:
    * 403/40 + 0.5 = 10.575 → 10 → 400 dpi → density 2.5. It changes the DisplayMetrics object held
    * by Resources and caches density on every call.
    */
   @Override
   public Resources getResources() {
      Resources resources = super.getResources();
      DisplayMetrics displayMetrics = resources.getDisplayMetrics();
      displayMetrics.densityDpi = ((int)(displayMetrics.xdpi / 40 + 0.5)) * 40;
      displayMetrics.scaledDensity = displayMetrics.densityDpi / 160.0f;
      displayMetrics.density = displayMetrics.densityDpi / 160.0f;
      density = displayMetrics.density;
      return resources;
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must run before setContentView and setWebsites so that the layout and the padding use the
      // adjusted density.
      getResources();   // 强制设置 density
      setContentView(R.layout.edit_websites);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      getWindow().setStatusBarColor(0xffeeeeee);   // 修改状态栏的颜色
      getWindow().setNavigationBarColor(0xffeeeeee);   // 修改导航栏得颜色
      View decorView = getWindow().getDecorView();
      // 修改状态栏文字的颜色，与 android:windowLightStatusBar = true 作用相同
      decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

      // The table is built before the toolbar, and both read select and the list size.
      websiteList = WebsiteList.getInstance();
      setWebsites();
      setOperators();
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Passes start and stop to Lifecycle as a matching pair.
      Lifecycle.onStart(this);
   }

   @Override
   protected void onStop() {
      super.onStop();
      Lifecycle.onStop(this);
   }

   @Override
   public void onBackPressed() {
      onBack(null);   // 返回键同返回按钮，放弃未保存的修改
   }

   // 返回 Home
   public void onBack(View v) {
      // With resultCode still at RESULT_CANCELED nothing was edited, so no reload is needed.
      if (resultCode == 1) {
         websiteList.loadWebsites(this);   // 放弃未保存的修改
      }
      // Always reports cancel, because any edits were just discarded.
      setResult(Activity.RESULT_CANCELED);
      finish();
   }

   // 返回 Home
   public void onSave(View v) {
      // saveWebsite is only called when something changed. Icon files are deleted only if it
      // returns true, but setResult below reports resultCode either way.
      if (resultCode == 1 && websiteList.saveWebsite(this)) {   // 保存网站列表
         // 删除图标文件，仍被其它网站使用的（如共用的默认图标）除外
         for (String icon : deletedIcons) {
            boolean used = false;
            // Stops at the first website still using the icon. A website added in this session
            // with the same icon name also keeps the file.
            for (int i = 0; !used && i < websiteList.size(); ++i) {
               used = websiteList.get(i).icon.equals(icon);
            }
            if (!used) {
               Utils.deleteExternal(this, "ico/", icon);
            }
         }
      }
      // The caller receives 1 after any change, otherwise RESULT_CANCELED.
      setResult(resultCode);
      finish();
   }

   // 设置网站列表
   protected void setWebsites() {
      TableLayout tableLayout = findViewById(R.id.table_layout1);
      // The whole table is rebuilt on each call, so row colors and click indexes always match the
      // current list and select.
      tableLayout.removeAllViews();
      // 4dp in pixels, e.g. density 2.5 gives 10.5 → 10 px.
      int padding = (int)(4 * density + 0.5);   // 4dp

      // Both icons are scaled to 16/96 of their intrinsic size, e.g. 96 px → 16 px. The same two
      // Drawable objects are shared by every row, blue for the selected row and black for the
      // others.
      Drawable icon1 = getDrawable(R.drawable.url_black);
      Objects.requireNonNull(icon1).setBounds(0, 0, icon1.getIntrinsicWidth() * 16 / 96,
            icon1.getIntrinsicHeight() * 16 / 96);
      Drawable icon2 = getDrawable(R.drawable.url_blue);
      Objects.requireNonNull(icon2).setBounds(0, 0, icon2.getIntrinsicWidth() * 16 / 96,
            icon2.getIntrinsicHeight() * 16 / 96);

      for (int i = 0; i < websiteList.size(); ++i) {
         WebsiteList.Website website = websiteList.get(i);

         // Name
         TextView labelName = new TextView(this);
         labelName.setText(website.name);
         labelName.setTextSize(18);
         labelName.setTextColor(i == select ? Color.BLUE : Color.BLACK);
         labelName.setLetterSpacing(-0.04f);
         labelName.setCompoundDrawablePadding(padding);
         labelName.setCompoundDrawables(i == select ? icon2 : icon1, null, null, null);

         // Url
         TextView labelUrl = new TextView(this);
         labelUrl.setTextSize(18);
         labelUrl.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
         StringBuilder text = new StringBuilder();
         // Every URL is shown as exactly 26 monospace characters so the rows line up. A
         // 30-character URL becomes its first 24 characters plus "… ", one of exactly 26 is kept
         // whole, and a shorter one is padded with spaces.
         if (website.url.length() > 26) {
            text.append(website.url.substring(0, 24).toLowerCase());
            text.append("… ");
         }
         else {
            text.append(website.url.toLowerCase());
            while (text.length() < 26) {
               text.append(' ');
            }
         }
         labelUrl.setText(text.toString());
         labelUrl.setTextColor(i == select ? Color.BLUE : Color.BLACK);

         // Row
         TableRow row = new TableRow(this);
         LinearLayout linearLayout1 = new LinearLayout(this);
         linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
         linearLayout1.addView(labelName);
         LinearLayout linearLayout2 = new LinearLayout(this);
         linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
               LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         // Pulls the URL line up by half the padding, e.g. padding 10 gives a margin of -5.
         params.topMargin = -padding / 2;   // 在URL上移
         linearLayout2.addView(labelUrl, params);
         row.addView(linearLayout1);
         row.addView(linearLayout2);
         row.setPadding(padding, padding, padding, padding);   // 边距所有方向都是一样大

         // Odd rows get a light grey background to stripe the table.
         if (i % 2 == 1) {
            row.setBackgroundColor(0xfff7f7f7);   // 修改颜色
         }
         // Each row captures its own index so a click selects that website.
         row.setOnClickListener(new ClickItem(i));
         tableLayout.addView(row);
      }
   }

   protected void setOperators() {
      LinearLayout rootOperators = findViewById(R.id.root_operators);
      // Rebuilt on each call because the enabled state and listeners depend on the current select
      // and list size.
      rootOperators.removeAllViews();

      // Black when enabled and light grey when disabled. The same list tints both the icon and the
      // text of every button.
      ColorStateList colorList = new ColorStateList(new int[][] {
            new int[] { android.R.attr.state_enabled },
            new int[] { -android.R.attr.state_enabled }
      }, new int[] {
            0xff000000,
            0xffcccccc
      });

      // 新建
      TextView textAdd = new TextView(this);
      textAdd.setTextSize(18);
      textAdd.setText("新建");
      textAdd.setGravity(Gravity.CENTER_VERTICAL);
      Drawable iconAdd = getDrawable(R.drawable.star);
      // A factor of 24/24 keeps the intrinsic size. The other buttons scale width and height
      // separately, e.g. 16/24 by 20/24.
      Objects.requireNonNull(iconAdd).setBounds(0, 0, iconAdd.getIntrinsicWidth() * 24 / 24,
            iconAdd.getIntrinsicHeight() * 24 / 24);
      DrawableCompat.setTintList(iconAdd, colorList);
      textAdd.setCompoundDrawables(iconAdd, null, null, null);
      textAdd.setTextColor(colorList);
      textAdd.setOnClickListener(new ClickAdd(this));

      // 上移
      TextView textUpward = new TextView(this);
      textUpward.setTextSize(18);
      textUpward.setText("上移");
      textUpward.setGravity(Gravity.CENTER_VERTICAL);
      Drawable iconUpward = getDrawable(R.drawable.upward);
      Objects.requireNonNull(iconUpward).setBounds(0, 0, iconUpward.getIntrinsicWidth() * 16 / 24,
            iconUpward.getIntrinsicHeight() * 20 / 24);
      DrawableCompat.setTintList(iconUpward, colorList);
      textUpward.setCompoundDrawables(iconUpward, null, null, null);
      textUpward.setTextColor(colorList);

      // Disabled buttons get no listener. Nothing can move up from row 0, and an empty list covers
      // select == -1.
      if (websiteList.size() == 0 || select == 0) {
         textUpward.setEnabled(false);
      }
      else {
         textUpward.setOnClickListener(new ClickMove(0));
      }

      // 下移
      TextView textDownward = new TextView(this);
      textDownward.setTextSize(18);
      textDownward.setText("下移");
      textDownward.setGravity(Gravity.CENTER_VERTICAL);
      Drawable iconDownward = getDrawable(R.drawable.downward);
      Objects.requireNonNull(iconDownward).setBounds(0, 0, iconDownward.getIntrinsicWidth() * 16 / 24,
            iconDownward.getIntrinsicHeight() * 20 / 24);
      DrawableCompat.setTintList(iconDownward, colorList);
      textDownward.setCompoundDrawables(iconDownward, null, null, null);
      textDownward.setTextColor(colorList);

      // The last row cannot move down.
      if (websiteList.size() == 0 || select + 1 == websiteList.size()) {
         textDownward.setEnabled(false);
      }
      else {
         textDownward.setOnClickListener(new ClickMove(1));
      }

      // 修改
      TextView textEdit = new TextView(this);
      textEdit.setTextSize(18);
      textEdit.setText("修改");
      textEdit.setGravity(Gravity.CENTER_VERTICAL);
      Drawable iconEdit = getDrawable(R.drawable.edit);
      Objects.requireNonNull(iconEdit).setBounds(0, 0, iconEdit.getIntrinsicWidth() * 18 / 24,
            iconEdit.getIntrinsicHeight() * 20 / 24);
      DrawableCompat.setTintList(iconEdit, colorList);
      textEdit.setCompoundDrawables(iconEdit, null, null, null);
      textEdit.setTextColor(colorList);

      if (websiteList.size() == 0) {
         textEdit.setEnabled(false);
      }
      else {
         textEdit.setOnClickListener(new ClickEdit(this));
      }

      // 删除
      TextView textDelete = new TextView(this);
      textDelete.setTextSize(18);
      textDelete.setText("删除");
      textDelete.setGravity(Gravity.CENTER_VERTICAL);
      Drawable iconDelete = getDrawable(R.drawable.delete);
      Objects.requireNonNull(iconDelete).setBounds(0, 0, iconDelete.getIntrinsicWidth() * 20 / 24,
            iconDelete.getIntrinsicHeight() * 20 / 24);
      DrawableCompat.setTintList(iconDelete, colorList);
      textDelete.setCompoundDrawables(iconDelete, null, null, null);
      textDelete.setTextColor(colorList);

      if (websiteList.size() == 0) {
         textDelete.setEnabled(false);
      }
      else {
         textDelete.setOnClickListener(new ClickDelete(this));
      }

      // 排列
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
      params.weight = 1;
      View interval1 = new View(this);
      interval1.setLayoutParams(params);
      View interval2 = new View(this);
      interval2.setLayoutParams(params);
      View interval3 = new View(this);
      interval3.setLayoutParams(params);
      View interval4 = new View(this);
      interval4.setLayoutParams(params);

      rootOperators.addView(textAdd);
      rootOperators.addView(interval1);
      rootOperators.addView(textUpward);
      rootOperators.addView(interval2);
      rootOperators.addView(textDownward);
      rootOperators.addView(interval3);
      rootOperators.addView(textEdit);
      rootOperators.addView(interval4);
      rootOperators.addView(textDelete);
   }

   /**
    * Confirms and deletes the selected website.
    */
   class ClickDelete implements View.OnClickListener {
      private final Context context;

      ClickDelete(Context context) {
         this.context = context;
      }

      @Override
      public void onClick(View v) {
         // Skips the dialog when select is -1 or past the end.
         if (select >= 0 && select < websiteList.size()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            View dialogView = getLayoutInflater().inflate(R.layout.edit_delete_dialog, null);
            builder.setView(dialogView).setCancelable(false);   // 不能用点击外部或往回键取消
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            //noinspection ConstantConditions
            window.getDecorView().setPadding(12, 0, 12, 0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Set after create and before show so the dialog opens full width.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;   // 对话框宽度和高度
            dialog.show();

            // The lookups come after show, once the dialog content is in place.
            TextView textMessage = dialog.findViewById(R.id.message);
            textMessage.setText("删除网址“" + websiteList.get(select).name + "”");

            // 取消
            dialog.findViewById(R.id.button_cancel).setOnClickListener(view -> dialog.dismiss());

            // 确定
            dialog.findViewById(R.id.button_ok).setOnClickListener(view -> {
               // Reads select when OK is clicked. The icon file is only noted here and removed on
               // save, and an empty icon name means no file is deleted.
               WebsiteList.Website website = websiteList.get(select);
               if (website.icon.length() > 0) {
                  deletedIcons.add(website.icon);   // 保存时删除图标文件
               }
               websiteList.remove(select);   // 删除索引处的网站
               // When the last row was deleted the selection moves to the new last row. For
               // example, size 3 with select 2 becomes size 2 and select 1, and deleting the only
               // website sets select to -1.
               if (select == websiteList.size()) {
                  select = websiteList.size() - 1;
               }
               setWebsites();    // 重新设置网站列表
               setOperators();   // 重新设置操作列表
               resultCode = 1;
               dialog.dismiss();
            });
         }
      }
   }

   /**
    * Renames the selected website. The URL field is filled in but its contents are never read
    * back.
    */
   class ClickEdit implements View.OnClickListener {
      private final Context context;

      ClickEdit(Context context) {
         this.context = context;
      }

      @Override
      public void onClick(View v) {
         // Same range guard as delete, so a stale click with select -1 does nothing.
         if (select >= 0 && select < websiteList.size()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            View dialogView = getLayoutInflater().inflate(R.layout.edit_website_dialog, null);
            builder.setView(dialogView).setCancelable(false);   // 不能用点击外部或往回键取消
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            //noinspection ConstantConditions
            window.getDecorView().setPadding(12, 0, 12, 0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;   // 对话框宽度和高度
            dialog.show();

            // Holds the list's own Website object, so assigning name below changes the list
            // directly.
            WebsiteList.Website website = websiteList.get(select);

            EditText editLabel = dialog.findViewById(R.id.edit_label);
            EditText editUrl = dialog.findViewById(R.id.edit_url);
            editLabel.setText(website.name);
            editUrl.setText(website.url);

            ((Button)dialog.findViewById(R.id.button_ok)).setText("确认");   // 修改按钮文字

            // 取消
            dialog.findViewById(R.id.button_cancel).setOnClickListener(view -> dialog.dismiss());

            // 确定
            dialog.findViewById(R.id.button_ok).setOnClickListener(view -> {
               String newName = editLabel.getText().toString();
               // An empty name leaves the dialog open with no change.
               if (newName.length() > 0) {   // 名称非空
                  // An unchanged name closes the dialog without marking a change. Renaming leaves
                  // size and select unchanged, so only the table is rebuilt.
                  if (!newName.equals(website.name)) {
                     website.name = newName;
                     setWebsites();    // 重新设置网站列表
                     resultCode = 1;
                  }
                  dialog.dismiss();
               }
            });
         }
      }
   }

   /**
    * orient 0 moves the selected website up and 1 moves it down.
    */
   class ClickMove implements View.OnClickListener {
      private final int orient;

      ClickMove(int orient) {
         this.orient = orient;
      }

      @Override
      public void onClick(View v) {
         int websitesCount = websiteList.size();
         // Repeats the toolbar's enable conditions so the swap indexes stay in range. For example,
         // select 2 moving up swaps 1 and 2 and selection follows to 1.
         if ((orient == 0 && select > 0 && select < websitesCount) ||
               (orient == 1 && select >= 0 && select + 1 < websitesCount)) {
            if (orient == 0) {
               websiteList.swap(select - 1, select);
               --select;
            }
            else {
               websiteList.swap(select, select + 1);
               ++select;
            }
            setWebsites();
            setOperators();
            resultCode = 1;
         }
      }
   }

   /**
    * Adds a new website after checking that the name and URL are not empty and the URL is not
    * already listed.
    */
   class ClickAdd implements View.OnClickListener {
      private final Context context;

      ClickAdd(Context context) {
         this.context = context;
      }

      @Override
      public void onClick(View v) {
         AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
         View dialogView = getLayoutInflater().inflate(R.layout.edit_website_dialog, null);
         builder.setView(dialogView).setCancelable(false);   // 不能用点击外部或往回键取消
         AlertDialog dialog = builder.create();
         Window window = dialog.getWindow();
         //noinspection ConstantConditions
         window.getDecorView().setPadding(12, 0, 12, 0);
         WindowManager.LayoutParams layoutParams = window.getAttributes();
         layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
         layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;   // 对话框宽度和高度
         dialog.show();

         // 设置文本
         EditText editLabel = dialog.findViewById(R.id.edit_label);
         EditText editUrl = dialog.findViewById(R.id.edit_url);
         // The field is enabled and unfocused here, and both fields start empty.
         editUrl.setEnabled(true);
         editUrl.clearFocus();

         // 取消
         dialog.findViewById(R.id.button_cancel).setOnClickListener(view -> dialog.dismiss());

         // 确定
         dialog.findViewById(R.id.button_ok).setOnClickListener(view -> {
            String label = editLabel.getText().toString();
            String url = editUrl.getText().toString();

            // 名称非空
            if (label.length() == 0) {
               editLabel.requestFocus();   // 获得焦点
               return;
            }

            // 网址非空
            if (url.length() == 0) {
               editUrl.requestFocus();   // 获得焦点
               return;
            }

            // 判断是否存在
            boolean exist = false;
            // Compares URLs exactly, so addresses that differ only in letter case count as
            // different even though the table shows them in lower case.
            for (int i = 0; !exist && i < websiteList.size(); ++i) {
               WebsiteList.Website website1 = websiteList.get(i);
               exist = website1.url.equals(url);   // 匹配
            }

            // 已经存在，提示并返回
            if (exist) {
               // Shows the message in the URL field for one second with OK disabled so it cannot
               // be pressed meanwhile, then restores the typed URL and colors.
               editUrl.setText("此网址已经存在");
               editUrl.setTextColor(Color.RED);
               view.setEnabled(false);
               ((Button)view).setTextColor(0xffcccccc);

               editUrl.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     editUrl.setText(url);
                     editUrl.setTextColor(0xff000000);
                     view.setEnabled(true);
                     ((Button)view).setTextColor(0xff000000);
                  }
               }, 1000);
               return;
            }

            // 添加到不存在的网址，更新网站数据
            websiteList.add(new WebsiteList.Website(label, url, "default.ico", WebsiteList.Website.FAVOR_UNINIT));
            select = websiteList.size() - 1;   // 调整选择项目
            setWebsites();    // 重新设置网站列表
            setOperators();   // 重新设置操作列表
            resultCode = 1;
            dialog.dismiss();
         });
      }
   }

   /**
    * Selects a row when it is tapped.
    */
   class ClickItem implements View.OnClickListener {
      private final int index;

      ClickItem(int index) {
         this.index = index;
      }

      @Override
      public void onClick(View v) {
         // Tapping the row that is already selected does nothing. A selection change leaves
         // resultCode alone because selection is not saved.
         if (select != index) {
            select = index;
            setWebsites();
            setOperators();
         }
      }
   }
}
