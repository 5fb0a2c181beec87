// Stands in for the CombineBitmap library's WechatLayoutManager: up to nine square pictures in a group-chat grid
// (one alone, up to four in 2 x 2, else 3 x 3), the rows centred and the odd ones in the top row.
package com.othershe.combinebitmap.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class WechatLayoutManager {
    public Bitmap combineBitmap(int size, int gap, int gapColor, Bitmap[] bitmaps) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(gapColor);
        int count = Math.min(bitmaps.length, 9);
        if (count == 0) return result;
        int columns = count == 1 ? 1 : count <= 4 ? 2 : 3;
        int rows = (count + columns - 1) / columns;
        int cell = (size - gap * (columns + 1)) / columns;
        int first = count % columns == 0 ? columns : count % columns;
        int top = (size - rows * cell - (rows - 1) * gap) / 2;
        for (int i = 0; i < count; i++) {
            int row = i < first ? 0 : 1 + (i - first) / columns;
            int column = i < first ? i : (i - first) % columns;
            int inRow = row == 0 ? first : columns;
            int x = (size - inRow * cell - (inRow - 1) * gap) / 2 + column * (cell + gap);
            int y = top + row * (cell + gap);
            canvas.drawBitmap(bitmaps[i], null, new Rect(x, y, x + cell, y + cell), null);
        }
        return result;
    }
}
