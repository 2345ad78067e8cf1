package com.miravo.ui.sscx;

import com.miravo.ui.base.ICBaseActivity;

/** 物料现存量查询 */
public class WlxclActivity extends ICBaseActivity {
}
