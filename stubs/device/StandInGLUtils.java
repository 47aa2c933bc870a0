package device;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GLUtils' upload to the GPU (not rebuilt: Robolectric has no GPU).
 * It keeps the level and size of each bitmap that it is handed, as "level:WxH".
 */
@Implements(GLUtils.class)
public class StandInGLUtils
{
    public static final List<String> uploads = new ArrayList<>();

    /**
     * This stub only records. It ignores the target and border and uploads nothing, unlike
     * GLUtils, which uploads the bitmap to the bound texture.
     */
    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
    {
        uploads.add(level + ":" + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
