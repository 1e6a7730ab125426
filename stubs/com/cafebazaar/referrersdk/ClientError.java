// Stand-in for the CafeBazaar referrer SDK's error enum. The SDK picks its log message by ordinal, so
// the order matters.
package com.cafebazaar.referrersdk;

public enum ClientError {
    ERROR_BAZAAR_IS_NOT_INSTALL,
    ERROR_BAZAAR_IS_NOT_COMPATIBLE,
    ERROR_CONNECTING_TO_BAZAAR,
    ERROR_SDK_IS_STARTED,
    ERROR_GETTING_REFERRER,
    ERROR_CONSUMING_REFERRER
}
