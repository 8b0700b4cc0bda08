/*
 * An activity subclass whose only addition is returning a fixed identifier string from getId.
 */
package com.zalterix.valentine.red.theme;

import com.zalterix.BaseActivity;

public class MainActivity extends BaseActivity {
    @Override
    public String getId() {
        return "YOUR_APP_ID";
    }
}
