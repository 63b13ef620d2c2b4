/*
 * Passport record with number and countries. The issued and expiry strings are held privately so
 * their setters can cut them. A value of 23 or more characters keeps only its first 23, and
 * shorter values are stored unchanged. The getters return whatever was stored.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.core.UtilsText;

public class Passport
{
    public int id;
    public String number;
    public CodeName issuingCountry;
    public CodeName nationalityCountry;

    private String issued;
    private String expires;

    public String getIssued()
    {
        return this.issued;
    }

    /**
     * truncates the string to its first 23 characters
     *
     * @param issued
     */
    public void setIssued(String issued)
    {
        // For example, a 29-character timestamp with a "+13:00" offset keeps its first 23
        // characters, dropping the offset.
        if (!UtilsText.isEmpty(issued) && issued.length() >= 23)
        {
            this.issued = issued.substring(0, 23);
        }
        else
        {
            this.issued = issued;
        }    }

    public String getExpires()
    {
        return expires;
    }

    /**
     * truncates the string to its first 23 characters
     *
     * @param expires
     */
    public void setExpires(String expires)
    {
        // Same rule as setIssued: values of 23 characters or more are cut to 23, shorter ones kept
        // as given.
        if (!UtilsText.isEmpty(expires) && expires.length() >= 23)
        {
            this.expires = expires.substring(0, 23);
        }
        else
        {
            this.expires = expires;
        }
    }
}
