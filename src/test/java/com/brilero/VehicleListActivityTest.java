/*
 * Exercises VehicleListActivity against the VehicleStore singleton: listing, search, the add and
 * edit dialog, delete confirmations, CSV import through the document picker, rotation during a
 * save, and the back button. Tests fill the store before building the activity, then wait on the
 * count label before reading rows, because the list loads asynchronously. tearDown closes and
 * drops the store so the next test gets a new one.
 */
package com.brilero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VehicleListActivityTest {

    /**
     * Holds the CSV files handed back as picker results. The folder is deleted after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The field is taken from the singleton before any activity exists, so the test and the
     * activity share one store.
     */
    private final VehicleStore store = VehicleStore.get(app);

    @After
    public void tearDown() throws Exception {
        TestHost.reset();
    }

    private VehicleListActivity start(Vehicle... vehicles) {
        // The rows are written before the activity is built, so its first load already includes
        // them. Waiting for vehicles.length assumes the plates are distinct.
        store.upsertAll(Arrays.asList(vehicles));
        VehicleListActivity activity = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
        awaitCount(activity, vehicles.length);
        return activity;
    }

    private void awaitCount(VehicleListActivity activity, int count) {
        TextView tvCount = activity.findViewById(R.id.tvCount);
        // The label matches count_fmt formatted with the expected number, which shows that a load
        // has reached the screen.
        TestHost.await(() -> tvCount.getText().toString().equals(app.getString(R.string.count_fmt, count)));
    }

    /** The plates as the list shows them, top to bottom. */
    private static List<String> shownPlates(VehicleListActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            plates.add(((TextView) row(activity, i).findViewById(R.id.tvItemPlate)).getText().toString());
        }
        return plates;
    }

    private static View row(VehicleListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // A fresh row view built from the adapter with no recycled view. It does not depend on
        // which rows the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(AlertDialog dialog, String plate, String owner, String phone) {
        ((EditText) dialog.findViewById(R.id.etPlate)).setText(plate);
        ((EditText) dialog.findViewById(R.id.etOwner)).setText(owner);
        ((EditText) dialog.findViewById(R.id.etPhone)).setText(phone);
        // Invalid input leaves the dialog open with an error on one field, so the same dialog can
        // be filled again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsAllVehiclesSortedAndFormattedWithTheCount() {
        // The rows are inserted out of order and shown sorted, 京 before 沪, each plate formatted
        // with its dot.
        VehicleListActivity activity = start(new Vehicle("沪C66666", "王强", "13700137000"),
                new Vehicle("京A88888", "李娜", "13900139000"));
        assertEquals(Arrays.asList("京A·88888", "沪C·66666"), shownPlates(activity));
        assertEquals("李娜", ((TextView) row(activity, 0).findViewById(R.id.tvItemOwner)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void anEmptyStoreShowsTheEmptyText() {
        VehicleListActivity activity = start();
        // With no rows, the empty text is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void searchNarrowsTheListByPlateOwnerOrPhone() {
        VehicleListActivity activity = start(new Vehicle("沪C66666", "王强", "13700137000"),
                new Vehicle("京A88888", "李娜", "13900139000"));
        EditText search = activity.findViewById(R.id.etSearch);
        // Each query is filtered asynchronously, so every check polls. One query matches part of a
        // plate, one matches an owner, and one matches the start of a phone.
        search.setText("C666");
        TestHost.await(() -> shownPlates(activity).equals(Arrays.asList("沪C·66666")));
        search.setText("李");
        TestHost.await(() -> shownPlates(activity).equals(Arrays.asList("京A·88888")));
        search.setText("1370");
        TestHost.await(() -> shownPlates(activity).equals(Arrays.asList("沪C·66666")));
        search.setText("");
        // The cleared query is checked through the count label.
        awaitCount(activity, 2);
    }

    @Test
    public void addSavesAValidVehicleAndMarksTheFirstBadField() {
        VehicleListActivity activity = start();
        activity.findViewById(R.id.btnAdd).performClick();
        AlertDialog dialog = latestDialog();

        // Fields are checked in order: plate, then owner, then phone. Only the first bad field
        // gets an error, and nothing is saved while any field is bad.
        fill(dialog, "京A12", "张三", "13500135000");
        assertEquals(app.getString(R.string.manual_invalid), ((EditText) dialog.findViewById(R.id.etPlate)).getError());
        fill(dialog, "京a 12345", " ", "13500135000");
        assertEquals(app.getString(R.string.field_owner), ((EditText) dialog.findViewById(R.id.etOwner)).getError());
        fill(dialog, "京a 12345", "张三", "");
        assertEquals(app.getString(R.string.field_phone), ((EditText) dialog.findViewById(R.id.etPhone)).getError());
        assertTrue(dialog.isShowing());
        assertEquals(0, store.count());

        fill(dialog, "京a 12345", "张三", "13500135000");
        awaitCount(activity, 1);
        assertEquals("张三", store.find("京A12345").owner);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rotatingWhileASaveRunsShowsTheSavedVehicle() throws Exception {
        ActivityController<VehicleListActivity> controller =
                Robolectric.buildActivity(VehicleListActivity.class).setup();
        // The initial empty load finishes before Add is pressed.
        awaitCount(controller.get(), 0);
        controller.get().findViewById(R.id.btnAdd).performClick();
        fill(latestDialog(), "京A12345", "张三", "13500135000");
        // The save is written; its callback waits on the main looper while the screen rotates.
        long deadline = System.currentTimeMillis() + 10_000;
        while (store.find("京A12345") == null && System.currentTimeMillis() < deadline) Thread.sleep(10);
        // recreate() replaces the activity that started the save. The new activity must still show
        // the saved vehicle.
        controller.recreate();
        awaitCount(controller.get(), 1);
    }

    @Test
    public void editingAPlateLeavesOneRecordUnderTheNewPlate() {
        VehicleListActivity activity = start(new Vehicle("京A88888", "李娜", "13900139000"));
        ListView list = activity.findViewById(R.id.list);
        // A row click opens the edit dialog filled with the stored plate, unformatted.
        list.performItemClick(row(activity, 0), 0, 0);
        AlertDialog dialog = latestDialog();
        assertEquals("京A88888", ((EditText) dialog.findViewById(R.id.etPlate)).getText().toString());

        // Changing the plate moves the record. The old plate is removed, not left beside the new
        // one.
        fill(dialog, "京A88889", "李娜", "13900139001");
        TestHost.await(() -> shownPlates(activity).equals(Arrays.asList("京A·88889")));
        assertFalse(dialog.isShowing());
        assertNull(store.find("京A88888"));
        assertEquals("13900139001", store.find("京A88889").phone);
    }

    @Test
    public void deleteAsksFirstFromALongPressAndFromTheEditDialog() {
        VehicleListActivity activity = start(new Vehicle("沪C66666", "王强", "13700137000"),
                new Vehicle("京A88888", "李娜", "13900139000"));
        ListView list = activity.findViewById(R.id.list);

        // Row 0 is 京A88888 after sorting. A long press only opens a confirmation; the count stays
        // 2 until OK is pressed.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, 0);
        AlertDialog confirm = latestDialog();
        assertEquals(2, store.count());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCount(activity, 1);
        assertNull(store.find("京A88888"));

        list.performItemClick(row(activity, 0), 0, 0);
        // The edit dialog's neutral button asks to delete. Idling the looper shows the
        // confirmation, which then becomes the latest dialog.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCount(activity, 0);
    }

    @Test
    public void importReadsUtf8AndGbkFilesChosenInThePicker() throws Exception {
        VehicleListActivity activity = start();
        activity.findViewById(R.id.btnImport).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Import opens the system document picker. The result is delivered through pick below.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // A UTF-8 file with a header gives two vehicles, and the toast reports the count.
        pick(activity, picker, "车牌,姓名,电话\n京A88888,李娜,13900139000\n沪C66666,王强,13700137000\n", StandardCharsets.UTF_8);
        awaitCount(activity, 2);
        assertEquals(app.getString(R.string.import_done, 2), ShadowToast.getTextOfLatestToast());

        // A GBK-encoded file with full-width commas is read too. The count reaches 3 because
        // import adds to the rows already stored.
        pick(activity, picker, "粤B12345，张伟，13800138000\n", Charset.forName("GBK"));
        awaitCount(activity, 3);
        assertEquals("张伟", store.find("粤B12345").owner);
    }

    @Test
    public void importOfAFileWithNoUsableRowStoresNothing() throws Exception {
        VehicleListActivity activity = start();
        activity.findViewById(R.id.btnImport).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A comment line and one invalid row give nothing to import. The toast says so and the
        // store stays empty.
        pick(activity, picker, "# 车辆\n京A12,李娜,139\n", StandardCharsets.UTF_8);
        TestHost.await(() -> app.getString(R.string.import_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, store.count());
    }

    private void pick(VehicleListActivity activity, Intent picker, String csv, Charset charset) throws Exception {
        File file = folder.newFile();
        // The text is written in the given charset, so the importer has to handle that encoding.
        Files.write(file.toPath(), csv.getBytes(charset));
        // The file URI is delivered as the picker's OK result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void backClosesTheScreen() {
        VehicleListActivity activity = start();
        activity.findViewById(R.id.btnBack).performClick();
        // Back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
