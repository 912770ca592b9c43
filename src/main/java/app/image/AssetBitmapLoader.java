/*
 * Decodes an image file from the app's assets, opened through the running activity instance, into
 * a Bitmap; the result is null when the asset cannot be opened or read.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yc.framework.core.YiCaiGameActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Asset 图片加载器
 */
public final class AssetBitmapLoader {

    /**
     * 从 Asset 加载 Bitmap
     * 
     * @param path 资源路径
     * @return Bitmap，加载失败时为 null
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap;
        // 该选项未传给 decodeStream，不影响解码结果
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 2;
        try {
            // The activity instance must already be set when this runs.
            InputStream is = YiCaiGameActivity.instance.getAssets().open(path);
            // For data that is not a decodable image, decodeStream returns null instead of
            // throwing, so callers get null here too.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
