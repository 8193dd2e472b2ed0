/*
 * Screen for browsing, searching, adding, editing, deleting and importing the vehicle records held
 * in VehicleStore. Every store call and file read runs on the single thread of bgExecutor, and
 * results come back through runOnUiThread. reload is the one path that refreshes the list, the
 * count and the empty view, and each write ends by calling it. Because there is one worker thread,
 * a write queued before a reload finishes before that reload's query runs.
 */
package com.brilero;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 车辆管理页：列表 + 关键词搜索 + 增 / 改 / 删 / 导入。
 * 存储与文件 I/O 均在后台单线程执行，UI 仅做刷新。
 */
public class VehicleListActivity extends AppCompatActivity {

    private static final int REQ_OPEN_DOC = 301;

    private ListView listView;
    private TextView tvEmpty, tvCount;
    private EditText etSearch;

    private VehicleStore store;
    private ExecutorService bgExecutor;

    /**
     * Holds the last query result. reload replaces it wholesale on the UI thread, and both the
     * adapter and the click handlers read it by position.
     */
    private final List<Vehicle> items = new ArrayList<>();
    private VehicleAdapter adapter;
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_list);

        listView = findViewById(R.id.list);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvCount = findViewById(R.id.tvCount);
        etSearch = findViewById(R.id.etSearch);

        ImageButton btnBack = findViewById(R.id.btnBack);
        ImageButton btnAdd = findViewById(R.id.btnAdd);
        ImageButton btnImport = findViewById(R.id.btnImport);

        store = VehicleStore.get(this);
        bgExecutor = Executors.newSingleThreadExecutor();

        adapter = new VehicleAdapter();
        listView.setAdapter(adapter);

        // A tap opens the edit dialog for the clicked record. A long press asks to delete it and
        // returns true, which consumes the press so no tap follows.
        listView.setOnItemClickListener((p,v,i,id)-> showEditDialog(adapter.getItem(i)));
        listView.setOnItemLongClickListener((p,v,i,id)-> { confirmDelete(adapter.getItem(i)); return true; });

        btnBack.setOnClickListener(v -> finish());
        btnAdd.setOnClickListener(v -> showEditDialog(null));
        btnImport.setOnClickListener(v -> pickCsv());

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int st,int c,int n){}
            @Override public void onTextChanged(CharSequence s,int st,int b,int c){}
            // Each edit of the search box queues a new query. The single worker runs the queries
            // in order, so the result for the last keystroke is applied last.
            @Override public void afterTextChanged(Editable s) { keyword = s.toString().trim(); reload(); }
        });

        reload();
    }

    private void reload() {
        // A save, delete or import can finish after onDestroy has shut the executor down.
        if (isDestroyed()) return;
        // keyword is read on the worker thread. The result is applied on the UI thread, and is
        // dropped if the screen is finishing or already destroyed.
        bgExecutor.execute(() -> {
            List<Vehicle> data = store.query(keyword);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                items.clear(); items.addAll(data);
                adapter.notifyDataSetChanged();
                tvCount.setText(getString(R.string.count_fmt, data.size()));
                tvEmpty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    // ---------------- 增 / 改 ----------------
    private void showEditDialog(Vehicle existing) {
        // The same dialog serves both cases. Add passes null, which leaves the fields empty and
        // shows no Delete button. Edit prefills the fields and adds a neutral Delete button.
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_vehicle, null, false);
        EditText etPlate = content.findViewById(R.id.etPlate);
        EditText etOwner = content.findViewById(R.id.etOwner);
        EditText etPhone = content.findViewById(R.id.etPhone);

        if (existing != null) {
            etPlate.setText(existing.plate);
            etOwner.setText(existing.owner);
            etPhone.setText(existing.phone);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(existing == null ? R.string.dialog_add : R.string.dialog_edit)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null);
        if (existing != null) {
            builder.setNeutralButton(R.string.delete, (d,w) -> confirmDelete(existing));
        }

        // The Save handler is attached after show because getButton returns null until the dialog
        // is shown. Replacing the listener this way also keeps the dialog open when validation
        // fails.
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // PlateParser normalises the plate before it is validated. Owner and phone are only
            // trimmed and must not be empty. The first failing field gets the error message, and
            // the save stops there.
            String plate = PlateParser.fromUserInput(etPlate.getText().toString());
            String owner = etOwner.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            if (!PlateParser.isValid(plate)) { etPlate.setError(getString(R.string.manual_invalid)); return; }
            if (owner.isEmpty()) { etOwner.setError(getString(R.string.field_owner)); return; }
            if (phone.isEmpty()) { etPhone.setError(getString(R.string.field_phone)); return; }
            Vehicle vehicle = new Vehicle(plate, owner, phone);
            bgExecutor.execute(() -> {
                // Changing the plate acts as a rename: the old key is deleted and then the new
                // record is upserted, in one task, so no queued reload can run between the two
                // steps. If the plate is unchanged, the upsert alone overwrites the record.
                if (existing != null && !existing.plate.equals(plate)) store.delete(existing.plate);
                store.upsert(vehicle);
                // Once the screen is destroyed its dialog's window is gone, and dismiss would throw.
                runOnUiThread(() -> { if (isDestroyed()) return; dialog.dismiss(); reload(); });
            });
        });
    }

    private void confirmDelete(Vehicle v) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_confirm, v.plate))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d,w) -> bgExecutor.execute(() -> {
                    store.delete(v.plate); runOnUiThread(this::reload);
                }))
                .show();
    }

    // ---------------- 导入 ----------------
    private void pickCsv() {
        // Opens the system document picker for any file type. If no activity can handle the
        // request, the import-empty toast is shown instead.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try { startActivityForResult(intent, REQ_OPEN_DOC); }
        catch (Exception e) { Toast.makeText(this, R.string.import_empty, Toast.LENGTH_SHORT).show(); }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancelled picks and results that carry no URI.
        if (request != REQ_OPEN_DOC || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Reading, parsing and storing all run on the worker thread. A read failure and a parse
        // that yields no rows show the same import-empty toast. Otherwise the toast shows the
        // count returned by upsertAll and the list is reloaded.
        bgExecutor.execute(() -> {
            String text;
            try { text = readText(uri); }
            catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, R.string.import_empty, Toast.LENGTH_LONG).show()); return; }
            List<Vehicle> parsed = CsvImporter.parse(text);
            if (parsed.isEmpty()) { runOnUiThread(() -> Toast.makeText(this, R.string.import_empty, Toast.LENGTH_LONG).show()); return; }
            int n = store.upsertAll(parsed);
            runOnUiThread(() -> { Toast.makeText(this, getString(R.string.import_done, n), Toast.LENGTH_LONG).show(); reload(); });
        });
    }

    /**
     * Buffers the whole stream in memory in 8 KB chunks before decoding it.
     */
    private String readText(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalStateException("stream is null");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            byte[] bytes = bos.toByteArray();
            String text = new String(bytes, StandardCharsets.UTF_8);
            // 出现替换字符说明不是合法 UTF-8，改按 GBK 解码
            if (text.indexOf('\uFFFD') >= 0) {
                // If the GBK charset cannot be used, the exception is swallowed and the UTF-8 text
                // is returned with its replacement characters.
                try { text = new String(bytes, "GBK"); } catch (Exception ignored) {}
            }
            return text;
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish but rejects new submissions, which is why
        // reload checks isDestroyed before submitting.
        if (bgExecutor != null) bgExecutor.shutdown();
    }

    // ---------------- Adapter ----------------
    private class VehicleAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Vehicle getItem(int p) { return items.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View cv, ViewGroup parent) {
            ViewHolder h;
            // A row is inflated and its three TextViews are cached in a ViewHolder tag only when
            // no recycled view is offered. Otherwise the cached holder is reused.
            if (cv == null) {
                cv = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle, parent, false);
                h = new ViewHolder();
                h.plate = cv.findViewById(R.id.tvItemPlate);
                h.owner = cv.findViewById(R.id.tvItemOwner);
                h.phone = cv.findViewById(R.id.tvItemPhone);
                cv.setTag(h);
            } else {
                h = (ViewHolder) cv.getTag();
            }
            Vehicle v = getItem(p);
            // The plate is shown through PlateParser.format, while owner and phone are shown as
            // stored.
            h.plate.setText(PlateParser.format(v.plate));
            h.owner.setText(v.owner);
            h.phone.setText(v.phone);
            return cv;
        }
    }

    private static class ViewHolder { TextView plate, owner, phone; }
}
