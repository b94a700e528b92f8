/*
 * Collects the program's fixed values as static final fields: preference file names and keys,
 * Intent extra keys, bundled help pages and their headers, server endpoints built from one base
 * address, request and response field names, server result codes, user-facing texts, timing
 * intervals, storage paths, request codes and labels. The class has no methods and no mutable
 * state. A value written in one class is read back in another only because both refer to the same
 * field. Nearly every field is a compile-time constant that javac copies into each class using it,
 * so changing one needs those classes recompiled; the server URLs are the exception.
 */
package com.elteren.npd.properties;

public final class PropertiesNew
{
	// Shared Preferences file Key(Name)
	public static final String PREFS_NAME = "PrefsFile";

	//Keys for SharedPreferences
	public static final String pref_app_configuration_level = "pref_app_configuration_level";
	/**
	 * Each preference key's text equals its field name. Renaming the field keeps saved data
	 * readable, but changing the string leaves values already stored under the old text where no
	 * reader looks for them, so they read back as the caller's default.
	 */
	public static final String pref_is_user_registered = "pref_is_user_registered";
	public static final String pref_is_service_on = "pref_is_service_on";
	public static final String pref_is_user_photo_available = "pref_is_user_photo_available";
	public static final String pref_is_user_video_tone_available = "pref_is_user_video_tone_available";
	public static final String pref_is_status_on = "pref_is_status_on";
	public static final String pref_is_default_status_feature_on = "pref_is_default_status_feature_on";
	public static final String pref_dontSendSms2Contacts = "pref_dontSendSms2Contacts";
	/**
	 * This key's text differs from pref_dontSendSms2Contacts, so a value stored under one never
	 * overwrites or shadows a value stored under the other.
	 */
	public static final String pref_dontSendSms2Contacts_tmp = "pref_dontSendSms2Contacts_tmp";
	public static final String pref_video_tone_enabled_for_contacts = "pref_video_tone_enabled_for_contacts";
	public static final String pref_video_tone_for_self = "pref_video_tone_for_self";
	public static final String pref_user_name = "pref_user_name";
	public static final String pref_user_msisdn_value = "pref_user_msisdn_value";
	public static final String pref_user_msisdn_full = "pref_user_msisdn_full";
	public static final String pref_user_country_code = "pref_user_country_code";
	public static final String pref_user_imei = "pref_user_imei";
	public static final String pref_statusValue = "pref_statusValue";
	public static final String pref_statusDurationValue = "pref_statusDurationValue";
	public static final String pref_statusDurationPlusCurrentTimeValue = "pref_statusDurationPlusCurrentTimeValue";
	public static final String pref_ownUpdateLastSyncTime = "pref_ownUpdateLastSyncTime";
	public static final String pref_phonebatteryLowOrIdleOrNormal = "pref_phonebatteryLowOrIdleOrNormal";
	/**
	 * The stored key text must match exactly, spelling included, in every place that reads or
	 * writes it; a near miss creates a second, independent entry.
	 */
	public static final String pref_phonebatteryLowOrIdleOrNormal_commited2Server = "pref_phonebatteryLowOrIdleOrNormal_commited2Server";
	public static final String pref_ownCorporateImageIdForDownload = "pref_ownCorporateImageIdForDownload";
	public static final String pref_ownCorporateVideoIdForDownload = "pref_ownCorporateVideoIdForDownload";
	public static final String pref_is_autoDownloadOnWifi_on = "pref_is_autoDownloadOnWifi_on";
	public static final String pref_appValidCode = "pref_appValidCode";
	public static final String pref_appValidMsg = "pref_appValidMsg";
	public static final String pref_appPreviousVersion = "pref_appPreviousVersion";

	//Keys for Shared Preferences for Unknown Contacts Status and Profiles
	public static final String PREFS_NAME_unknownNumbers = "UnknownNumbersCachedPreferences";
	/**
	 * These three prefixes are held for the preference file named by PREFS_NAME_unknownNumbers, a
	 * different file from PREFS_NAME. Each ends with an underscore and their texts differ, so if
	 * the same suffix is appended to each, the three resulting keys stay distinct.
	 */
	public static final String pref_timeCacheAppender = "time_";
	public static final String pref_UnknownNumberProfileCacheAppender = "unknownProfile_";
	public static final String pref_UnknownNumberStatusCacheAppender = "unknownStatus_";

