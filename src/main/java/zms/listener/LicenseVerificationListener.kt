package zms.listener

/**
 * Receives the steps of LicenseRepository.license().
 */
interface LicenseVerificationListener {
    /**
     * Called on the IO thread for a valid time-bound licence, to store its key and remaining days.
     * An exception thrown here makes the verification count as refused.
     */
    fun updateLicenseKeyAndRemainingDay(key: String, remainingDays: Int)

    /**
     * The result: 1 valid, 2 invalid or refused, 3 URL or network failure.
     */
    fun verificationCallbackListener(result: Int)
}
