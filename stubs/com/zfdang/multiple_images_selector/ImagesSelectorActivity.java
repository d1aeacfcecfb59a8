// Stand-in for zfdang multiple-images-selector's ImagesSelectorActivity (not served by any registry): a plain list of the device's images.
package com.zfdang.multiple_images_selector;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;

/**
 * Lists the images in the media store (newest first, none smaller than the minimum size) for
 * picking. OK returns their paths in "selector_results" and their content URIs in
 * "selector_results_uri".
 */
public class ImagesSelectorActivity extends Activity {
    private static final String MAX_IMAGE_NUMBER = "selector_max_image_number";
    private static final String MIN_IMAGE_SIZE = "selector_min_image_size";
    private static final String RESULTS = "selector_results";
    private static final String RESULTS_URI = "selector_results_uri";

    private final ArrayList<String> paths = new ArrayList<>();
    private final ArrayList<Uri> uris = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the maximum count and the minimum size are read from the intent; the library's
        // other selector settings, such as a camera entry or an initially selected list, are
        // ignored here.
        int max = getIntent().getIntExtra(MAX_IMAGE_NUMBER, 9);
        loadImages(getIntent().getIntExtra(MIN_IMAGE_SIZE, 0));
        ArrayList<String> names = new ArrayList<>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.isItemChecked(position) && list.getCheckedItemCount() > max) {
                list.setItemChecked(position, false);
                Toast.makeText(this, "最多选择" + max + "张图片", Toast.LENGTH_SHORT).show();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> finishWithSelection());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void loadImages(int minSize) {
        Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(table, projection, MediaStore.Images.Media.SIZE + " >= ?",
                new String[]{String.valueOf(minSize)}, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(table, cursor.getLong(0)));
                paths.add(cursor.getString(1));
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "无法读取相册", Toast.LENGTH_SHORT).show();
        }
    }

    private void finishWithSelection() {
        ArrayList<String> selectedPaths = new ArrayList<>();
        ArrayList<Uri> selectedUris = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                selectedPaths.add(paths.get(i));
                selectedUris.add(uris.get(i));
            }
        }
        Intent data = new Intent();
        data.putStringArrayListExtra(RESULTS, selectedPaths);
        data.putParcelableArrayListExtra(RESULTS_URI, selectedUris);
        setResult(RESULT_OK, data);
        finish();
    }
}