	// All Intent keys
	public static final String intent_appConfigurationHappening = "appConfigurationHappening";
	/**
	 * An extra's value is found only when the sending putExtra and the receiving get call use
	 * identical text. Both sides reading these shared fields keeps them in step, provided both are
	 * compiled against the same value.
	 */
	public static final String intent_accessedFromDashBoard = "accessedFromDashBoard";
	public static final String intent_TnC_Accepted = "tncAccepted";
	public static final String intent_AppRegistered = "appRegistered";
	public static final String intent_startBGService = "startBGService";
	public static final String intent_calling_activity = "callingActivity";
	public static final String intent_data_modified = "data_modified";
	public static final String intent_ActivityName = "ActivityName";
	public static final String intent_profileId = "profileId";
	public static final String intent_profileValue = "profileValue";
	public static final String intent_userName = "userName";
	public static final String intent_userMsisdn = "userMsisdn";
	public static final String intent_userCountryCode = "userCountryCode";
	public static final String intent_imagePath = "imagePath";
	public static final String intent_imageHeader = "imageHeader";
	public static final String intent_filePath = "filePath";
	public static final String intent_position = "position";
	public static final String intent_contact_msisdns_arrayList = "contact_msisdns_arrayList";
	public static final String intent_statusDetailList = "statusDetailList";
	public static final String intent_userProfilesMapList = "userProfilesMap";
	public static final String intent_userContactsMapList = "userContactsMap";
	public static final String intent_userDetailMap = "userDetailMap";

	// For Webview URL and header
	public static final String intent_webViewUrl = "url";
	public static final String intent_webViewHeaderValue = "header";


	public static final String url_AboutUs_HtmlFile = "file:///android_asset/htmls/aboutus.html";
	public static final String url_TnC_HtmlFile= "file:///android_asset/htmls/tnc.html";
	public static final String url_FAQ_HtmlFile= "file:///android_asset/htmls/faq.html";
	public static final String url_profilePhoto_HtmlFile = "file:///android_asset/htmls/profile_photo_help.html";
	public static final String url_setProfile_HtmlFile = "file:///android_asset/htmls/profile_help.html";
	public static final String url_setVideoTone_HtmlFile = "file:///android_asset/htmls/video_help.html";
	public static final String url_editRegister_HtmlFile  = "file:///android_asset/htmls/registration_help.html";
	/**
	 * Same page as url_setProfile_HtmlFile, so the profiles screen and the profile edit screen
	 * show identical help.
	 */
	public static final String url_profiles_HtmlFile = "file:///android_asset/htmls/profile_help.html";
	public static final String url_contacts_HtmlFile  = "file:///android_asset/htmls/contacts_help.html";
	public static final String url_setStatus_HtmlFile  = "file:///android_asset/htmls/status_help.html";
	/**
	 * Same page as url_editRegister_HtmlFile, so OTP entry and registration share one help file.
	 */
	public static final String url_enterOTP_HtmlFile = "file:///android_asset/htmls/registration_help.html";


	// Resource Help Header Values
	public static final String help_TnC_Header = "Terms & Conditions";
	public static final String help_profilePhoto_Header = "Profile Photo Help";
	public static final String help_setProfile_Header = "Profile Help";
	public static final String help_setVideoTone_Header = "Video-Tone Help";
	public static final String help_editRegister_Header = "Registration Help";
	public static final String help_Profiles_Header = "Profiles Help";
	public static final String help_setStatus_Header = "Status Help";
	public static final String help_AboutUs_Header = "About Us";
	public static final String help_FAQ_Header = "FAQs";
	public static final String help_contacts_Header = "Contacts Help";
	public static final String help_enterOTP_Header = "OTP Help";


	//Time to wait during Splash Screen
	public static final int SPLASH_TIME_OUT = 2000;


	//HTTP URL layer
	public static final String url= System.getProperty("server.url", "http://server.example/VyuCall/");

