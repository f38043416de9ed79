/*
 * Presenter for the completed-tasks list. On create it sets the title and hides the action button.
 * It registers an empty-state section followed by the completed-tasks section, and supplies a flat
 * TaskAdapter whose item clicks open the view's add/edit screen. Returned results trigger a reload
 * of the presenter and of that section.
 */
package com.evsafen.android.tasks;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evsafen.android.AbstractRecyclerAdapter;
import com.evsafen.android.R;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.presenter.FragmentPresenter;
import com.evsafen.android.sections.AllCompletedTasksSection;

import org.jetbrains.annotations.NotNull;

public class CompletedTasksPresenter extends FragmentPresenter<ICompletedTasksView>
{

    public CompletedTasksPresenter( ICompletedTasksView view )
    {
        super( view );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        getView().setTitle( ResourcesExtensionsKt.getResString( R.string.info_title_completed ) );
        getView().setActionVisible( false );
    }

    @Override
    public void onActionClick()
    {
    }

    @Override
    public void onResult( int requestCode, int resultCode, @Nullable Intent data )
    {
        // Reloads for request code 1 when data came back, or for any request that returned
        // RESULT_OK. For example, code 1 with data but RESULT_CANCELED still reloads, while code 2
        // with RESULT_CANCELED does not.
        if ( ( requestCode == 1 && data != null ) || resultCode == android.app.Activity.RESULT_OK )
        {
            reload();
            // The section registered in createSections is fetched and reloaded along with the
            // presenter.
            AllCompletedTasksSection section = getSectionChecked( AllCompletedTasksSection.class );
            section.reload( true );
        }
    }

    @Override
    public String getTag()
    {
        return CompletedTasksPresenter.class.getSimpleName();
    }

    @Override
    public void createSections()
    {
        super.createSections();
        setSection( createEmptyStateSection() );
        setSection( new AllCompletedTasksSection() );
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @NonNull
    @Override
    public AbstractRecyclerAdapter initAdapter()
    {
        // The lambda drops the date argument, so the add/edit screen gets only the id, virtual
        // flag and hidden-children flag.
        TaskAdapter.OnTaskClick onTaskClick = ( id, isVirtual, date, hasHiddenChildren ) -> getView().showAddEdit( id, isVirtual, hasHiddenChildren );
        TaskAdapter taskAdapter = new TaskAdapter( getMRealm(), true );
        taskAdapter.setListeners( onTaskClick , getMOnMessageClick(), new TaskAdapter.OnReload() {} );
        taskAdapter.setFlat( true );
        return taskAdapter;
    }

    @NotNull
    @Override
    public String initEmptyStateMessage()
    {
        return ResourcesExtensionsKt.getResString( R.string.warning_text_empty_state_completed_tasks );
    }
}
