package com.renmevan;

import android.content.Intent;

import com.renmevan.libcitifyd.BaseRenmevanActivity;

/**
 * This is the main activity for the default config.
 */
public class MainActivity extends BaseRenmevanActivity
{
    /**
     * Passes results on unchanged, so the base React activity still receives them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
