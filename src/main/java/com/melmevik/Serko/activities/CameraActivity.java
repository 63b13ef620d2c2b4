/*
 * Gets one invoice image, either from a live back-camera preview or from an image picked through a
 * content chooser, and hands its saved path on according to the capture method passed in the
 * launch extras. The preview surface's callbacks run the camera: surfaceCreated opens and
 * configures it, surfaceChanged starts the preview and enables the shutter, and surfaceDestroyed
 * releases it. A shutter shot goes through saveMediaData and a picked image through saveMediaFile.
 * Both rotate the bitmap upright, then saveBitmapFile shrinks it and writes a JPEG to the external
 * cache. afterInvoiceCapture then returns the path, or null after skip.
 */
package com.melmevik.Serko.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.incharge_api.enums.InvoiceCaptureMethod;
import com.melmevik.Serko.util.PrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener
{
    /**
     * Non-null only between a successful open in surfaceCreated and the release in
     * surfaceDestroyed.
     */
    private Camera camera;
    private FrameLayout cameraLayout;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private LinearLayout cameraControls;
    private ImageView cameraShutter;
    private Button cameraGallery;
    private Button cameraSkip;
    /**
     * Records whether startPreview has run, so surfaceChanged can stop a running preview before it
     * reconfigures the camera.
     */
    private boolean previewing = false;
    /**
     * Set once a preview is running and cleared on each shutter tap, so further taps are ignored
     * until the next surfaceChanged sets it again.
     */
    private boolean safeToTakePicture = false;
    private boolean isFromWidget;
    /**
     * Stays null when the launch intent has no extras or no such key; it decides whether skip is
     * shown and where the result goes.
     */
    private InvoiceCaptureMethod invoiceCaptureMethod;

    private static final String TAG = "Camera";


    private static final int REQUEST_IMAGE_CAPTURE = 4097;
    /**
     * Marks the chooser opened by openGallery, so onActivityResult can recognise its reply.
     */
    private static final int REQUEST_IMAGE_GALLERY = 4098;

    //Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no extras, invoiceCaptureMethod stays null and isFromWidget stays false.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            invoiceCaptureMethod = (InvoiceCaptureMethod) extras.getSerializable("invoice_capture_method");
            isFromWidget = extras.getBoolean("from_widget");
        }

        setContentView(R.layout.activity_camera);
        getWindow().setFormat(PixelFormat.UNKNOWN);

        cameraShutter = findViewById(R.id.camera_shutter);
        cameraGallery = findViewById(R.id.camera_gallery);
        cameraSkip = findViewById(R.id.camera_skip);
        cameraLayout = findViewById(R.id.camera_layout);
        cameraControls = findViewById(R.id.camera_controls);
        surfaceView = findViewById(R.id.camera_view);
        surfaceHolder = surfaceView.getHolder();
        // The push-buffer type is what older platform versions need for a camera preview surface.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // From here the surface lifecycle drives the camera: surfaceCreated opens it,
        // surfaceChanged previews and surfaceDestroyed releases.
        surfaceHolder.addCallback(this);

        cameraShutter.setOnClickListener(this);
        cameraGallery.setOnClickListener(this);
        cameraSkip.setOnClickListener(this);

        cameraControls.setVisibility(View.VISIBLE);
        // With no capture method only a dialog is shown; the activity stays open and the skip
        // button stays in its layout state.
        if (invoiceCaptureMethod == null)
        {
            UtilsApp.notificationDialog(this, "","Sorry, there was a problem", "").show();
        }
        else
        {
            // Skip is offered only for the widget and new-expense-item flows.
            if (invoiceCaptureMethod == InvoiceCaptureMethod.FromWidget || invoiceCaptureMethod == InvoiceCaptureMethod.NewExpenseItem)
                cameraSkip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Later getIntent calls in afterInvoiceCapture see the new intent, but onCreate's extras
        // are not read again, so invoiceCaptureMethod and isFromWidget keep their earlier values.
        setIntent(intent);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Does nothing if opening failed in surfaceCreated; it may also run several times for one
        // surface.
        if (camera != null)
        {
            if (previewing)
            {
                camera.stopPreview();
                previewing = false;
            }

            try
            {
                // Rotates the preview by 90 degrees to match the portrait preview.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(surfaceHolder);
            }
            catch (IOException e)
            {
                // A failure here is only printed; startPreview still runs and the shutter is still
                // enabled.
                e.printStackTrace();
            }

            camera.startPreview();
            previewing = true;

            // The shutter works only from here on, once a preview has been started.
            safeToTakePicture = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // Camera.open() with no id opens the first back-facing camera. If the camera is busy
            // or unavailable it throws; finish() then runs and camera stays null, so the setup
            // below is skipped.
            camera = Camera.open();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            finish();
        }

        if (camera != null)
        {
            Camera.Parameters parameters = camera.getParameters();

            // use the middle of the supported picture sizes
            List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
            // Picks the middle entry by integer division: with 7 sizes, 7 / 2 is 3, so index 3 is
            // used; with a single size, index 0.
            Camera.Size size = supportedPictureSizes.get(Math.round(parameters.getSupportedPictureSizes().size() / 2));

            parameters.setPictureSize(size.width, size.height);
            // Full JPEG quality from the sensor; saveBitmapFile encodes the image again at 90
            // after resizing.
            parameters.setJpegQuality(100);
            // Asks the driver to rotate the JPEG by 90 degrees, or to tag it as rotated.
            parameters.setRotation(90);

            // Continuous-picture focus and auto flash are set only when the device lists them; the
            // null checks cover devices that return no list.
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO))
            {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }

            // Applied once per surface, before surfaceChanged starts the preview.
            camera.setParameters(parameters);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (camera != null)
        {
            // The preview is stopped before release, and the field is cleared so that
            // surfaceChanged skips a released camera.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Cleared even when no camera was open, so the next surfaceChanged does not try to stop a
        // preview.
        previewing = false;
    }

    //Listener's

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.camera_shutter:
                if (!safeToTakePicture)
                    return;

                // A white background flashes behind the preview while the picture is taken; the
                // callback makes it transparent again.
                cameraLayout.setBackgroundColor(Color.WHITE);
                safeToTakePicture = false;
                // Only the JPEG callback is given, so data holds the compressed JPEG bytes.
                camera.takePicture(null, null, new Camera.PictureCallback()
                {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera)
                    {
                        cameraLayout.setBackgroundColor(Color.TRANSPARENT);
                        saveMediaData(data);
                    }
                });
                break;

            case R.id.camera_gallery:
                openGallery();
                break;

            case R.id.camera_skip:
                // Skip reports true with no path, so nothing is saved.
                afterInvoiceCapture(true, null);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled pick or any other request code is ignored, and the activity stays on the
        // camera screen.
        if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK)
            saveMediaFile(data.getData());
    }

    //Helper methods

    private void openGallery()
    {
        // GET_CONTENT with the openable category offers only content that can be opened as a
        // stream, which saveMediaFile relies on.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        startActivityForResult(Intent.createChooser(intent, "Select Image"), REQUEST_IMAGE_GALLERY);
    }

    /**
     * FromWidget starts MainActivity in a fresh task and hands the path on in its extras. Every
     * other method returns the path through setResult on the current intent. newInvoicePath is
     * null after skip or when no file could be created.
     */
    private void afterInvoiceCapture(boolean invoiceSkipUsed, String newInvoicePath)
    {
        Bundle b;
        Intent mainIntent;

        if (invoiceCaptureMethod == InvoiceCaptureMethod.FromWidget)
        {
            // The widget flow first switches the saved current service to Incharge, so
            // MainActivity opens in that service.
            PrefUtils.saveServiceCurrent( LoginType.Incharge);

            b = new Bundle();
            b.putSerializable("launch_action", Action.ACTION_OPEN_SIC);
            b.putBoolean("from_widget", isFromWidget);
            b.putBoolean("invoice_skip_used", invoiceSkipUsed);
            b.putString("new_invoice_path", newInvoicePath);

            mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("notification_extras", b);
            // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a fresh task.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }
        else if (invoiceCaptureMethod == InvoiceCaptureMethod.AddInvoice)
        {
            // The result reuses the launching intent, with the capture method and the path added
            // to it.
            mainIntent = getIntent();
            mainIntent.putExtra("invoice_capture_method", invoiceCaptureMethod);
            mainIntent.putExtra("new_invoice_path", newInvoicePath);
            setResult(Activity.RESULT_OK, mainIntent);
            finish();
        }
        else
        {
            mainIntent = getIntent();
            mainIntent.putExtra("invoice_capture_method", invoiceCaptureMethod);
            mainIntent.putExtra("new_invoice_path", newInvoicePath);
            setResult(Activity.RESULT_OK, mainIntent);
            finish();
        }
    }

    /** Create a File for saving an image */
    private File getOutputMediaFile()
    {
        File mediaStorageDir = getExternalCacheDir();
        if (!mediaStorageDir.exists())
        {
            if (!mediaStorageDir.mkdirs())
            {
                Log.d("images", "failed to create directory");
                return null;
            }
        }

        // Names files to the second, so two saves within one second get the same name, and the
        // later write replaces the earlier file.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Returns the sensor's mounting angle (0, 90, 180 or 270) for camera id CAMERA_FACING_BACK.
     */
    private int getCameraOrientation()
    {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, camInfo);
        return camInfo.orientation;
    }

    /**
     * Maps the EXIF orientation tag to degrees. Normal, flipped, transposed or missing tags give
     * 0, and a read error is logged and also gives 0.
     */
    private int getImageOrientationFromFile(String imagePath)
    {
        int rotate = 0;
        try
        {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        }
        catch (IOException e)
        {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }

        return rotate;
    }

    /**
     * Reads the MediaStore orientation column for the picked image, in degrees. It returns 0 when
     * the query gives no cursor, the column is absent or the cursor has no rows.
     */
    private int getImageOrientationFromUri(Uri uri)
    {
        final String[] ORIENTATION_COLUMN = new String[]{MediaStore.Images.Media.ORIENTATION};
        Cursor cur = getContentResolver().query(uri, ORIENTATION_COLUMN, null, null, null);

        int rotation = 0;
        try
        {
            if (cur != null)
            {
                int columnIndex = cur.getColumnIndex(ORIENTATION_COLUMN[0]);
                // Providers other than MediaStore may not have this column, so a missing column
                // falls back to 0.
                if (columnIndex >= 0 && cur.moveToFirst())
                    rotation = cur.getInt(columnIndex);
            }
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }

        return rotation;
    }

    private void saveMediaData(byte[] data)
    {
        // The first pass only fills in the dimensions; with a sample size of 1 the second pass
        // decodes at full resolution.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        bounds.inSampleSize = 1;
        bounds.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        Matrix matrix = new Matrix();
        // Rotates by the sensor angle; with 90, a 4000x3000 capture becomes 3000x4000.
        matrix.postRotate(getCameraOrientation());

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // A null path from saveBitmapFile is still passed on, so the caller gets a result without
        // a file.
        afterInvoiceCapture(false, saveBitmapFile(rotatedBitmap));
    }

    private void saveMediaFile(Uri uri)
    {
        try
        {
            // Opens the picked content read-only; a null descriptor ends here with no result.
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null)
            {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                Bitmap bitmap;
                try
                {
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                }
                finally
                {
                    // The descriptor is closed in the finally block, so it is closed even when
                    // decoding throws, and is no longer needed once the bitmap is decoded.
                    parcelFileDescriptor.close();
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(getImageOrientationFromUri(uri));

                // If decoding returns null, the exception from getWidth lands in the generic catch
                // below and is only logged.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                afterInvoiceCapture(false, saveBitmapFile(bitmap));
            }
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, "File not found: " + e.getMessage());
        }
        catch (Exception e)
        {
            // Any failure is only logged; the activity stays open and afterInvoiceCapture is not
            // called.
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Downsizes, compresses to JPEG at quality 90 and writes the file. Returns null when the
     * output file cannot be created or written.
     */
    private String saveBitmapFile(Bitmap bitmap)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap = getResizedBitMap(bitmap);
        // The JPEG is encoded in memory first, so the file is opened only to write finished bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] bitmapData = bos.toByteArray();

        File invoiceFile = getOutputMediaFile();
        if (invoiceFile == null)
        {
            Log.d(TAG, "Error creating media file, check storage permissions");
            return null;
        }

        try
        {
            // FileOutputStream truncates any existing file of the same name, and the finally block
            // closes the stream even when the write fails.
            FileOutputStream fos = new FileOutputStream(invoiceFile);
            try
            {
                fos.write(bitmapData);
            }
            finally
            {
                fos.close();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, "File not found: " + e.getMessage());
            return null;
        }
        catch (IOException e)
        {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
            return null;
        }

        return invoiceFile.getAbsolutePath();
    }

    /**
     * Landscape images are fitted to the MAX_IMAGE_*_IN_LANDSCAPE bounds (800x600), portrait to the
     * MAX_IMAGE_*_IN_PORTRAIT ones (600x800), square to 800x800. Smaller images and null pass through
     * unchanged. For example, 3264x2448 is landscape and wider than
     * 800, so it goes to scaleDown with height 600 and width 800.
     */
    private Bitmap getResizedBitMap(Bitmap bitmap)
    {
        int overHeight, overWidth;
        if (bitmap != null)
        {
            if (bitmap.getWidth() > bitmap.getHeight())
            {
                if (bitmap.getWidth() > Const.Keys.MAX_IMAGE_WIDTH_IN_LANDSCAPE || bitmap.getHeight() > Const.Keys.MAX_IMAGE_HEIGHT_IN_LANDSCAPE)
                {
                    overHeight = Const.Keys.MAX_IMAGE_HEIGHT_IN_LANDSCAPE;
                    overWidth = Const.Keys.MAX_IMAGE_WIDTH_IN_LANDSCAPE;
                    // scaleDown takes the height bound before the width bound.
                    bitmap = UtilsApp.scaleDown(bitmap, overHeight, overWidth, true);
                }
            }
            else if (bitmap.getWidth() < bitmap.getHeight())
            {
                if (bitmap.getWidth() > Const.Keys.MAX_IMAGE_WIDTH_IN_PORTRAIT || bitmap.getHeight() > Const.Keys.MAX_IMAGE_HEIGHT_IN_PORTRAIT)
                {
                    overHeight = Const.Keys.MAX_IMAGE_HEIGHT_IN_PORTRAIT;
                    overWidth = Const.Keys.MAX_IMAGE_WIDTH_IN_PORTRAIT;
                    bitmap = UtilsApp.scaleDown(bitmap, overHeight, overWidth, true);
                }
            }
            else
            {
                // Squares use a literal 800 bound: 1000x1000 is scaled toward 800x800, while
                // 800x800 is kept as it is.
                if (bitmap.getWidth() > 800)
                {
                    overHeight = 800;
                    overWidth = 800;
                    bitmap = UtilsApp.scaleDown(bitmap, overHeight, overWidth, true);
                }
            }

        }
        return bitmap;
    }

}