	/**
	 * Each endpoint is the base url plus a servlet path and a method query parameter, joined by
	 * plain concatenation, so the base must end with a slash. With no server.url property set,
	 * this one becomes the default base followed by Registration?method=otpGenerate. url comes
	 * from a System.getProperty call, so these are not compile-time constants. They are computed
	 * once when the class initializes, and a later change to the property is not seen.
	 */
	public static final String url_generateOTP = url+"Registration?method=otpGenerate";
	public static final String url_regenerateOTP= url+"Registration?method=otpReGenerate";
	/**
	 * The same servlet is called as method=register for a first registration and as
	 * method=editUser when an existing user changes details. Which endpoint a caller picks decides
	 * the server action.
	 */
	public static final String url_validateOTP_firstTimeRegistration = url+"Registration?method=register";
	public static final String url_validateOTP= url+"Registration?method=editUser";
	/**
	 * Every endpoint already contains a question mark. Any further parameter appended to the URL
	 * text must be joined with an ampersand, or the server sees a malformed method value.
	 */
	public static final String url_syncContactsStatus=  url+"StatusMsgRequest?method=completeStatus";
	public static final String url_syncContactsProfileInfo=  url+"ProfileRequest?method=completeProfile";
	public static final String url_syncContactsVideoInfo=  url+"VideoRequest?method=completeVideo";
	public static final String url_uploadingFile=  url+"VideoRequest?method=uploadVideo";
	public static final String url_updateContacts=  url+"Registration?method=addContacts";
	public static final String url_getCallerProfile= url+"ProfileRequest?method=getProfile";
	public static final String url_getCalleeStatus= url+"StatusMsgRequest?method=getStatus";
	public static final String url_deleteUserStatus = url+"StatusMsgRequest?method=deleteStatus";
	public static final String url_setStatus= url+"StatusMsgRequest?method=setStatus";
	public static final String url_setProfileInfo= url+"ProfileRequest?method=setProfile";
	public static final String url_editProfileInfo= url+"ProfileRequest?method=editProfile";
	public static final String url_deleteProfileInfo= url+"ProfileRequest?method=deleteProfile";
	/**
	 * Upload and download of video share the VideoRequest servlet and differ only in the method
	 * value. The same holds for the image endpoints built on ImageRequest.
	 */
	public static final String url_downloadingFile=  url+"VideoRequest?method=downloadVideo";
	public static final String url_disableOrEnableStatus= url+"StatusMsgRequest?method=changeStatusFlag";
	public static final String url_uploadingPhoto= url+"ImageRequest?method=uploadImage";
	public static final String url_removingPhoto= url+"ImageRequest?method=changeImageStatus";
	public static final String url_changeVideoStatus=  url+"VideoRequest?method=changeVideoStatus";
	public static final String url_changeName= url+"Registration?method=editUserName";
	public static final String url_syncContactsThumbnailInfo=  url+"ImageRequest?method=completeImage";
	public static final String url_downloadingThumbnail=  url+"ImageRequest?method=downloadThumbnail";
	public static final String url_downloadingImage=  url+"ImageRequest?method=downloadImage";
	public static final String url_ownUpdateFromServer=  url+"ProfileRequest?method=getOwnInfo";

	//HTTP params used
	public static final String req_referenceNo = "ReferenceNumber";
	public static final String req_msisdn = "msisdn";
	public static final String req_old_msisdn = "old_msisdn";
	public static final String req_username = "username";
	public static final String req_imei = "imei";
	public static final String req_otp = "otp";
	public static final String req_contacts = "contacts";
	public static final String req_version = "version";
	public static final String req_mode = "mode";
	public static final String req_startCount = "startCount";
	public static final String req_endCount = "endCount";
	public static final String req_contact_msisdn = "contact_msisdn";
	public static final String req_contactName = "contactName";
	public static final String req_profileId = "profileId";
	public static final String req_videoId = "videoId";
	public static final String req_message = "message";
	public static final String req_duration = "duration";
	public static final String req_uploaded_image = "uploaded_image";
	public static final String req_uploaded_file = "uploaded_file";
	public static final String req_imageStatus = "imageStatus";
	public static final String req_videoStatus = "videoStatus";
	public static final String req_msgStatus = "msgStatus";
	public static final String req_lastSyncTime = "lastSyncTime";
	public static final String req_sendSmsToContactNumbers = "sendSmsToContactNumbers";
	public static final String req_videoHeight = "videoHeight";
	public static final String req_uploaded_thumbnail = "uploaded_thumbnail";
	public static final String req_PhonebatteryLowOrIdleOrNormal = "PhoneBatteryLowOrIdleOrNormal";
	public static final String req_msgId = "msgId";


