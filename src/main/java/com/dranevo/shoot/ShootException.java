package com.dranevo.shoot;

import android.util.AndroidException;

/**
 * Checked app-level exception with the usual message and cause constructors.
 */
public final class ShootException extends AndroidException {
    /**
     * Create an empty ShootException.
     */
    public ShootException() {
    }

    /**
     * Create a new ShootException with the desired error message.
     *
     * @param message the detailed message for the exception.
     */
    public ShootException(String message) {
        super(message);
    }

    /**
     * Create a new ShootException with the desired error message
     * and the causing Exception.
     *
     * @param message the detailed message for the exception.
     * @param cause the causing Exception cause.
     */
    public ShootException(String message, Throwable cause) {
        // Keeps the causing exception, so stack traces show the root failure.
        super(message, cause);
    }
}
