/*
 * Decodes a bitmap from a path inside the app's assets. It returns null when the asset cannot be
 * opened or read, and closes any stream it opened.
 */
package com.nordatra.uspectrumx.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {
    public static Bitmap loadBitmapFromAssets(Context context, String imagePath) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(imagePath);
            // Also null when the data is not a decodable image.
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // close failures are ignored
                }
            }
        }
    }
}
