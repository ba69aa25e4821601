// Stand-in for the application platform: an authenticator app enrolment in progress; qrCode is a base64 SVG data URL.
package com.galvedor.user;

public record TotpEnrolment(String uri, String issuer, String account, String setupKey, String qrCode)
{
}
