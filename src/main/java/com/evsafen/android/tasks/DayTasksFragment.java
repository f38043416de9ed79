/*
 * Screen for one day's tasks, with a week bar above the list and four app-bar buttons: order,
 * context switch, later-today and starred. Button and title clicks go to a DayTasksPresenter,
 * which calls back into the IDayTasksView methods here to update the bar, the week bar and the
 * scroll position. onCreate fixes the button order, and the visibility setters use that order by
 * index. onViewCreated adds drag-and-drop to the list. The presenter's parcelable state is written
 * under the key "state". Task editing opens TaskAEActivity with request code 1.
 */
package com.evsafen.android.tasks;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.evsafen.android.AbstractFragment;
import com.evsafen.android.IDragAdapter;
import com.evsafen.android.MainActivity;
import com.evsafen.android.R;
import com.evsafen.android.addedit.TaskAEActivity;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.dnd.BlockedItemTouchHelper;
import com.evsafen.android.models.list.AbstractListElement;
import com.evsafen.android.models.list.TaskElement;
import com.evsafen.android.permissions.IPermissionManager;
import com.evsafen.android.permissions.PermissionManager;
import com.evsafen.android.sections.StructuralTasksSection;
import com.evsafen.android.utils.ActivityNavigator;
import com.evsafen.android.utils.DialogUtils;
import com.evsafen.android.utils.DragCallback;
import com.evsafen.android.weekbar.WeekBar;
import com.evsafen.android.weekbar.WeekBarAdapter;
import com.evsafen.android.widgets.ContextSwitchMenu;
import com.evsafen.android.widgets.actionbar.MlActionBarButton;

import java.util.List;

import kotlin.Unit;

import timber.log.Timber;

public class DayTasksFragment extends AbstractFragment<DayTasksPresenter> implements IDayTasksView
{
    public WeekBar mWeekBar;

    @Override
    public DayTasksPresenter getPresenter()
    {
        // Each call builds a new presenter bound to this view.
        return new DayTasksPresenter( this );
    }

    @Override
    public IPermissionManager getPermissionManager()
    {
        // Returns null while the fragment has no activity, so callers must handle a missing
        // permission manager.
        if ( getActivity() == null )
        {
            return null;
        }
        return new PermissionManager( getActivity() );
    }

    @Override
    public void onCreate( View v )
    {
        Timber.v( "Opening of DayTasksFragment" );
        // Keeps this fragment instance across activity recreation, so mWeekBar and the presenter
        // survive configuration changes.
        setRetainInstance( true );

        // The four buttons are handed to initButtons in this order, so index 0 is order, 1 is
        // context, 2 is later and 3 is star. Every getButtons().get(n) call below depends on this
        // order.
        MlActionBarButton.Data dataOrder = new MlActionBarButton.Data( true, false,
                R.drawable.ic_order, null,
                button ->
                {
                    getMPresenter().onOrderClick();
                    return Unit.INSTANCE;
                } );

        MlActionBarButton.Data dataContext = new MlActionBarButton.Data( false, false,
                R.drawable.ic_context_switch, null,
                button ->
                {
                    // The menu is anchored at button 1, the context button itself. Its callback
                    // reloads the structural section only if the presenter currently has one,
                    // because getSection can return null.
                    new ContextSwitchMenu( getActivity(), this, () ->
                    {
                        StructuralTasksSection section =
                                getMPresenter().getSection( StructuralTasksSection.class );
                        if ( section != null )
                        {
                            section.reload( true );
                        }
                        return Unit.INSTANCE;
                    } ).showAt( getMAppBar().getButtons().get( 1 ) );
                    return Unit.INSTANCE;
                } );

        MlActionBarButton.Data dataLater = new MlActionBarButton.Data( false, true,
                R.drawable.icontop_later_today_o_n, R.drawable.icontop_later_today_o_f_f,
                R.string.info_title_show_today, R.string.info_title_show_today_later,
                button ->
                {
                    getMPresenter().onLaterClick();
                    return Unit.INSTANCE;
                } );

        MlActionBarButton.Data dataStar = new MlActionBarButton.Data( false, true,
                R.drawable.ic_star_filled, R.drawable.ic_star_void,
                R.string.info_title_show_all_tasks, R.string.info_title_show_starred_tasks,
                button ->
                {
                    getMPresenter().onStarClick();
                    return Unit.INSTANCE;
                } );

        //noinspection unchecked
        getMAppBar().initButtons( dataOrder, dataContext, dataLater, dataStar );
        getMAppBar().setTriangle( true );
        getMAppBar().setOnTitleClick( view ->
        {
            getMPresenter().onTitleClick();
            return Unit.INSTANCE;
        } );

        mWeekBar = v.findViewById( R.id.week_bar );
        mWeekBar.setItemAnimator( null );

        // Runs last, after mWeekBar is assigned, so week-bar calls the presenter makes while
        // restoring can reach the bar.
        getMPresenter().restoreState( getArguments() );
    }

