/*
 * Pairs a type tag with untyped token data; create fills both fields.
 */
package com.renmevan.libcitifyd;

public class AuthToken
{
    public String type;
    public Object data;

    public static AuthToken create(String type, Object data)
    {
        AuthToken token = new AuthToken();

        token.type = type;
        token.data = data;

        return token;
    }
}
