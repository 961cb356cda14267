/*
 * Copies the full display size and the cutout's safe insets into two public static arrays, then
 * starts the game activity and finishes itself. Both arrays are written in onCreate before the
 * game activity is launched, so code running in that activity reads them already filled.
 */
package com.zenravio.sankuo.npc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;

import com.zenravio.sankuo.Application;

/**
 * Launcher: measures the real screen size and the safe-area insets, which GameManager reads when
 * it fits the design size, then starts the game activity.
 */
public class LogoActivity extends Activity
{
    // Width and height in pixels of the whole display
    public static int[] ScreenRealSize = new int[2];
    // Insets left, top, right and bottom in pixels that the display cutout keeps clear
    public static int[] ScreenSafeArea = new int[4];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the whole display, system bars included, unlike getMetrics.
        display.getRealMetrics(metrics);
        ScreenRealSize[0] = metrics.widthPixels;
        ScreenRealSize[1] = metrics.heightPixels;
        DisplayCutout cutout = display.getCutout();
        // Without a cutout the four insets keep their initial zeros.
        if (cutout != null)
        {
            ScreenSafeArea[0] = cutout.getSafeInsetLeft();
            ScreenSafeArea[1] = cutout.getSafeInsetTop();
            ScreenSafeArea[2] = cutout.getSafeInsetRight();
            ScreenSafeArea[3] = cutout.getSafeInsetBottom();
        }
        startActivity(new Intent(this, Application.class));
        // finish takes this activity off the back stack, so leaving the game does not return here.
        finish();
    }
}
