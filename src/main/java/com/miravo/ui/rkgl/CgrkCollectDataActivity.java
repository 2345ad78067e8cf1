package com.miravo.ui.rkgl;

import com.miravo.ui.base.ICBaseActivity;

/** 采购入库扫码采集 */
public class CgrkCollectDataActivity extends ICBaseActivity {
}
