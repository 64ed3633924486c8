// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android-Image-Cropper 2.8.0, not served
// by any registry here; the manifest names it). Without the cropping UI: it takes the largest centred
// rectangle of the requested aspect ratio (the whole image when none is set), writes that part as JPEG to
// the output uri (or a cache file) and returns the CropImage.ActivityResult, or an error result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Uri output = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_OUTPUT);
        CharSequence title = intent.getCharSequenceExtra(CropImage.CROP_IMAGE_EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        int aspectX = intent.getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_Y, 0);
        CropImage.ActivityResult result;
        try {
            if (source == null) {
                throw new IllegalArgumentException("No image to crop");
            }
            Bitmap bitmap;
            InputStream in = getContentResolver().openInputStream(source);
            try {
                // The image is decoded at full size. There is no sampling down and no turn for
                // EXIF orientation, both of which the library applies when it loads the picture.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) in.close();
            }
            if (bitmap == null) {
                throw new IllegalStateException("Failed to load sampled bitmap: " + source);
            }
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (aspectX > 0 && aspectY > 0) {
                int width = bitmap.getWidth();
                int height = width * aspectY / aspectX;
                if (height > bitmap.getHeight()) {
                    height = bitmap.getHeight();
                    width = height * aspectX / aspectY;
                }
                int left = (bitmap.getWidth() - width) / 2;
                int top = (bitmap.getHeight() - height) / 2;
                rect.set(left, top, left + width, top + height);
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            OutputStream out = getContentResolver().openOutputStream(output);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                if (out != null) out.close();
            }
            // The rotation is always reported as 0, because nothing here lets the user turn the
            // image as the library's cropping screen does.
            result = new CropImage.ActivityResult(source, output, null, rect, 0);
            setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        } catch (Exception e) {
            result = new CropImage.ActivityResult(source, null, e, null, 0);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                    new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        }
        finish();
    }
}
