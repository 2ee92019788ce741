/*
 * Shows, replaces and deletes the image attached to the item whose id arrives in the intent extra
 * "id". On creation it either downloads the current image with LoadAttachmentTask or, on a fresh
 * start with "attachment_exists" false, opens a chooser that offers a gallery pick or a camera
 * capture. The chosen image comes back in onActivityResult. It is shown at once and handed to
 * UploadAttachmentTask, which compresses it to JPEG and sends it, while deleteAttachment clears
 * the view and calls the removal API. outputFileUri, the camera's target file, is kept in the
 * saved state bundle so that a capture can still be read after the activity is recreated.
 */
package com.veldevan.aftermarket.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AttachmentActivity extends CustomTransitionActionBarActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult takes results for this
     * code and does nothing further with them.
     */
    private static final int PERMISSION_REQUEST_STORAGE        = 3;

    /**
     * onActivityResult matches this code to tell the image chooser's result apart from any other
     * result.
     */
    private static final int CHOOSE_IMAGE_REQUEST_CODE = 1;

    /**
     * File URI the camera app is asked to write into. chooseAttachmentImage sets it, and
     * onActivityResult reads it back when the result carries no data URI.
     */
    private Uri outputFileUri;
    /**
     * Attachment id from the intent, or -1 when the extra is absent; the load, upload and delete
     * paths all use it.
     */
    private int id;
    private ImageViewTouch mAttachmentView;
    private ProgressBar mProgressBar;
    /**
     * Only the load task is stored here, so it is the only task onDestroy can cancel.
     */
    private AsyncTask mAsyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mProgressBar = (ProgressBar) findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        mAttachmentView = (ImageViewTouch) findViewById(R.id.attachment);
        mAttachmentView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        id = getIntent().getIntExtra("id", -1);
        // Defaults to true, so a launch without this extra loads the existing attachment instead
        // of opening the chooser.
        boolean attachmentExists = getIntent().getBooleanExtra("attachment_exists", true);
        // The permission request is asynchronous, so the load or chooser below starts without
        // waiting for the user's answer.
        if(ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
        // Restored before the chooser decision so that a capture started before recreation still
        // finds its target file in onActivityResult.
        if (savedInstanceState != null)
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
        // A recreated activity with no attachment does not open a second chooser, because a saved
        // bundle skips the call.
        if (attachmentExists)
            loadAttachment();
        else if (savedInstanceState == null)
            chooseAttachmentImage();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; without it, a camera result arriving after
        // recreation would have a null target.
        outState.putParcelable("outputFileUri", outputFileUri);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flurry calls run only when the configuration enables them; the timed event started here
        // is ended in onStop.
        if(ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Attachment Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Attachment Screen");
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the download's
        // result does not touch this destroyed activity's views.
        if (mAsyncTask != null)
            mAsyncTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, matching the order used for the Up button in
        // onOptionsItemSelected.
        slideOutTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        // Cancelled results and other request codes are ignored, and the view keeps its current
        // image.
        if (requestCode == CHOOSE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                final boolean isCamera;
                // A null intent or one with no data URI counts as a camera capture, because the
                // camera was given EXTRA_OUTPUT and writes to outputFileUri. For example, a
                // gallery pick returns a content URI with a null action, so isCamera is false and
                // that URI is decoded.
                if (imageReturnedIntent == null || imageReturnedIntent.getData() == null) {
                    isCamera = true;
                } else {
                    final String action = imageReturnedIntent.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                final Uri uri = isCamera ? outputFileUri : imageReturnedIntent.getData();
                // Any exception while decoding, such as from a null or unreadable uri, goes to the
                // catch below. The catch shows "Upload failed" and starts no upload.
                Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                mAttachmentView.setImageBitmap(bmp);

                // The id is copied into the task when the task is constructed.
                new UploadAttachmentTask(id).execute(bmp);
            } catch (Exception e) {
                Toast.makeText(this, "Upload failed", Toast.LENGTH_SHORT).show();
                Timber.e("Upload failed" + e.getMessage());
            }
        }
    }

    public void deleteAttachment(View view) {
        // The view is cleared before the server replies, and a failed delete shows a toast without
        // restoring the image.
        mAttachmentView.setImageBitmap(null);
        new DeleteAttachmentTask().execute(id);
    }

    public void changeAttachment(View view) {
        chooseAttachmentImage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // This local id shadows the attachment id field; only the menu item id is compared here.
        int id = item.getItemId();

        // Returns true only for Up; other items return false.
        if (id == android.R.id.home) {
            finish();
            slideOutTransition();
            handled = true;
        }
        return handled;
    }

    private void loadAttachment() {
        mAsyncTask = new LoadAttachmentTask().execute(id);
    }

    /**
     * Encodes at JPEG quality 70 of 100 and returns the whole encoded image as one in-memory
     * array. It is called from the upload task's background thread.
     */
    private byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    private void chooseAttachmentImage() {
        // Determine Uri of camera image to  save.
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "SURABRA_JAC_Android" + File.separator);
        root.mkdirs();
        // The name is fixed, so every choice reuses one file; an existing copy is deleted first so
        // that an old image is not left at the target.
        final String fname = getFilename();
        final File sdImageMainDirectory = new File(root, fname);
        if(sdImageMainDirectory.exists()) {
            sdImageMainDirectory.delete();
        }
        // Stored before the chooser starts so that onActivityResult and onSaveInstanceState can
        // find the camera's file.
        outputFileUri = Uri.fromFile(sdImageMainDirectory);
        Timber.d( " Attachment filename:"+outputFileUri);
        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        cameraIntents.add(captureIntent);

        // Filesystem.
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.text_upload_image));

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, CHOOSE_IMAGE_REQUEST_CODE);

    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for the storage request end here; results for any other code go to the
        // superclass.
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private String getFilename() {
        return "attachment.jpg";
    }

    /**
     * Downloads the attachment bitmap on a background thread and shows it; the progress bar stays
     * visible from onPreExecute until onPostExecute.
     */
    private class LoadAttachmentTask extends AsyncTask<Integer, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // The response's result is cast to Bitmap. A result of another type throws
            // ClassCastException, which is logged, and the task then returns null.
            ServiceResponse response = new PortalApi().getAttachmentBitmap(params[0]);
            if (response.isSuccess()) {
                try {
                    return (Bitmap) response.result;
                } catch (Exception e) {
                    Timber.e("Failed to load image - " + e.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Null stands for both a failed response and an unusable result, so one toast covers
            // both cases.
            mProgressBar.setVisibility(View.GONE);
            if (bitmap != null) {
                if (mAttachmentView != null) {
                    mAttachmentView.setImageBitmap(bitmap, null, -1, -1);
                }
            }
            else {
                Toast.makeText(AttachmentActivity.this, "Image Does Not exist or Network Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the image for the id passed to the constructor. A failed response shows a toast.
     */
    private class UploadAttachmentTask extends AsyncTask<Bitmap, Void, ServiceResponse> {

        /**
         * Copied at construction, so the upload always uses the id the task was created with.
         */
        private int id;

        public UploadAttachmentTask(int id){
            this.id = id;
        }

        @Override
        protected ServiceResponse doInBackground(Bitmap... params) {
            // Compression runs here, off the main thread, before the bytes are sent.
            byte[] bytes = getBytesFromBitmap(params[0]);
            PortalApi api = new PortalApi();
            ServiceResponse response = api.uploadAttachment(id, bytes);
            return response;
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            // A successful upload shows nothing, because the image was already displayed in
            // onActivityResult.
            if (!response.isSuccess()) {
                Toast.makeText(AttachmentActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The execute argument is not read. The activity's id field is read when the task runs. A
     * failed response shows a toast.
     */
    private class DeleteAttachmentTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... id) {
            PortalApi api = new PortalApi();

            // The reply arrives through the listener, so the toast is posted with runOnUiThread
            // instead of being shown from whichever thread delivers it.
            api.removeAttachment(AttachmentActivity.this.id, new ResponseListener() {
                @Override
                public void responseReceived(final ServiceResponse response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A NO_DATA error is not reported as a failure; any other unsuccessful
                            // response shows "Delete failed".
                            if (!response.isSuccess() && response.error != ServiceError.NO_DATA) {
                                Toast.makeText(AttachmentActivity.this, "Delete failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            return null;
        }
    }

}
