/*
 * Wraps the framework's biometric APIs. authenticate shows the prompt and reports through one of
 * its two callbacks on the main thread. getFingerprintStatus maps BiometricManager results to
 * small codes. The prompt needs Android P, and the status needs Q.
 */
package com.belnerel.bk.utils

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/**
 * Fingerprint check through the framework's BiometricPrompt.
 */
class BiometricHelper {

    /**
     * Shows the system prompt; onError runs when it fails, is cancelled or is not available.
     */
    fun authenticate(activity: Activity, onSuccess: () -> Unit, onError: () -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            onError()
            return
        }
        // Using mainExecutor delivers both callbacks on the main thread.
        val executor = activity.mainExecutor
        // Tapping the cancel button also calls onError.
        BiometricPrompt.Builder(activity)
            .setTitle("指纹解锁")
            .setNegativeButton("取消", executor) { _, _ -> onError() }
            .build()
            .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    onSuccess()
                }

                // onAuthenticationFailed is not overridden, so a rejected finger calls neither
                // callback and the prompt stays open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    onError()
                }
            })
    }

    companion object {
        /**
         * -1: no fingerprint hardware, 0: ready, 1: hardware unavailable now, 2: none enrolled.
         */
        fun getFingerprintStatus(context: Context): Int {
            // Below Q, or with no BiometricManager, the result is -1, the same as having no
            // hardware.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
            return when (context.getSystemService(BiometricManager::class.java)?.canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS -> 0
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> 1
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> 2
                else -> -1
            }
        }
    }
}
