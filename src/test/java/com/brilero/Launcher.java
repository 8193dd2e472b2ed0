package com.brilero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, as a phone would: camera permission granted,
 * a back camera with a flash, and the image given as -Dimage=PATH passed on as the "test_image"
 * extra. Then prints what the scan screen shows. No test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TestHost.addBackCameraWithFlash(app);
        String image = System.getProperty("image");
        Intent intent = new Intent(app, MainActivity.class);
        if (image != null) intent.putExtra("test_image", image);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        TextView status = activity.findViewById(R.id.tvStatus);
        String idle = app.getString(R.string.status_idle);
        String seeded = app.getString(R.string.toast_seeded);
        long deadline = System.currentTimeMillis() + 20_000;
        // Settled: the camera is bound, and a given image has been read or has failed to load.
        TestHost.await(() -> System.currentTimeMillis() > deadline
                || activity.findViewById(R.id.btnTorch).getVisibility() == View.VISIBLE
                && (image == null || !status.getText().toString().equals(idle)
                    || ShadowToast.getLatestToast() != null && !seeded.equals(ShadowToast.getTextOfLatestToast())));

        System.out.println("status: " + status.getText());
        System.out.println("plate:  " + ((TextView) activity.findViewById(R.id.tvPlate)).getText());
        System.out.println("owner:  " + ((TextView) activity.findViewById(R.id.tvOwner)).getText());
        System.out.println("phone:  " + ((TextView) activity.findViewById(R.id.tvPhone)).getText());
        TextView hint = activity.findViewById(R.id.tvHint);
        if (hint.getVisibility() == View.VISIBLE) System.out.println("hint:   " + hint.getText());
        if (ShadowToast.getLatestToast() != null) System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
    }
}
