// A stand-in for Facebook's error type, named by QuotesFragment's sign-in listener.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
