// Stand-in for the application platform: the profile typed at sign-up.
package com.galvedor.user;

public class UserProfileInfo extends UserInfoBase
{
	public final String userName, title, fullName, firstName, lastName, phone, email, phoneType, company, languageCode, timeZone;

	public UserProfileInfo(String userName, String title, String fullName, String firstName, String lastName, String phone,
			String email, String phoneType, String company, String languageCode, String timeZone)
	{
		this.userName = userName;
		this.title = title;
		this.fullName = fullName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phone = phone;
		this.email = email;
		this.phoneType = phoneType;
		this.company = company;
		this.languageCode = languageCode;
		this.timeZone = timeZone;
	}
}
