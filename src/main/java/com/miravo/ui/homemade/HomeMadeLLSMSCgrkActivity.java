package com.miravo.ui.homemade;

import com.miravo.ui.base.ICBaseActivity;

/** 自制件扫码入库 */
public class HomeMadeLLSMSCgrkActivity extends ICBaseActivity {
}
