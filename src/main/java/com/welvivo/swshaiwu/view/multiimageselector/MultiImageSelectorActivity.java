/*
 * Lets the user pick pictures from the device's media store in a three-column grid and returns
 * their file paths to the caller. onCreate reads the mode, limit and starting selection from the
 * intent and restores the selection and pending camera file after a recreation. It then loads
 * paths on a background thread and hands them to the adapter on the UI thread. A grid tap starts
 * the camera, finishes at once in single mode, or toggles membership of selected in multi mode,
 * after which the done button and grid are refreshed. A successful camera result ends the activity
 * with the photo's path added.
 */
package com.welvivo.swshaiwu.view.multiimageselector;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welvivo.swshaiwu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures from the device's images, newest first, with a camera tile first when asked.
 * Single mode returns the tapped picture at once; multi mode ticks up to max_select_count
 * pictures and returns them with the done button. The result is RESULT_OK with the paths as an
 * ArrayList&lt;String&gt; under "select_result".
 */
public class MultiImageSelectorActivity extends AppCompatActivity {
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final String EXTRA_RESULT = "select_result";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;
    private static final int REQUEST_CAMERA = 100;

    /**
     * While showCamera is set, grid positions run one ahead of indexes into images because of the
     * leading camera tile.
     */
    private boolean showCamera, multi;
    private int max, itemSize;
    private final List<String> images = new ArrayList<>();
    private ArrayList<String> selected = new ArrayList<>();
    private File cameraFile;
    private TextView commit;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_activity);
        Intent intent = getIntent();
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        multi = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_MULTI;
        // The limit is at least 1 and defaults to 9; the starting list is used only in multi mode.
        max = Math.max(1, intent.getIntExtra(EXTRA_SELECT_COUNT, 9));
        ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if (multi && defaults != null) selected.addAll(defaults);
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList("selected");
            // After a recreation the saved selection replaces the starting list, so earlier ticks
            // are kept. cameraFile is restored because the camera result may arrive in a new
            // instance.
            if (saved != null) selected = saved;
            String camera = savedInstanceState.getString("cameraFile");
            if (camera != null) cameraFile = new File(camera);
        }

        findViewById(R.id.mis_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commit = (TextView) findViewById(R.id.mis_commit);
        commit.setVisibility(multi ? View.VISIBLE : View.GONE);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping done with nothing selected does nothing; updateCommit also disables the
                // button then.
                if (!selected.isEmpty()) finishWith(selected);
            }
        });
        updateCommit();

        int spacing = Math.round(2 * getResources().getDisplayMetrics().density); // the grid's 2dp spacing
        // Fallback tile size is the screen width less the two gaps, split three ways: 1080px at
        // density 3 gives (1080 - 12) / 3 = 356px.
        itemSize = (getResources().getDisplayMetrics().widthPixels - spacing * 2) / 3;
        GridView grid = (GridView) findViewById(R.id.mis_grid);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) {
                    openCamera();
                    return;
                }
                String path = adapter.getItem(position);
                // Single mode returns the tapped path right away. In multi mode a tap removes a
                // selected path, refuses a new one at the limit with a toast, or adds it.
                if (!multi) {
                    ArrayList<String> one = new ArrayList<>();
                    one.add(path);
                    finishWith(one);
                } else if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= max) {
                    Toast.makeText(MultiImageSelectorActivity.this, "最多只能选择" + max + "张图片", Toast.LENGTH_SHORT).show();
                } else {
                    selected.add(path);
                }
                updateCommit();
                adapter.notifyDataSetChanged();
            }
        });
        loadImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("selected", selected);
        if (cameraFile != null) outState.putString("cameraFile", cameraFile.getAbsolutePath());
    }

    private void loadImages() {
        new Thread() {
            @Override
            public void run() {
                final List<String> paths = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // Only the file path column is read, newest first; null or empty paths are
                    // skipped.
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA}, null, null,
                            MediaStore.Images.Media.DATE_ADDED + " DESC");
                    while (cursor != null && cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        if (path != null && path.length() > 0) paths.add(path);
                    }
                } catch (RuntimeException e) {
                    // No readable media store: the grid shows the camera tile only.
                } finally {
                    if (cursor != null) cursor.close();
                }
                // The adapter reads images on the UI thread, so the list is swapped there in one
                // step instead of being filled from this thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        images.clear();
                        images.addAll(paths);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app handles the capture intent, a toast is shown and nothing starts.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
            return;
        }
        // A time-stamped file in the app's cache dir is passed as the output, so the camera writes
        // the photo there and onActivityResult can return its path.
        cameraFile = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, or with no pending file, are ignored.
        if (requestCode != REQUEST_CAMERA || cameraFile == null) return;
        if (resultCode == RESULT_OK) {
            // In multi mode the photo is appended to a copy of the current selection; in single
            // mode it is returned alone.
            ArrayList<String> result = multi ? new ArrayList<>(selected) : new ArrayList<String>();
            result.add(cameraFile.getAbsolutePath());
            finishWith(result);
        } else {
            // On cancel or failure the file is deleted and the activity stays open.
            cameraFile.delete();
            cameraFile = null;
        }
    }

    private void finishWith(ArrayList<String> result) {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, result);
        setResult(RESULT_OK, data);
        finish();
    }

    private void updateCommit() {
        // Once something is selected, shows the count against the limit, e.g. "完成(3/9)" for 3 of
        // 9.
        commit.setText(selected.isEmpty() ? "完成" : "完成(" + selected.size() + "/" + max + ")");
        commit.setEnabled(!selected.isEmpty());
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra item for the camera tile when it is shown.
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public String getItem(int position) {
            // Shifts past the camera tile: with it shown, position 3 maps to images index 2, and
            // position 0 would map to -1, so callers handle the camera tile before calling this.
            return images.get(showCamera ? position - 1 : position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types let the grid recycle camera tiles and image tiles separately, so a
            // recycled convertView has the layout for its type.
            return showCamera && position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean camera = getItemViewType(position) == 0;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(camera ? R.layout.mis_item_camera : R.layout.mis_item_image, parent, false);
            }
            // Square tiles: as tall as the grid's column is wide.
            int size = ((GridView) parent).getColumnWidth();
            // Column width is 0 before the grid has measured its columns; in that case the
            // precomputed itemSize is used.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size > 0 ? size : itemSize));
            if (camera) return convertView;
            String path = getItem(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.mis_image);
            // Glide loads the file in the background and crops it to fill the square tile.
            Glide.with(MultiImageSelectorActivity.this).load(new File(path))
                    .placeholder(R.drawable.mis_placeholder).centerCrop().into(image);
            View check = convertView.findViewById(R.id.mis_check);
            View mask = convertView.findViewById(R.id.mis_mask);
            check.setVisibility(multi ? View.VISIBLE : View.GONE);
            // Check and mask are recomputed from selected on each bind, so notifyDataSetChanged
            // after a tap is enough to update them.
            boolean on = multi && selected.contains(path);
            check.setSelected(on);
            mask.setVisibility(on ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
