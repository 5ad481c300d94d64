/*
 * Turns the tapped row of the upload dialog into an action. The row index picks a label from the
 * same options list the dialog was built from, and that label chooses between camera capture, the
 * system photo picker restricted to images, or the activity's gallery launcher offered PDF, PNG
 * and JPEG types. The chosen launcher sends its result back through the activity, not through this
 * listener.
 */
package app.export;

import android.content.DialogInterface;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alvifen.app.MainActivity;

import java.util.ArrayList;

/**
 * Handles the option picked in the upload dialog.
 */
public final class ChooserOptionListener implements DialogInterface.OnClickListener {
    public final ArrayList<String> options;
    public final MainActivity activity;

    public ChooserOptionListener(ArrayList<String> options, MainActivity activity) {
        this.options = options;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index comes from dialog items built from this same list, so the order of the list
        // must match the rows. Any label other than the two checked here falls through to the
        // document launcher.
        String selected = options.get(which);
        if ("Take photo".equals(selected)) {
            MainActivity.startCameraCapture(activity);
        } else if ("Choose image".equals(selected)) {
            ActivityResultLauncher imageLauncher = activity.fileChooserLauncher;
            int sdk = Build.VERSION.SDK_INT;
            // Photo picker limit queries where the system picker is available
            if (sdk >= 33 || sdk >= 30 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) {
                MediaStore.getPickImagesMaxLimit();
            }
            if (sdk >= 33 || sdk >= 30 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) {
                MediaStore.getPickImagesMaxLimit();
            }
            // The request is built with only an image media type, so the picker shows images but
            // not videos.
            PickVisualMediaRequest.Builder pickRequest = new PickVisualMediaRequest.Builder();
            if (sdk >= 33 || sdk >= 30 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) {
                MediaStore.getPickImagesMaxLimit();
            }
            pickRequest.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE);
            imageLauncher.launch(pickRequest.build());
        } else {
            // The three MIME types are passed as the accepted inputs of the gallery launcher,
            // which covers the "Choose document" row.
            activity.galleryLauncher.launch(new String[]{"application/pdf", "image/png", "image/jpeg"});
        }
    }
}
