/*
 * Unchecked exception with a message; the view tests expect it when init gets a null app id.
 */
package com.dx.mobile.captcha;

/**
 * Thrown when the view is set up or started with wrong arguments.
 */
public class DXCaptchaErrorException extends RuntimeException {

    public DXCaptchaErrorException(String message) {
        super(message);
    }
}