    @Override
    public int getLayout()
    {
        return R.layout.activity_list_week_bar;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // The cast throws ClassCastException unless the list's adapter implements IDragAdapter.
        final IDragAdapter iDragAdapter = (IDragAdapter)getRecyclerView().getAdapter();
        DragCallback    callback = new DragCallback( iDragAdapter, getRecyclerView() );
        ItemTouchHelper helper   = new BlockedItemTouchHelper( callback );
        helper.attachToRecyclerView( getRecyclerView() );
        // The same callback is attached to the touch helper and also stored on the fragment.
        setCallback( callback );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putParcelable( "state", getMPresenter().getState() );

        // MainActivity, when it is the host, adds its own entries to the same bundle.
        if ( getActivity() instanceof MainActivity )
        {
            ( (MainActivity)getActivity() ).saveInstanceState( outState );
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Bundle state = new Bundle();
        onSaveInstanceState( state );
    }

    /**
     * DatePicker Methods
     */
    @Override
    public void showDialog( DatePickerDialog.OnDateSetListener onDateSetListener,
                            DialogInterface.OnCancelListener onCancelListener,
                            DialogInterface.OnDismissListener onDismissListener,
                            MlDate date )
    {
        DialogUtils.showDatePicker( getContext(), onDateSetListener, onCancelListener,
                onDismissListener, date );
    }

    /**
     * Assumes the list uses a LinearLayoutManager. An offset of 0 puts the item at the top edge.
     */
    public void scrollToPosition( int position )
    {
        ( (LinearLayoutManager) getRecyclerView().getLayoutManager() )
                .scrollToPositionWithOffset( position, 0);
    }

    /**
     * Returns without scrolling if the list, a TaskAdapter or its items are missing.
     */
    public void scrollToTask( String id )
    {
        RecyclerView recyclerView = getRecyclerView();
        if ( recyclerView == null )
        {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( !( adapter instanceof TaskAdapter ) )
        {
            return;
        }
        List<AbstractListElement> items = ( (TaskAdapter) adapter ).getItems();
        if ( items == null )
        {
            return;
        }
        // Finds the first TaskElement with this id and takes its index in the full item list,
        // counting non-task rows. For example, in [header, task a, task b] the id of b gives 2. An
        // unknown id falls back to 0, which scrolls to the top.
        int position = Stream.of( items )
                .filter( item -> item instanceof TaskElement )
                .map( item -> (TaskElement)item )
                .filter( taskElement -> id.equals( taskElement.id() ) )
                .map( items::indexOf )
                .findFirst()
                .orElse( 0 );

        scrollToPosition( position );
    }

    @Override
    public void selectDate( WeekBarAdapter.OnDateSelect listener, DayTasksFragmentState state )
    {
        // Both week-bar methods need onCreate to have run, since mWeekBar is null before that.
        mWeekBar.selectDate( listener, state );
    }

    @Override
    public void setWeekBarBackground( @ColorInt int color )
    {
        mWeekBar.setBackgroundColor( color );
    }

    @Override
    public void initWeekBar( WeekBarAdapter.OnDateSelect listener, DayTasksFragmentState state )
    {
        mWeekBar.initialize( listener, state );
    }

    @Override
    public void setOrderVisibility( int visible )
    {
        getMAppBar().getButtons().get( 0 ).setVisibility( visible );
    }

    @Override
    public void setContextVisibility( int visible )
    {
        getMAppBar().getButtons().get( 1 ).setVisibility( visible );
    }

    @Override
    public void setLaterVisibility( int visible )
    {
        getMAppBar().getButtons().get( 2 ).setVisibility( visible );
    }

    @Override
    public void setStarVisibility( int visible )
    {
        getMAppBar().getButtons().get( 3 ).setVisibility( visible );
    }

    @Override
    public void setAppBarBackground( @ColorRes int id )
    {
        getMAppBar().setBackground( id );
    }

    @Override
    public void restoreAppBarLaterTodayButton()
    {
        // Calls setEnableState(false) on button 2, the later-today button.
        getMAppBar().getButtons().get( 2 ).setEnableState( false );
    }

    @Override public void showAddEdit( String id, boolean isVirtual, long selectedTimestamp, boolean hasHiddenChildren )
    {
        // Passes the selected timestamp as "SelectedDate" and opens the editor without the
        // keyboard. Request code 1 comes back through this fragment's result handling.
        ActivityNavigator              navigator =
                ActivityNavigator.Companion.forFragment( this, TaskAEActivity.class );

        navigator.setParameter( "isVirtual", isVirtual );
        navigator.setParameter( "id", id );
        navigator.setParameter( "SelectedDate", selectedTimestamp );
        navigator.setParameter( "ShowKeyboard", false );
        navigator.setParameter( "hasHiddenChildren", hasHiddenChildren );
        navigator.show( 1 );
    }

    public void jumpToday()
    {
        // These three methods forward to the presenter so that other classes can drive the date
        // and picker without holding the presenter.
        getMPresenter().jumpToday();
    }

    public void showDatePicker()
    {
        getMPresenter().showDatePicker();
    }

    public void setOnCancelPicker( DialogInterface.OnCancelListener listener )
    {
        getMPresenter().setOnCancelPicker( listener );
    }
}
