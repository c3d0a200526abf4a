/*
 * A captcha view variant that changes only the configure defaults: UI version 5, which selects the
 * other built-in script, and a 362 by 335 base size used for scaling.
 */
package com.dx.mobile.captcha;

import android.content.Context;
import android.util.AttributeSet;

public class DXCaptchaViewV5 extends DXCaptchaView {


    public DXCaptchaViewV5(Context context) {
        super(context);
    }

    public DXCaptchaViewV5(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DXCaptchaViewV5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DXCaptchaViewV5(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void configure() {
        uiVersion = 5;
        setBaseSize(362, 335);
    }
}