	//HTTP or Server Header codes and responses
	public static final String res_contact_msisdn = "contact_msisdn";
	public static final String res_code = "code";
	public static final String res_status = "status";
	public static final String res_syncTime = "syncTime";
	public static final String res_description = "description";
	public static final String res_message = "message";
	public static final String res_contact_msisdn_id = "contact_msisdn_id";
	public static final String res_contact_msisdn_details="contact_msisdn_details";
	public static final String res_profile = "profile";
	public static final String res_msgId = "msgId";
	public static final String res_msgDefault = "msgDefault";
	public static final String res_profileId = "profileId";
	public static final String res_image = "image";
	public static final String res_video = "video";
	public static final String res_videoId = "videoId";
	public static final String res_profileMsg = "profileMsg";
	public static final String res_statusMsg = "statusMsg";
	public static final String res_msgStatus = "msgStatus";
	/**
	 * res_duration_left and res_durationLeft are two different key texts. A response field is
	 * found only under the exact spelling the reader uses.
	 */
	public static final String res_duration_left = "duration_left";
	public static final String res_response = "response";
	public static final String res_durationLeft = "durationLeft";
	public static final String res_success = "success";
	public static final String res_imageId = "imageId";



	//Application HTTP Key
	public static final String appMode= "ANDROID";


	//------------------http server response common code-------------------------------------
	public static final String successCode = "1";
	public static final String serverErrorCode = "0";
	public static final String otpErrorCode = "4";
	public static final String clearDataCode = "3";

	//Enter OTP
	public static final String otpInvalidMsisdn = "501";
	public static final String otpInvalidRequestType = "502";
	public static final String otpTimeOut = "503";
	public static final String otpInvalid = "504";
	public static final String otpRetryCountExceeds = "505";
	public static final String otpStillValid = "506";


	//Requesting OTP
	public static final String appVersionDifferenceCode = "2";




	// Messages displayed to the user
	public static final String noDownload = "No video-tone to download";
	public static final String noDelete = "No video-tone to delete";
	public static final String noPlay = "No video-tone to play";


	//Profile Application Name for server
	public static final String app_profile = "VyuCall Profile";


	//Default status message if status is not providing
	public static final String defaultStatus = "Online";



	//Buffer size
	public static final int BUF_SIZE = 8;
	// Character set
	public static final String CHAR_SET = "iso-8859-1";

	//HTTP URL TIMEOUT CONSTANTS
	public static final int TIME_OUT = 20000;
	/**
	 * A quarter of TIME_OUT, 5000 against 20000 in the same unit.
	 */
	public static final int TIME_OUT_SHORT = 5000;

	//Minimum Idle time to start the service
	public static final long minimumIdleTime = 3600000;//1*60*60*1000 milliseconds = 1 hour
	/**
	 * With minimumIdleTime at one hour, this interval fits 3600000 / 300000 = 12 times into it.
	 */
	public static final long BGProcessRunningInterval = 300000;//5*60*1000 milliseconds = 5 minutes

	public static final int totalSyncCount = 10;

	//Accelerometer sensor application constants
	public static final long AccelerometerRunningInterval = 120000;//2*60*1000 milliseconds = 2 minutes
	/**
	 * The 12-hour limit equals 43200000 / 120000 = 360 accelerometer intervals of 2 minutes each.
	 */
	public static final long lowBatteryOrIdleMaxTime = 43200000;//12*60*60*1000 milliseconds = 12 hour
	/**
	 * Twenty minutes equals four runs of BGProcessRunningInterval (4 × 300000 = 1200000).
	 */
	public static final long AllVideoTonesDownloadRunningInterval=1200000;//1200000ms = 20 minutes = 20*60*1000 milliseconds
	public static final String startAction = "start";
	/**
	 * Two-state texts compared by value. Anything other than these exact strings matches neither
	 * state.
	 */
	public static final String statusCommitted2Server = "committed";
	public static final String statusPending2Server = "pending";


	//message apender meaning " 'x' (might be 0) available contacts video-tones "
	public static final String notification_appendString= " new contact Video tones available";
	public static final String notification_ContentTitle = "VyuCall";
	public static final String notification_Header = "VyuCall Contact Video tones";
	/**
	 * The two notification ids differ. Android replaces a posted notification that has the same
	 * id, so notifications posted under these two ids do not overwrite each other.
	 */
	public static final int notification_id = 741184;
	public static final int notification_status_id = 711184;

	//Contacts separator
	public static final String contact_separator = "|";

