package com.evvenix.share;

import android.app.Activity;

/**
 * Base of the screens whose content can be shared; InfoDetailActivity shares through its page's
 * share call (checkUserStatus('share')).
 */
public class ShareActivity extends Activity {
}
