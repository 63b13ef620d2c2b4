package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melmevik.Serko.core.UtilsText;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class LocationDateTime implements Serializable
{
    private static final long serialVersionUID = 3784694509030757181L;

    public CodeName timeZone;
    private String local;
    private String utc;

    /**
     * Cuts at the first "+", or at a "-" offset after the time. For example, "2015-03-01T10:00:00+13:00" is stored by setLocal as
     * "2015-03-01T10:00:00+13:" and returned as "2015-03-01T10:00:00".
     */
    public String getLocal()
    {
        if (this.local.contains("+"))
        {
            return this.local.substring(0, this.local.indexOf("+")); //truncate any time zone info... return only the LOCAL time
        }
        else if (this.local.indexOf("T") >= 0 && this.local.lastIndexOf("-") > this.local.indexOf("T"))
        {
            return this.local.substring(0, this.local.lastIndexOf("-"));
        }
        else
        {
            return this.local;
        }
    }

    /**
     * truncates the string to its first 23 characters
     *
     * @param local
     */
    public void setLocal(String local)
    {
        // Values shorter than 23 characters, and those UtilsText.isEmpty accepts, are stored
        // unchanged. For example, "2015-03-01T10:00:00.000Z" is stored without the trailing "Z".
        if (!UtilsText.isEmpty(local) && local.length() >= 23)
        {
            this.local = local.substring(0, 23);
        }
        else
        {
            this.local = local;
        }
    }

    public String getUtc()
    {
        return utc;
    }

    /**
     * truncates the string to its first 23 characters, unless that would split a numeric offset
     *
     * @param utc
     */
    public void setUtc(String utc)
    {
        if (!UtilsText.isEmpty(utc) && utc.length() >= 23 && utc.charAt(19) != '+' && utc.charAt(19) != '-')
        {
            this.utc = utc.substring(0, 23);
        }
        else
        {
            this.utc = utc;
        }
    }

    /**
     * Kept out of JSON, so Jackson does not treat this getter as a utcDateTime property.
     */
    @JsonIgnore
    public DateTime getUtcDateTime()
    {
        return DateTime.parse(utc, ISODateTimeFormat.dateTimeParser().withZoneUTC());
    }
}
