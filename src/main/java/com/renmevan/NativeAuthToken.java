/*
 * Mutable holder for a stored access token, user id and clear flag.
 */
package com.renmevan;

public class NativeAuthToken
{
    public String accessToken;
    public int userId;
    public boolean clearWhenAcknowledged;
}
