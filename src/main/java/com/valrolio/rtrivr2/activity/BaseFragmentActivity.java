package com.valrolio.rtrivr2.activity;

/**
 * Base of the screens that host fragments. BaseActivity is already a FragmentActivity, so this
 * adds nothing to it.
 */
public class BaseFragmentActivity extends BaseActivity {
}
