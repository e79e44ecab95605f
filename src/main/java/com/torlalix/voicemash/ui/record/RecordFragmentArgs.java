/*
 * Holds the arguments for the record screen in one map under the keys base, lyric, invite and
 * followsing, each a ParseObject. fromBundle reads them out of a navigation bundle, requiring a
 * non-null base and storing null for any optional key that is absent. toBundle writes the values
 * back, and Builder assembles a new set from a base or from an existing instance. The getters cast
 * straight from the map, and equals, hashCode and toString are built from the four values.
 */
package com.torlalix.voicemash.ui.record;

import android.os.Bundle;
import android.os.Parcelable;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.HashMap;

public class RecordFragmentArgs
{
    /**
     * Keyed by argument name. Once an instance is built the map is only read, since every setter
     * lives on Builder.
     */
    private final HashMap arguments = new HashMap();
    private RecordFragmentArgs()
    {
    }

    /**
     * Copies the given map, so a Builder can keep changing its own map after build without
     * touching the result.
     */
    private RecordFragmentArgs(HashMap argumentsMap)
    {
        this.arguments.putAll(argumentsMap);
    }

    /**
     * Each key follows the same pattern: take the value if it is present, with the type check
     * deciding whether the read is allowed. Only base is required and it must be non-null, while
     * lyric, invite and followsing become null when missing. Example: a bundle holding only base
     * yields base set and the other three null.
     */
    public static RecordFragmentArgs fromBundle(Bundle bundle)
    {
        RecordFragmentArgs __result = new RecordFragmentArgs();
        // Bundle needs a class loader that can see ParseObject to rebuild the stored values, and
        // the reads below rely on it.
        bundle.setClassLoader(RecordFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("base"))
        {
            ParseObject base;
            // Passes whenever ParseObject implements Parcelable or Serializable; otherwise no
            // value of this type could have been stored in a bundle, so the method throws.
            if (Parcelable.class.isAssignableFrom(ParseObject.class) || Serializable.class.isAssignableFrom(ParseObject.class))
            {
                base = (ParseObject) bundle.get("base");
            }
            else
            {
                throw new UnsupportedOperationException(ParseObject.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
            // A present key holding null is rejected just like a missing key.
            if (base == null)
            {
                throw new IllegalArgumentException("Argument \"base\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("base", base);
        }
        else
        {
            throw new IllegalArgumentException("Required argument \"base\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("lyric"))
        {
            ParseObject lyric;
            if (Parcelable.class.isAssignableFrom(ParseObject.class) || Serializable.class.isAssignableFrom(ParseObject.class))
            {
                lyric = (ParseObject) bundle.get("lyric");
            }
            else
            {
                throw new UnsupportedOperationException(ParseObject.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
            // A null value is accepted here and stored as it is.
            __result.arguments.put("lyric", lyric);
        }
        else
        {
            // The key is stored explicitly, so the getter returns null and equals sees the key as
            // present.
            __result.arguments.put("lyric", null);
        }
        if (bundle.containsKey("invite"))
        {
            ParseObject invite;
            if (Parcelable.class.isAssignableFrom(ParseObject.class) || Serializable.class.isAssignableFrom(ParseObject.class))
            {
                invite = (ParseObject) bundle.get("invite");
            }
            else
            {
                throw new UnsupportedOperationException(ParseObject.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
            __result.arguments.put("invite", invite);
        }
        else
        {
            __result.arguments.put("invite", null);
        }
        if (bundle.containsKey("followsing"))
        {
            ParseObject followsing;
            if (Parcelable.class.isAssignableFrom(ParseObject.class) || Serializable.class.isAssignableFrom(ParseObject.class))
            {
                followsing = (ParseObject) bundle.get("followsing");
            }
            else
            {
                throw new UnsupportedOperationException(ParseObject.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
            __result.arguments.put("followsing", followsing);
        }
        else
        {
            __result.arguments.put("followsing", null);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public ParseObject getBase()
    {
        return (ParseObject) arguments.get("base");
    }

    @SuppressWarnings("unchecked")
    public ParseObject getLyric()
    {
        return (ParseObject) arguments.get("lyric");
    }

    @SuppressWarnings("unchecked")
    public ParseObject getInvite()
    {
        return (ParseObject) arguments.get("invite");
    }

    @SuppressWarnings("unchecked")
    public ParseObject getFollowsing()
    {
        return (ParseObject) arguments.get("followsing");
    }

    /**
     * Writes each value under its own key: as a Parcelable when ParseObject implements Parcelable
     * or the value is null, and otherwise as a Serializable. Each optional key is always written,
     * as null when it is missing, so the result always has lyric, invite and followsing keys.
     */
    @SuppressWarnings("unchecked")
    public Bundle toBundle()
    {
        Bundle __result = new Bundle();
        if (arguments.containsKey("base"))
        {
            ParseObject base = (ParseObject) arguments.get("base");
            // A null value also takes this branch, since putParcelable accepts null and casting
            // null never throws.
            if (Parcelable.class.isAssignableFrom(ParseObject.class) || base == null)
            {
                __result.putParcelable("base", (Parcelable) Parcelable.class.cast(base));
            }
            else if (Serializable.class.isAssignableFrom(ParseObject.class))
            {
                __result.putSerializable("base", (Serializable) Serializable.class.cast(base));
            }
            else
            {
                throw new UnsupportedOperationException(ParseObject.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        if (arguments.containsKey("lyric"))
        {
            ParseObject lyric = (ParseObject) arguments.get("lyric");
            if (Parcelable.class.isAssignableFrom(ParseObject.class) || lyric == null)
            {
                __result.putParcelable("lyric", (Parcelable) Parcelable.class.cast(lyric));
            }
            else if (Serializable.class.isAssignableFrom(ParseObject.class))
            {
                __result.putSerializable("lyric", (Serializable) Serializable.class.cast(lyric));
            }
            else
            {
                throw new UnsupportedOperationException(ParseObject.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        else
        {
            __result.putSerializable("lyric", null);
        }
        if (arguments.containsKey("invite"))
        {
            ParseObject invite = (ParseObject) arguments.get("invite");
            if (Parcelable.class.isAssignableFrom(ParseObject.class) || invite == null)
            {
                __result.putParcelable("invite", (Parcelable) Parcelable.class.cast(invite));
            }
            else if (Serializable.class.isAssignableFrom(ParseObject.class))
            {
                __result.putSerializable("invite", (Serializable) Serializable.class.cast(invite));
            }
            else
            {
                throw new UnsupportedOperationException(ParseObject.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        else
        {
            __result.putSerializable("invite", null);
        }
        if (arguments.containsKey("followsing"))
        {
            ParseObject followsing = (ParseObject) arguments.get("followsing");
            if (Parcelable.class.isAssignableFrom(ParseObject.class) || followsing == null)
            {
                __result.putParcelable("followsing", (Parcelable) Parcelable.class.cast(followsing));
            }
            else if (Serializable.class.isAssignableFrom(ParseObject.class))
            {
                __result.putSerializable("followsing", (Serializable) Serializable.class.cast(followsing));
            }
            else
            {
                throw new UnsupportedOperationException(ParseObject.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        else
        {
            __result.putSerializable("followsing", null);
        }
        return __result;
    }

    /**
     * Two instances match only if, for each key, both hold it or both lack it, and the values are
     * equal or both null. ParseObject.equals decides whether two values are equal.
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (object == null || getClass() != object.getClass())
        {
            return false;
        }
        RecordFragmentArgs that = (RecordFragmentArgs) object;
        if (arguments.containsKey("base") != that.arguments.containsKey("base"))
        {
            return false;
        }
        if (getBase() != null ? !getBase().equals(that.getBase()) : that.getBase() != null)
        {
            return false;
        }
        if (arguments.containsKey("lyric") != that.arguments.containsKey("lyric"))
        {
            return false;
        }
        if (getLyric() != null ? !getLyric().equals(that.getLyric()) : that.getLyric() != null)
        {
            return false;
        }
        if (arguments.containsKey("invite") != that.arguments.containsKey("invite"))
        {
            return false;
        }
        if (getInvite() != null ? !getInvite().equals(that.getInvite()) : that.getInvite() != null)
        {
            return false;
        }
        if (arguments.containsKey("followsing") != that.arguments.containsKey("followsing"))
        {
            return false;
        }
        if (getFollowsing() != null ? !getFollowsing().equals(that.getFollowsing()) : that.getFollowsing() != null)
        {
            return false;
        }
        return true;
    }

    /**
     * Combines the four values with the factor 31, treating null as 0, and ignores whether each
     * key is present, which stays consistent with equals. Example: with all four values null the
     * result goes 1 → 31 → 961 → 29791 → 923521.
     */
    @Override
    public int hashCode()
    {
        int result = 1;
        result = 31 * result + (getBase() != null ? getBase().hashCode() : 0);
        result = 31 * result + (getLyric() != null ? getLyric().hashCode() : 0);
        result = 31 * result + (getInvite() != null ? getInvite().hashCode() : 0);
        result = 31 * result + (getFollowsing() != null ? getFollowsing().hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "RecordFragmentArgs{"
                + "base=" + getBase()
                + ", lyric=" + getLyric()
                + ", invite=" + getInvite()
                + ", followsing=" + getFollowsing()
                + "}";
    }

    /**
     * Collects arguments in its own map. build copies that map, so one builder can produce several
     * independent instances.
     */
    public static class Builder
    {
        private final HashMap arguments = new HashMap();

        /**
         * Copies the entries of an existing instance, so the setters here leave the original
         * unchanged.
         */
        public Builder(RecordFragmentArgs original)
        {
            this.arguments.putAll(original.arguments);
        }

        /**
         * base is required from the start, so every instance built from this constructor has a
         * non-null base.
         */
        public Builder(ParseObject base)
        {
            if (base == null)
            {
                throw new IllegalArgumentException("Argument \"base\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("base", base);
        }

        public RecordFragmentArgs build()
        {
            RecordFragmentArgs result = new RecordFragmentArgs(arguments);
            return result;
        }

        /**
         * Keeps base non-null after construction too, while the optional setters below accept
         * null.
         */
        public Builder setBase(ParseObject base)
        {
            if (base == null)
            {
                throw new IllegalArgumentException("Argument \"base\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("base", base);
            return this;
        }

        public Builder setLyric(ParseObject lyric)
        {
            this.arguments.put("lyric", lyric);
            return this;
        }

        public Builder setInvite(ParseObject invite)
        {
            this.arguments.put("invite", invite);
            return this;
        }

        public Builder setFollowsing(ParseObject followsing)
        {
            this.arguments.put("followsing", followsing);
            return this;
        }

        /**
         * The Builder getters read the pending values before build is called.
         */
        @SuppressWarnings("unchecked")
        public ParseObject getBase()
        {
            return (ParseObject) arguments.get("base");
        }

        @SuppressWarnings("unchecked")
        public ParseObject getLyric()
        {
            return (ParseObject) arguments.get("lyric");
        }

        @SuppressWarnings("unchecked")
        public ParseObject getInvite()
        {
            return (ParseObject) arguments.get("invite");
        }

        @SuppressWarnings("unchecked")
        public ParseObject getFollowsing()
        {
            return (ParseObject) arguments.get("followsing");
        }
    }
}
