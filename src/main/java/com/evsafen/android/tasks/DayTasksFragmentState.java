/*
 * Carries the day screen's view state: selected date, scrolled date, mode, starred filter,
 * picker-shown flag and completed-hidden flag. It is parceled as one Bundle under short keys.
 * writeToParcel stores each date as a timestamp, and the Parcel constructor rebuilds dates through
 * MlDateTime, so the keys on both sides must match. clone uses Object.clone, a shallow copy, so
 * copies share the same MlDate objects.
 */
package com.evsafen.android.tasks;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlDateTime;

import org.jetbrains.annotations.NotNull;

public class DayTasksFragmentState implements Cloneable, Parcelable
{
    public MlDate mDate;
    public MlDate mScrolledDate;
    public int mMode;
    public boolean mStarred;
    public boolean mPickerShown;
    public boolean mCompletedHidden;

    public static final Creator<DayTasksFragmentState> CREATOR =
            new ClassLoaderCreator<DayTasksFragmentState>()
    {
        // Both factory methods ignore the given class loader, because the constructor reads the
        // bundle with this class's own loader.
        @Override
        public DayTasksFragmentState createFromParcel( Parcel parcel, ClassLoader classLoader )
        {
            return new DayTasksFragmentState( parcel );
        }

        @Override
        public DayTasksFragmentState createFromParcel( Parcel parcel )
        {
            return new DayTasksFragmentState( parcel );
        }

        @Override
        public DayTasksFragmentState[] newArray( int size )
        {
            return new DayTasksFragmentState[size];
        }
    };

    public DayTasksFragmentState()
    {
        // Defaults: both dates are today, mode is 0, nothing is starred, the picker is closed and
        // completed tasks are hidden.
        mDate = MlDate.Companion.today();
        mScrolledDate = MlDate.Companion.today();
        mMode = 0;
        mStarred = false;
        mPickerShown = false;
        mCompletedHidden = true;
    }

    public DayTasksFragmentState( Parcel in )
    {
        Bundle bundle = in.readBundle( DayTasksFragmentState.class.getClassLoader() );
        if ( bundle == null )
        {
            // With no bundle, the fields keep Java defaults: null dates, mode 0 and all flags
            // false, not the values the no-arg constructor sets.
            return;
        }
        // A missing date key reads as timestamp 0. A missing "completed" key reads as false,
        // unlike the true given by the no-arg constructor.
        mDate = new MlDateTime( bundle.getLong( "date", 0 ) ).getMlDate();
        mScrolledDate = new MlDateTime( bundle.getLong( "scrolled", 0 ) ).getMlDate();
        mMode = bundle.getInt( "mode", 0 );
        mStarred = bundle.getBoolean( "star", false );
        mPickerShown = bundle.getBoolean( "picker", false );
        mCompletedHidden = bundle.getBoolean( "completed", false );
    }

    public MlDate getDate()
    {
        return mDate;
    }

    public void setDate( MlDate date )
    {
        mDate = date;
    }

    public int getMode()
    {
        return mMode;
    }

    public void setMode( int mode )
    {
        mMode = mode;
    }

    public boolean isStarred()
    {
        return mStarred;
    }

    public void setStarred( boolean starred )
    {
        mStarred = starred;
    }

    public boolean isPickerShown()
    {
        return mPickerShown;
    }

    public void setPickerShown( boolean pickerShown )
    {
        mPickerShown = pickerShown;
    }

    public boolean isCompletedHidden()
    {
        return mCompletedHidden;
    }

    public void setCompletedHidden( boolean completedHidden )
    {
        mCompletedHidden = completedHidden;
    }

    /**
     * Backed by mScrolledDate, which is saved under the key "scrolled".
     */
    public MlDate getScrollOutOfDate()
    {
        return mScrolledDate;
    }

    public void setScrollOutOfDate( MlDate scrollOutOfDate )
    {
        mScrolledDate = scrollOutOfDate;
    }

    @NotNull
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        Bundle bundle = new Bundle();
        bundle.putLong( "date", mDate.getTimeStamp() );
        bundle.putLong( "scrolled", mScrolledDate.getTimeStamp() );
        bundle.putInt( "mode", mMode );
        bundle.putBoolean( "star", mStarred );
        bundle.putBoolean( "picker", mPickerShown );
        bundle.putBoolean( "completed", mCompletedHidden );
        out.writeBundle( bundle );
    }
}
