/*
 * Builds an editing panel for the saved music list and keeps it in step with that list. The
 * constructor loads the list. setItems lays each song out as a tappable label in a three-column
 * table, and setOperators adds buttons to move the selected song, delete it or save. setServer
 * starts an upload server on port 8888, and serverHandler passes each uploaded .mp3 or .wav name
 * to add. All the handlers share the select index, the update flag and textViewList, whose
 * positions match musicList. Saving writes the list, reloads the home screen's list, sends 292 to
 * the caller's handler and stops the server.
 */
package com.quanovia.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.IOException;
import java.util.ArrayList;

public class EditMusics
{
    private final Activity activity;
    private final View layout;
    private final Drawable unchecked;
    private final Drawable checked;
    private final Handler handler;
    private final MusicList musicList;
    /**
     * One label per song in list order, so textViewList.get(i) always shows musicList.get(i);
     * swap, the click listeners and the delete handler all index both lists with the same select
     * value.
     */
    private final ArrayList<TextView> textViewList;
    /**
     * Three density-independent pixels rounded to whole pixels, e.g. density 2.75 gives 3 * 2.75 +
     * 0.5 = 8.75, cast to 8.
     */
    private final int pad;
    /**
     * Index of the highlighted song; it starts at 0 and becomes -1 after the only remaining song
     * is deleted, which is why the handlers range-check it.
     */
    private int select;
    /**
     * Set by every toggle, swap, add and delete; the save button writes the list only while it is
     * true.
     */
    private boolean update;
    private HttpServer httpServer;
    /**
     * Assigned at the end of setOperators, so add and the click listeners need that method to have
     * run first.
     */
    private TextView forward;
    private TextView backward;
    private TextView delete;

    EditMusics(Activity activity, View layout, Handler handler)
    {
        this.activity = activity;
        this.layout = layout;
        this.handler = handler;

        unchecked = activity.getDrawable(R.drawable.radio_button_unchecked);
        // Shrinks the icon to 20/24 of its size and drops it by 1/48 of its height, e.g. a 48x48
        // icon gets bounds (0, 1, 40, 40).
        unchecked.setBounds(0, unchecked.getIntrinsicHeight() / 48, unchecked.getIntrinsicWidth() * 20 / 24, unchecked.getIntrinsicHeight() * 20 / 24);
        checked = activity.getDrawable(R.drawable.checked);
        checked.setBounds(0, checked.getIntrinsicHeight() / 48, checked.getIntrinsicWidth() * 20 / 24, checked.getIntrinsicHeight() * 20 / 24);

        select = 0;
        update = false;

        musicList = new MusicList();
        musicList.loadMusics(activity, false);
        textViewList = new ArrayList<>();
        float density = activity.getResources().getDisplayMetrics().density;
        pad = (int) (density * 3 + 0.5);
    }

