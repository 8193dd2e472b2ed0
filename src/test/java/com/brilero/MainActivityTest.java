/*
 * Drives MainActivity under Robolectric through demo seeding, the camera permission flow, the
 * torch, manual plate entry, dialing, the library button and scanning an image passed as the
 * "test_image" extra. Results arrive asynchronously, so tests poll through TestHost.await, which
 * idles the main looper until a condition holds. tearDown drops the store singleton and CameraX's
 * provider, so no rows or camera binding carry over from one test to the next.
 */
package com.brilero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Without this reset, VehicleStore.get would hand the next test the same store with this
        // test's rows still in it.
        TestHost.reset();
    }

    private MainActivity start(Intent intent) {
        // A null intent is accepted here. setup() runs the activity through create, start and
        // resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits until seeding has put rows in the store, so later lookups of demo plates find
        // them.
        TestHost.await(() -> VehicleStore.get(app).count() > 0);
        return activity;
    }

    private MainActivity startWithCamera(Intent intent) {
        // Granting before the activity is built lets it go straight to the camera instead of
        // showing the permission panel.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return start(intent);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent scanImage(String path) {
        // The activity reads the plate from the file at this path. Callers pass either a path
        // relative to the module or an absolute path.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("test_image", path);
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null if there is none.
     * It is used to reach the manual-entry input inside the dialog's window.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the manual-entry dialog and presses OK; returns the dialog. */
    private static AlertDialog typePlate(MainActivity activity, String plate) {
        activity.findViewById(R.id.btnManual).performClick();
        // The click just opened this dialog, so it is the latest one Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(plate);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void startSeedsTheDemoVehiclesOnAnEmptyStore() {
        start(null);
        // Three demo vehicles are written into the empty store, and a toast reports the seeding.
        assertEquals(3, VehicleStore.get(app).count());
        TestHost.await(() -> app.getString(R.string.toast_seeded).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cameraPermissionIsAskedForAndAGrantStartsTheCamera() {
        MainActivity activity = start(null);
        View panel = activity.findViewById(R.id.permissionPanel);
        // With no camera permission granted, the permission panel is shown first.
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.btnGrant).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // A denied result shows perm_title as a toast and keeps the panel on screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.perm_title), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Without this grant, the application would still report the permission as denied,
        // whatever the result array says.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, panel.getVisibility());
        // The camera starts; with none on this device, the status says so and the torch stays hidden.
        TestHost.await(() -> text(activity, R.id.tvStatus).equals(app.getString(R.string.no_camera)));
        assertEquals(View.GONE, activity.findViewById(R.id.btnTorch).getVisibility());
    }

    @Test
    public void aBackCameraWithAFlashShowsTheTorchWhichTogglesIt() throws Exception {
        // The camera must be registered before the activity binds to CameraX. The torch button
        // becomes visible only once binding finds a back camera with a flash.
        TestHost.addBackCameraWithFlash(app);
        MainActivity activity = startWithCamera(null);
        View torch = activity.findViewById(R.id.btnTorch);
        TestHost.await(() -> torch.getVisibility() == View.VISIBLE);

        // The test reads the torch state from CameraX's own camera info for the back camera, so it
        // checks the camera's state and not just the button.
        ProcessCameraProvider provider = ProcessCameraProvider.getInstance(app).get();
        androidx.lifecycle.LiveData<Integer> torchState =
                provider.getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA).getTorchState();
        torch.performClick();
        TestHost.await(() -> torchState.getValue() == TorchState.ON);
        torch.performClick();
        TestHost.await(() -> torchState.getValue() == TorchState.OFF);
    }

    @Test
    public void manualEntryChecksThePlateAndLooksItUpWithMisreadCharacters() {
        MainActivity activity = start(null);
        // The stored plate has D where the typed plate will have 0.
        VehicleStore.get(app).upsert(new Vehicle("京AD1234", "赵六", "13600136000"));

        // 京A12 is too short. The dialog stays open and shows manual_invalid as the input's error.
        AlertDialog dialog = typePlate(activity, "京A12");
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.manual_invalid), findEditText(dialog.getWindow().getDecorView()).getError());

        dialog.dismiss();
        // 京A01234 has no exact match, but its variant 京AD1234 does. The screen then shows the
        // stored plate, with its dot, not the typed one.
        typePlate(activity, "京A01234");
        TestHost.await(() -> text(activity, R.id.tvOwner).equals("赵六"));
        assertEquals("京A·D1234", text(activity, R.id.tvPlate));
        assertEquals("13600136000", text(activity, R.id.tvPhone));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCall).getVisibility());

        // An unknown plate sets the not-found status and hint and hides the call button.
        typePlate(activity, "京Z99999");
        TestHost.await(() -> text(activity, R.id.tvStatus).equals(app.getString(R.string.status_not_found)));
        assertEquals(app.getString(R.string.hint_not_found), text(activity, R.id.tvHint));
        assertEquals(View.GONE, activity.findViewById(R.id.btnCall).getVisibility());
    }

    @Test
    public void callOpensTheDialerWithTheShownPhone() {
        MainActivity activity = start(null);
        // This relies on the seeded demo data holding 粤B12345 with this phone.
        typePlate(activity, "粤B12345");
        TestHost.await(() -> text(activity, R.id.tvPhone).equals("13800138000"));
        activity.findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // The call button opens the dialer with a tel: URI of the shown phone rather than placing
        // the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());
    }

    @Test
    public void libraryButtonOpensTheVehicleList() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.btnLibrary).performClick();
        // Only the started intent's target class is checked. Robolectric does not launch the list
        // screen.
        assertEquals(VehicleListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScannedImageOfAStoredPlateShowsItsOwner() {
        // The image is read once the camera is bound. Its plate, 京A88888, is one of the seeded
        // vehicles, hence the owner and phone shown.
        MainActivity activity = startWithCamera(scanImage("src/test/resources/plates/stored.png"));
        TestHost.await(() -> text(activity, R.id.tvOwner).equals("李娜"));
        assertEquals("京A·88888", text(activity, R.id.tvPlate));
        assertEquals("13900139000", text(activity, R.id.tvPhone));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCall).getVisibility());
    }

    @Test
    public void rotatingWhileAnImageWaitsToBeReadShowsItsOwnerWithoutACrash() {
        // On a phone an exception on a background thread ends the app.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous default handler is saved, and exceptions from background threads are
        // collected instead so the assertion below can see them. The finally block puts the saved
        // handler back for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            ActivityController<MainActivity> controller;
            // Opening the database waits for the store's lock, so the image is still queued
            // behind the seeding when the screen rotates.
            synchronized (VehicleStore.get(app)) {
                // setup() runs while this thread holds the store's monitor, so the seeding and the
                // queued image read cannot finish yet.
                controller = Robolectric.buildActivity(MainActivity.class,
                        scanImage("src/test/resources/plates/stored.png")).setup();
                // recreate() destroys the first activity while its image read is still pending,
                // and builds a new one from the same intent.
                controller.recreate();
            }
            // controller.get() now returns the recreated activity. It must still show the owner
            // once the lock is released.
            TestHost.await(() -> text(controller.get(), R.id.tvOwner).equals("李娜"));
            // Any exception caught on another thread fails the test here.
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void aScannedImageOfAnUnknownPlateShowsTheNotFoundHint() {
        MainActivity activity = startWithCamera(scanImage("src/test/resources/plates/unknown.png"));
        // 苏E9X7Y2 is read from the image but is not in the store. The plate is still shown,
        // formatted, next to the not-found hint.
        TestHost.await(() -> text(activity, R.id.tvStatus).equals(app.getString(R.string.status_not_found)));
        assertEquals("苏E·9X7Y2", text(activity, R.id.tvPlate));
        assertEquals(app.getString(R.string.hint_not_found), text(activity, R.id.tvHint));
    }

    @Test
    public void aPathThatIsNoImageShowsTheReadFailure() {
        // As on a phone: a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // pom.xml is an existing file that is not an image. The path is absolute because the
        // expected toast echoes it in full.
        String path = new File("pom.xml").getAbsolutePath();
        start(scanImage(path));
        TestHost.await(() -> ("图片读取失败: " + path).equals(ShadowToast.getTextOfLatestToast()));
    }
}
