// A stand-in for the error of Facebook's sign-in dialog, named by QuotesFragment's sign-in listener.
package com.facebook.android;

public class DialogError extends Throwable {
}