	public static final String blankSpace = "";

	/**
	 * The embedded newline breaks this message over two lines wherever it is shown.
	 */
	public static final String refreshingContacts = "Refreshing contacts\nPlease wait ...";

	//Phone state values and messages
	public static final String PhoneNormal = "normal";
	/**
	 * Field names and texts differ here: PhoneSleeping holds "idle" and PhoneBatteryLow holds
	 * "low". The stored or compared value is the text, not the field name.
	 */
	public static final String PhoneSleeping = "idle";
	public static final String PhoneBatteryLow = "low";
	public static final String PhoneSleepingMsg = "Phone is in idle mode";
	public static final String PhoneBatteryLowMsg = "Mobile battery is low";
	public static final String serviceOFFButton = "Keep it OFF";
	public static final String serviceONButton = "Turn it ON";
	public static final String serviceOffTextMsg = "Service is OFF right now";

	//Database name used for this project.
	public static final String DB_NAME = "vyucall_1.db";

	//Cache duration (48 hours) for unknown numbers status and profile details
	public static final long UnknownStatusAndProfileCacheDuration = 172800000;

	//Storage paths
	public static final String sdCardPath = "/Android/data/";
	public static final String dBFolder = "/databases/";
	/**
	 * Each path begins and ends with a slash, so a segment such as a package name can be placed
	 * between them without extra separators. For example, "/data/data/" + name + "/databases/" +
	 * DB_NAME gives one well-formed path.
	 */
	public static final String internalStoragePath = "/data/data/";


	//Status contacts cache list
	public static final String SetOfStatus =  "SetOfStatus";

	//Email ID for Feedback
	public static final String feedback_emailId = "feedback@app.example";
	public static final String feedback_subject = "VyuCall feedback ";
	public static final String open_app = "Open App";

	//URl to open Play Store
	public static final String playStoreAppInvoke = "market://details?id=";
	/**
	 * Both strings end in "id=" and need an app package name appended. The market scheme is
	 * handled by an installed store app, while the https form opens in a browser when no such app
	 * responds.
	 */
	public static final String playStoreHttpUrl = "https://play.google.com/store/apps/details?id=";

	/**
	 * Ends with a newline so that text appended after it, such as a store link, starts on its own
	 * line.
	 */
	public static final String shareAppMessage = "Download the VyuCall app from Google Play Store \n";

	//Status
	public static final String statusDisabled = "Status feature is disabled right now ...";
	public static final String loading = "Loading contact details ...";

	/**
	 * The two literals are joined at compile time, so this is still one constant string.
	 */
	public static final String autoSyncOnWifi = "Video tones are downloading in the " +
			"background . This video tone will be automatically downloaded in sometime .";
	public static final String noStatusFound = "No status found ...";

	//Min user video duration allowed
	public static final float minUserVideoDuration = 5.0f;

	//Max user video duration allowed
	public static final float maxUserVideoDuration = 15.0f;

	//Dialog button and text sizes
	public static final float DialogButtonTextSize1 = 16.0f;
	/**
	 * Both sizes are floats. Neither is tied to a unit here; the unit depends on the call that
	 * applies them.
	 */
	public static final float DialogButtonTextSize = 19.0f;
	public static final String buttonCancel = "Cancel";
	public static final String buttonOk = "Ok";

	/**
	 * Differs from skipPhotoAfterConfiguration only in the closing instruction. The first is for
	 * the setup flow with its skip option, the second for a later visit where BACK leaves the
	 * screen.
	 */
	public static final String skipPhotoDuringConfiguration = "You haven't set the profile photo . To skip , " +
			"dismiss this pop-up and  click on 'Skip this step'";

	public static final String skipPhotoAfterConfiguration = "You haven't set the profile photo . To skip , " +
			"dismiss this pop-up and  press BACK key";


	//Close app Options
	public static final String closeAppConfirm= "Do you want to close the application ?";
	public static final String skipStep= "Do you want to close the application ?";

	//for Status and Video tone edit to display accordingly.
	public static final String SetFromBackend_download = "Download";
	/**
	 * Two button texts. A caller comparing against them must use exactly "Download" or "Skip".
	 */
	public static final String SetFromBackend_skip = "Skip";

