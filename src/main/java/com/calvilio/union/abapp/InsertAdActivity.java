package com.calvilio.union.abapp;

import android.app.Activity;

/**
 * 插屏广告页，由 MainActivity 的 ProgressHandler 消息 3 拉起
 */
public class InsertAdActivity extends Activity {
}
