/*
 * Selectable list item holding a key, display value, drawable id, id and, for memberships, a
 * program id, built from a preference, a membership or plain values. Only the selection flag can
 * change after construction, through toggleSelection or setSelected.
 */
package com.melmevik.Serko.views;

import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.Preference;

public class ProfilePreferenceItem
{
    private String mKey, mValue;
    /**
     * Used to save drawable ID for different kind of preferences
     */
    private int mDrawable;
    private boolean mSelected;
    /**
     * Stays 0 when built from a key and value.
     */
    private int mId;

    /**
     * Only set from a membership; every other constructor leaves it 0.
     */
    private int mProgramId;

    /**
     * The preference code becomes the key and its name the value.
     */
    public ProfilePreferenceItem(Preference preference, int drawable, boolean selected)
    {
        this.mKey = preference.code;
        this.mValue = preference.name;
        this.mId = preference.id;
        this.mDrawable = drawable;
        this.mSelected = selected;
    }

    /**
     * Id and program id stay 0 here.
     */
    public ProfilePreferenceItem(String key, String value, int drawable, boolean selected)
    {
        mKey = key;
        mValue = value;
        mDrawable = drawable;
        mSelected = selected;
    }

    /**
     * The key stays null here.
     */
    public ProfilePreferenceItem(int id, String value, int drawable, boolean selected)
    {
        mId = id;
        mValue = value;
        mDrawable = drawable;
        mSelected = selected;
    }

    /**
     * The membership number becomes the key and its program's name the value, so the program must
     * be non-null.
     */
    public ProfilePreferenceItem(Membership membership, int drawable, boolean selected)
    {
        this.mKey = membership.number;
        this.mValue = membership.program.name;
        this.mDrawable = drawable;
        this.mSelected = selected;
        this.mId = membership.id;
        this.mProgramId = membership.program.id;
    }

    public void toggleSelection()
    {
        mSelected = !mSelected;
    }

    public void setSelected(boolean selected)
    {
        mSelected = selected;
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public String getKey()
    {
        return mKey;
    }

    public String getValue()
    {
        return mValue;
    }

   public int getDrawable()
    {
        return mDrawable;
    }

    public int getId()
    {
        return mId;
    }

    public int getProgramId()
    {
        return mProgramId;
    }
}