	//Messages when the video tone or profile photo was set from the server
	public static final String VideoToneSetFromBackend= "Video tone has been set for you from the server .";
	/**
	 * Pairs with VideoToneSetFromBackend: one message for an image set from the server, one for a
	 * video tone.
	 */
	public static final String ImageSetFromBackend= "Profile photo has been set for you from the server .";

	//Starting position
	public static final float startingFromZero = 0;

	//Screen names
	public static final String splash_ui ="Splash Screen";
	/**
	 * Screen labels are plain text, and all of them differ. Two screens given equal text could not
	 * be told apart wherever these labels are used.
	 */
	public static final String tnc_ui = "TnC Screen";
	public static final String full_image_ui = "Full Image Screen";
	public static final String webview_ui = "Help Screen";
	public static final String edit_name_ui  = "Name edit Screen";
	public static final String enter_otp_ui = "OTP Screen";
	public static final String edit_status_ui ="Status edit Screen";
	public static final String edit_profile_ui = "Profile edit Screen";
	public static final String edit_registration_ui = "New/Edit Registration Screen";

	public static final String edit_video_tone_ui = "Video-Tone edit Screen";
	public static final String show_status_ui ="Status detail Screen";
	public static final String video_tone_ui = "Video-Tone Screen";
	public static final String show_registration_ui = "Registration detail Screen";
	public static final String edit_profile_photo_ui = "Profile photo Screen";

	public static final String contact_detail_ui = "Contact Detail Screen";
	public static final String user_profile_detail_ui = "User Profile detail Screen";
	public static final String contacts_ui = "Contacts Screen";
	public static final String profiles_ui = "Profiles Screen";
	public static final String dashboard_ui  = "DashBoard Screen";
	public static final String finish_ui = "Finish Configuration Screen";
	public static final String incoming_callnormal__ui = "Incoming Call Normal Screen";
	public static final String incoming_call_video_ui = "Incoming Call Video Screen";


	public static final String video_player_ui ="Video play Screen";



	//Event names
	public static final String event_dashboard_cat = "DashBoard Operation";
	/**
	 * Event category labels, each distinct text. Only the text is used, so editing a label changes
	 * what is recorded from then on.
	 */
	public static final String event_share_cat = "Going to Share App link";
	public static final String event_feedback_cat = "Going to provide feedback";

	public static final String event_edit_profile_cat = "Profile Edited";
	public static final String event_delete_profile_cat = "Profile Removed";
	public static final String event_set_profile_cat = "Profile Added";

	public static final String event_own_image_download_cat = "Own Image Downloaded Manually";
	public static final String event_delete_contact_tone_cat = "Delete Contact Video-Tone";
	public static final String event_own_video_tone_download_cat = "Own Video-tone Downloaded Manually";
	public static final String event_enableOrDisable_video_for_self_cat = "Enable/Disable Video-Tone for self";
	public static final String event_user_video_uploaded_cat = "User Video-tone Uploaded";

	public static final String event_remove_photo_cat = "Photo Removed";
	public static final String event_edit_photo_cat = "Photo Uploaded";

	public static final String event_edit_name_cat = "Name Edited";
	public static final String event_register_cat = "Mobile Number Registration complete";

	public static final String event_set_status_cat = "Status Set";
	public static final String event_enableOrDisable_cat = "Enable/Disable Status";
	public static final String event_tnc_cat = "TnC Agree confirm";
	public static final String event_contact_video_tone_download_cat = "Contact Video-Tone Downloaded manually";
	public static final String event_download_contact_tone_cat = "Download Contact Video-Tone manually";


	public static final String event_contact_image_download_cat = "Contact Image Downloaded Manually";

	public static final String event_clear_data_cat = "Clear App Data";
	public static final String event_call_contact_cat = "Call Contact";

	/**
	 * The three call event labels separate incoming calls with a video tone, normal incoming
	 * calls, and outgoing calls.
	 */
	public static final String event_video_tone_incoming_call_cat = "Video-Tone Incoming Call with profile displayed and fetched online";
	public static final String event_normal_incoming_call_cat  = "Normal Incoming Call with profile displayed and fetched online";
	public static final String event_outgoing_call_cat = "Outgoing Call with status fetched from server";

	public static final String event_update_cat = "Update App";
	public static final String event_refresh_contacts_cat = "Manually Refresh Contacts";
	public static final String event_enableOrDisable_video_cat = "Enable/Disable Video-Tone for contacts";

