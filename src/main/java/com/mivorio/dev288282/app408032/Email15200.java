/*
 * Builds an email from three string resources read through the application context, hands it to
 * EmailUtils.sendEmail with the caller's context, then logs an "Email" analytics event with the
 * same address and subject.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.content.res.Resources;

public class Email15200 {

    public void runIntent(Context context) {

        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();

        final String toAddress = res.getString(R.string.Email15200_address);
        final String subject = res.getString(R.string.Email15200_subject);
        final String bodyText = res.getString(R.string.Email15200_text);

        EmailUtils.sendEmail(context, toAddress, subject, bodyText);

        Analytics.logEvent("Email", toAddress, subject);
    }
}