    @SuppressWarnings("all")
    Handler serverHandler = new Handler()
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 291)
            {
                String music = msg.obj.toString();
                // Only the lowercased copy is tested, so "Song.MP3" is accepted and passed to add
                // with its case unchanged.
                String lowerMusic = music.toLowerCase();
                if (lowerMusic.endsWith(".mp3") || lowerMusic.endsWith(".wav"))  // 如果是音乐文件才执行
                    add(music);
            }
        }
    };

    /**
     * Replaces whatever the url row holds with a blue monospace label showing the server's
     * address. An IOException is only printed, so the panel still opens without a working server.
     */
    public void setServer()
    {
        LinearLayout linearLayout = layout.findViewById(R.id.url);
        linearLayout.removeAllViews();
        TextView textView = new TextView(activity);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.BLUE);
        textView.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        linearLayout.addView(textView);

        try
        {
            httpServer = new HttpServer(activity, 8888, serverHandler);
            httpServer.start();
            textView.setText(httpServer.getIpPort());
            String html = Utils.loadAssetTxt(activity, "music_upload.html");
            httpServer.setHTML(html);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole table from musicList, creating fresh labels whose listeners are bound to
     * their current index.
     */
    public void setItems()
    {
        TableLayout tableLayout = layout.findViewById(R.id.table_layout);
        tableLayout.removeAllViews();

        if (musicList.size() == 0)
            return;

        textViewList.clear();

        boolean tic = true;
        TableRow tableRow = new TableRow(activity);
        View.OnClickListener onClickListener;
        for (int i = 0; i < musicList.size(); )
        {
            MusicList.Music music = musicList.get(i);
            String fileName = music.file;
            boolean isChecked = music.checked == 1;
            // The extension is cut only when the dot comes after the first character, so
            // "song.mp3" shows as "song" but ".mp3" stays whole.
            int period = fileName.lastIndexOf('.');
            if (period > 0)
                fileName = fileName.substring(0, period);

            TextView textView = new TextView(activity);
            textView.setTextSize(16);
            textView.setText(fileName);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setLetterSpacing(-0.04f);
            textView.setCompoundDrawablePadding(pad);

            if (i == select)
                textView.setTextColor(Color.BLUE);
            else
                textView.setTextColor(Color.BLACK);

            // Only the first column gets left padding and only the third gets right padding, so
            // the table's outer edges get a margin without widening the gaps between columns.
            int column = i % 3;
            if (column == 0)
                textView.setPadding(pad, pad, 0, pad);
            else if (column == 1)
                textView.setPadding(0, pad, 0, pad);
            else
                textView.setPadding(0, pad, pad, pad);

            textView.setCompoundDrawables(isChecked ? checked : unchecked, null, null, null);

            onClickListener = new MyClickListener(i);
            textView.setOnClickListener(onClickListener);

            tableRow.addView(textView);

            // The index is advanced before the check, so a row is closed after every third song or
            // at the last one; 7 songs give rows of 3, 3 and 1.
            i++;
            if (i % 3 == 0 || i == musicList.size())
            {
                // tic starts true and flips before each row is added, so the first row stays plain
                // and every second row gets the light grey background.
                tic = !tic;
                if (tic)
                    tableRow.setBackgroundColor(0xfff7f7f7);
                tableLayout.addView(tableRow);
                if (i < musicList.size())
                    tableRow = new TableRow(activity);
            }

            textViewList.add(textView);
        }
    }

    public void setOperators(@NonNull Dialog dialog)
    {
        // Black for enabled and light grey for disabled; the same list tints both the text and the
        // icon of each button.
        int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}};
        int[] colors = new int[]{0xff000000, 0xffcccccc};
        ColorStateList colorStateList = new ColorStateList(states, colors);

        LinearLayout linearLayout = layout.findViewById(R.id.operators);
        linearLayout.removeAllViews();

        TextView forward = new TextView(activity);
        forward.setTextSize(16);
        forward.setText("前移");
        forward.setGravity(Gravity.CENTER_VERTICAL);
        forward.setLetterSpacing(-0.04f);
        Drawable forwardIcon = activity.getDrawable(R.drawable.backward2);
        forwardIcon.setBounds(0, forwardIcon.getIntrinsicHeight() / 24, forwardIcon.getIntrinsicWidth() * 18 / 24, forwardIcon.getIntrinsicHeight() * 18 / 24);
        DrawableCompat.setTintList(forwardIcon, colorStateList);
        forward.setCompoundDrawables(forwardIcon, null, null, null);
        forward.setTextColor(colorStateList);
        // At the first song there is nothing to move ahead of, so the button starts disabled.
        if (musicList.size() == 0 || select == 0)
            forward.setEnabled(false);

        forward.setOnClickListener(v ->
        {
            // select is checked again at click time because deletes and uploads change it after
            // the button's state was set.
            if (select > 0 && select < musicList.size())
                swap(select - 1);
        });

        TextView backward = new TextView(activity);
        backward.setTextSize(16);
        backward.setText("后移");
        backward.setGravity(Gravity.CENTER_VERTICAL);
        backward.setLetterSpacing(-0.04f);
        Drawable backwardIcon = activity.getDrawable(R.drawable.forward);
        backwardIcon.setBounds(0, backwardIcon.getIntrinsicHeight() / 24, backwardIcon.getIntrinsicWidth() * 18 / 24, backwardIcon.getIntrinsicHeight() * 18 / 24);
        DrawableCompat.setTintList(backwardIcon, colorStateList);
        backward.setCompoundDrawables(backwardIcon, null, null, null);
        backward.setTextColor(colorStateList);
        // Disabled when the last song is selected, since swap(select + 1) would then run past the
        // end.
        if (musicList.size() == 0 || select + 1 == musicList.size())
            backward.setEnabled(false);

        backward.setOnClickListener(v ->
        {
            if (select >= 0 && (select + 1) < musicList.size())
                swap(select + 1);
        });

        TextView delete = new TextView(activity);
        delete.setTextSize(16);
        delete.setText("删除");
        delete.setGravity(Gravity.CENTER_VERTICAL);
        Drawable dlt = activity.getDrawable(R.drawable.delete);
        dlt.setBounds(0, dlt.getIntrinsicHeight() / 48, dlt.getIntrinsicWidth() * 18 / 24, dlt.getIntrinsicHeight() * 18 / 24);
        DrawableCompat.setTintList(dlt, colorStateList);
        delete.setCompoundDrawables(dlt, null, null, null);
        delete.setTextColor(colorStateList);
        delete.setLetterSpacing(-0.04f);
        if (musicList.size() == 0)
            delete.setEnabled(false);
        // Set even when the list is empty: add() enables the button once a song is uploaded.
        delete.setOnClickListener(new ClickDelete());

        TextView confirm = new TextView(activity);
        confirm.setTextSize(16);
        confirm.setText("保存");
        confirm.setGravity(Gravity.CENTER_VERTICAL);
        Drawable save = activity.getDrawable(R.drawable.save);
        save.setBounds(0, dlt.getIntrinsicHeight() / 24, save.getIntrinsicWidth() * 18 / 24, save.getIntrinsicHeight() * 18 / 24);
        DrawableCompat.setTintList(save, colorStateList);
        confirm.setCompoundDrawables(save, null, null, null);
        confirm.setTextColor(colorStateList);
        // Saving happens only when something changed; in every case the dialog closes and the
        // server is stopped.
        confirm.setOnClickListener(v ->
        {
            if (update)
            {
                update = false;
                musicList.saveMusics(activity);
                MainActivity.home.musicList.loadMusics(activity, true);
                handler.sendEmptyMessage(292);
            }
            dialog.dismiss();
            try
            {
                // Stops the upload server and waits for it to finish before returning; it is
                // null when port 8888 was taken.
                if (httpServer != null) {
                    httpServer.setAlive(false);
                    httpServer.join();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        });

        // One shared weight-1 zero-size params object makes the three spacers split the row's
        // spare width evenly between the four buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        lp.weight = 1.0f;
        View hfv = new View(activity);
        hfv.setLayoutParams(lp);
        View hfv2 = new View(activity);
        hfv2.setLayoutParams(lp);
        View hfv3 = new View(activity);
        hfv3.setLayoutParams(lp);

        linearLayout.addView(forward);
        linearLayout.addView(hfv);
        linearLayout.addView(backward);
        linearLayout.addView(hfv2);
        linearLayout.addView(delete);
        linearLayout.addView(hfv3);
        linearLayout.addView(confirm);

        // Stored last so that the listeners and add, which update the enabled state later, reach
        // these labels.
        this.forward = forward;
        this.backward = backward;
        this.delete = delete;
    }

    /**
     * A first tap on a song selects it; a second tap on the already selected song toggles its
     * checked flag.
     */
    private class MyClickListener implements View.OnClickListener
    {
        private final int index;

        MyClickListener(int i)
        {
            index = i;
        }

        @Override
        public void onClick(@NonNull View v)
        {
            if (select != index)
            {
                // The old highlight is cleared only while select is a valid index, since it may be
                // -1 after a delete.
                if (select >= 0 && select < musicList.size())
                    textViewList.get(select).setTextColor(Color.BLACK);
                ((TextView) v).setTextColor(Color.BLUE);
                select = index;
                forward.setEnabled(select > 0);
                backward.setEnabled(select + 1 < musicList.size());
            }
            else
            {
                // Flips checked between 0 and 1; only the selected label's icon is redrawn, and
                // the change waits for save.
                int toggle = 1 - musicList.get(select).checked;
                musicList.get(select).checked = toggle;
                textViewList.get(select).setCompoundDrawables(toggle == 1 ? checked : unchecked, null, null, null);
                update = true;
            }
        }
    }

    /**
     * Swaps the selected song with target in both the labels and musicList, then moves the
     * highlight to target. Only the text moves, so each label keeps the listener bound to its
     * position; e.g. moving song 4 forward calls swap(3) and leaves select at 3. The icons are
     * recomputed from the swapped entries.
     */
    private void swap(int target)
    {
        CharSequence s = textViewList.get(select).getText();
        CharSequence t = textViewList.get(target).getText();
        textViewList.get(select).setText(t);
        textViewList.get(target).setText(s);

        musicList.swap(select, target);

        textViewList.get(select).setTextColor(Color.BLACK);
        textViewList.get(target).setTextColor(Color.BLUE);
        textViewList.get(select).setCompoundDrawables( musicList.get(select).checked == 1 ? checked : unchecked, null, null, null);
        textViewList.get(target).setCompoundDrawables( musicList.get(target).checked == 1 ? checked : unchecked, null, null, null);
        select = target;

        forward.setEnabled(select > 0);
        backward.setEnabled(select + 1 < musicList.size());
        update = true;
    }

    /**
     * New songs are added already checked and the table is rebuilt in full, so the selected index
     * stays the same while the button states are refreshed.
     */
    public void add(String music)
    {
        musicList.add(music, 1);
        setItems();
        forward.setEnabled(select > 0);
        backward.setEnabled(select + 1 < musicList.size());
        delete.setEnabled(musicList.size() > 0);
        update = true;
    }

    /**
     * Asks for confirmation first; the external file under "music/" and the list entry are removed
     * only when the OK button is pressed.
     */
    class ClickDelete implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (select < 0 || select >= musicList.size())
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater inflater = activity.getLayoutInflater();
            @SuppressLint("InflateParams")
            View layout = inflater.inflate(R.layout.edit_delete_dialog, null);
            builder.setView(layout).setCancelable(false);
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            // The width and height are written into the window attributes before show(), so they
            // take effect when the dialog is displayed.
            window.getDecorView().setPadding(12, 0, 12, 0);  // 消除对话框左右两侧空隙
            WindowManager.LayoutParams lp = window.getAttributes();  // 设置对话框width
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.show();

            TextView message = dialog.findViewById(R.id.message);
            message.setText("删除音乐文件“" + musicList.get(select).file + "”");

            View cancel = dialog.findViewById(R.id.button_cancel);
            cancel.setOnClickListener(v -> dialog.dismiss());
            View ok = dialog.findViewById(R.id.button_ok);
            ok.setOnClickListener(v ->
            {
                MusicList.Music music = musicList.get(select);
                Utils.deleteExternal(activity, "music/", music.file);  // 删除外部文件
                musicList.remove(select);
                // Deleting the last song moves the selection to the new last one; e.g. select 4 of
                // 5 becomes 3, and deleting the only song gives -1.
                if (select == musicList.size())
                    select = musicList.size() - 1;
                setItems();
                forward.setEnabled(select > 0);
                backward.setEnabled(select + 1 < musicList.size());
                delete.setEnabled(musicList.size() > 0);
                update = true;
                dialog.dismiss();
            });
        }
    }
}
