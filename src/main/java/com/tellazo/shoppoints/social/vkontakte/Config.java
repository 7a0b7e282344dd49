package com.tellazo.shoppoints.social.vkontakte;

public class Config
{
	public static final String API_URL = "https://api.vkontakte.ru/method/execute";
	// The API methods and the sign-in page can be pointed elsewhere by the system properties named beside them.
	public static final String METHOD_URL = System.getProperty("vkontakte.api.url", "https://api.vkontakte.ru/method/");
	static final String OAUTH_URL = System.getProperty("vkontakte.oauth.url", "https://api.vkontakte.ru/oauth/");

	public static final String APP_ID = "YOUR_APP_ID";
    public static final String REDIRECT_URL = "blank.html";
    public static final String RESPONSE_TYPE_CLIENT = "token";
    public static final String SCOPE_CLIENT = "friends,wall,offline";
    /**
     * The four %s slots take, in order, the client id, the scope, the redirect URI and the
     * response type.
     */
    public static final String LOGIN_FORMAT_URL = OAUTH_URL + "authorize?client_id=%s&scope=%s&redirect_uri=%s&display=touch&response_type=%s";

}
