package com.ralmeza.edge;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's Application class. It holds the one typeface that the scan list and the device tabs
 * set on their row text.
 */
public class EdgeApplication extends Application
{
    private static Typeface typeface = null;

    /**
     * Created on first use and shared by every caller after that.
     */
    public static Typeface getTypeface(Context context)
    {
        if (typeface == null)
        {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return typeface;
    }
}