	public static final String event_send_SMS_cat = "Allow SMS";
	public static final String event_splash_cat = "App Configuration Level";

	/**
	 * The size limits are floats with no unit given here. maxPhotoSize, videoSizeAllowed and
	 * selectedVideoSizeMax are compared with values the callers compute.
	 */
	public static final float maxPhotoSize = 1.00f;
	public static final float videoSizeAllowed = 20f;
	public static final float selectedVideoSizeMax = 250f;
	/**
	 * Photos share the "/media/user/" folder with userVideoFolder. Only the distinct file names
	 * below keep photo, thumbnail, temporary and video files from overwriting one another.
	 */
	public static final String userPhotoFolder = "/media/user/";
	public static final String userPhotoFileName = "image.jpeg";
	public static final String userPhotoTempFileName = "image_temp.jpeg";
	public static final String userPhotoThumbFileName = "imageThumb.jpeg";
	public static final String userPhotoThumbTempFileName = "imageThumb_temp.jpeg";
	/**
	 * The thumbnail edge, 100, is far below the 2048 cap given by ImageMaxDimension.
	 */
	public static final int ThumbnailDimension = 100;
	public static final int ImageMaxDimension = 2048;

	/**
	 * An int, so a battery level compared with it must be on the same scale.
	 */
	public static final int batteryMinLevel=15;

	//Request codes for startActivityForResult
	public static final int ACTIVITY_SPLASH_SCREEN = 7001;
	/**
	 * Request codes run from 7001 to 7007 with no repeats. onActivityResult can tell results apart
	 * only while they stay distinct, so a new screen should take an unused value such as 7008.
	 */
	public static final int ACTIVITY_EDIT_REGISTRATION = 7002;
	public static final int ACTIVITY_EDIT_PROFILE_PHOTO = 7003;
	public static final int ACTIVITY_EDIT_VIDEO_TONE = 7004;
	public static final int ACTIVITY_EDIT_PROFILE = 7005;
	public static final int ACTIVITY_EDIT_STATUS = 7006;
	public static final int ACTIVITY_ENTER_OTP = 7007;


	//Video tone folder
	public static final String userVideoFolder = "/media/user/";
	/**
	 * Contact thumbnails and full images use separate folders. Files with the same name in the two
	 * folders do not clash.
	 */
	public static final String contactThumbnailImageFolder = "/media/contacts/thumb/";
	public static final String contactFullImageFolder = "/media/contacts/full/";
	/**
	 * The trimmed video has its own name, so writing it never replaces Video.mp4 in the shared
	 * user folder.
	 */
	public static final String userVideoFileName = "Video.mp4";
	public static final String userTrimmedVideoFileName = "Video_trimmed.mp4";

	/**
	 * These boolean flags are compile-time constants. javac may drop code guarded by them in
	 * classes that read them, so flipping one takes effect only after those classes are
	 * recompiled.
	 */
	public static final boolean fetchProfileAndDataOnline = true;


	public static final boolean enabledPhoneBookIntegration=false;
	public static final boolean sendNewContactsPushOnEditNumber=false;
	/**
	 * Preference key texts for a popup's stored position: one flag telling whether a position
	 * exists, and the two coordinates.
	 */
	public static final String IS_POPUP_POSITION_SET  = "isPopupPositionSet";
	public static final String X_POSITION  = "xPosition";
	public static final String Y_POSITION = "yPosition";

	//OTP dialog user name and user number display and values
	public static final String sameName = "New name entered is same as registered name";//Name same dialog when same name entered
	public static final String sameNumber = "New number entered is same as registered number"; //Number same dialog when same number entered
	/**
	 * Key text for passing an OTP value, separate from the request parameter "otp".
	 */
	public static final String otpValue = "otpValue";

	/**
	 * Failure texts for the two photo operations, cropping and removing.
	 */
	public static final String croppingPhotoFailure = "Error Occured while cropping profile photo";
	public static final String removePhotoFailure = "Error Occured while removing profile photo";

	public static final String addAnotherProfile  = "Do you want to add another profile ?";

	/**
	 * A compile-time constant, so it behaves like the flags above when changed.
	 */
	public static final boolean SHOW_REFERENCE_LAYOUT = true;

	//Font files in assets
	public static final String font_bold_file_full_path = "fonts/new_Roboto-Medium.ttf";
	public static final String font_normal_file_full_path = "fonts/Roboto-Regular.ttf";

}
