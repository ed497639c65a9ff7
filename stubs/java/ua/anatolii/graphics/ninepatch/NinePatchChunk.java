// Stand-in for NinePatchChunk (ua.anatolii.graphics.ninepatch.NinePatchChunk), not served by the
// registry. It turns a bitmap that still carries the 1-pixel 9-patch border of a raw .9.png into a
// NinePatchDrawable: black marks on the top and left edges are the stretchable areas, on the bottom
// and right edges the content padding. A bitmap that already has a compiled chunk is used as it is.
package ua.anatolii.graphics.ninepatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class NinePatchChunk {
    // Res_png_9patch: "no colour" hint for every region.
    private static final int NO_COLOR = 0x00000001;

    public static NinePatchDrawable create9PatchDrawable(Context context, Bitmap bitmap, String srcName) {
        byte[] compiled = bitmap.getNinePatchChunk();
        if (compiled != null && NinePatch.isNinePatchChunk(compiled)) {
            return new NinePatchDrawable(context.getResources(), bitmap, compiled, new Rect(), srcName);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] top = new int[width];
        int[] bottom = new int[width];
        int[] left = new int[height];
        int[] right = new int[height];
        bitmap.getPixels(top, 0, width, 0, 0, width, 1);
        bitmap.getPixels(bottom, 0, width, 0, height - 1, width, 1);
        bitmap.getPixels(left, 0, 1, 0, 0, 1, height);
        bitmap.getPixels(right, 0, 1, width - 1, 0, 1, height);

        List<Integer> xDivs = divs(top);
        List<Integer> yDivs = divs(left);
        Rect padding = padding(bottom, right);
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);

        int colors = (xDivs.size() + 1) * (yDivs.size() + 1);
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + colors)).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1);
        chunk.put((byte) xDivs.size());
        chunk.put((byte) yDivs.size());
        chunk.put((byte) colors);
        chunk.putInt(0);
        chunk.putInt(0);
        chunk.putInt(padding.left);
        chunk.putInt(padding.right);
        chunk.putInt(padding.top);
        chunk.putInt(padding.bottom);
        chunk.putInt(0);
        for (int div : xDivs) {
            chunk.putInt(div);
        }
        for (int div : yDivs) {
            chunk.putInt(div);
        }
        for (int i = 0; i < colors; i++) {
            chunk.putInt(NO_COLOR);
        }
        return new NinePatchDrawable(context.getResources(), content, chunk.array(), padding, srcName);
    }

    private static boolean isMark(int pixel) {
        return pixel == Color.BLACK;
    }

    // Start and end (exclusive) of each marked run along an edge, in content coordinates.
    private static List<Integer> divs(int[] edge) {
        List<Integer> divs = new ArrayList<>();
        boolean inMark = false;
        for (int i = 1; i < edge.length - 1; i++) {
            if (isMark(edge[i]) != inMark) {
                inMark = !inMark;
                divs.add(i - 1);
            }
        }
        if (inMark) {
            divs.add(edge.length - 2);
        }
        return divs;
    }

    // The content area is the marked run of the bottom and right edges; none means no padding.
    private static Rect padding(int[] bottom, int[] right) {
        Rect padding = new Rect();
        List<Integer> horizontal = divs(bottom);
        if (horizontal.size() >= 2) {
            padding.left = horizontal.get(0);
            padding.right = bottom.length - 2 - horizontal.get(horizontal.size() - 1);
        }
        List<Integer> vertical = divs(right);
        if (vertical.size() >= 2) {
            padding.top = vertical.get(0);
            padding.bottom = right.length - 2 - vertical.get(vertical.size() - 1);
        }
        return padding;
    }
}
