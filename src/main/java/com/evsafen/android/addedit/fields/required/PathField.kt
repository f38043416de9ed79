/*
 * Shows where a box or task lives as an underlined, clickable path and lets the user pick another
 * box from a dialog. A setData overload must run before the view is created, because onViewCreated
 * reads mTask, parentTask and box to build the first label. getTaskPath walks parent tasks
 * recursively into text such as a box name followed by quoted task titles. Picking a dialog row
 * updates box, reports it through OnChangeListener, redraws the label and then calls the star
 * listener.
 */
package com.evsafen.android.addedit.fields.required

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.RequiredFieldContainer
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.getResString
import com.evsafen.android.models.entities.BoxEntity
import com.evsafen.android.models.entities.IOnChangeListener
import com.evsafen.android.models.entities.TaskEntity
import com.evsafen.android.utils.Utils

import io.realm.Realm

class PathField(private val mRealm: Realm) : RequiredFieldContainer() {


    private var mPathTextView: TextView? = null


    override val mainIcon: Int get() {
        return R.drawable.ic_path_field
    }



    private var mStarOnChangeListener: IOnChangeListener? = null

    private var mTask: TaskEntity? = null

    /**
     * When set, the path comes from this task's chain, and the three-argument setData clears box.
     */
    var parentTask: TaskEntity? = null
        private set

    var box: BoxEntity? = null
        private set






    private var mOnChangeListener: OnChangeListener? = null


    override fun onViewCreated(view: View) {

        mPathTextView = view.findViewById(R.id.path_text)
        mPathTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showChangeBoxDialog()
            }
        })


        // With a task the label shows only its ancestors, because getTaskPath leaves out the
        // starting task's own title.
        var sb = StringBuilder()

        if (mTask == null)
        {
            box?.let {
                sb.append(it.name)
            }
        }
        else
        {
            sb = getTaskPath(sb, mTask, true)
        }


        mPathTextView?.text = Utils.getUnderline(sb)
    }





    override fun onCreateContainer(inflater: LayoutInflater, root: ViewGroup): View {
        return inflater.inflate(R.layout.layout_path, root, false)
    }


    fun setData(box: BoxEntity?): PathField {
        // A null box falls back to the default box, so box is non-null after this overload.
        this.box = box ?: DataStorage.getDefaultBox(mRealm)
        return this
    }



    fun setData(box: BoxEntity?, task: TaskEntity, parentTask: TaskEntity?): PathField {
        mTask = task
        // Without an explicit parent the task's own parent is used, so an existing subtask keeps
        // its place.
        this.parentTask = parentTask ?: mTask?.getParentTask()

        this.box = if (this.parentTask == null)
        {
            box ?: DataStorage.getDefaultBox(mRealm)
        }
        else
        {
            null
        }

        return this
    }




    fun setOnChangeListener(listener: OnChangeListener): PathField {
        this.mOnChangeListener = listener
        return this
    }

    fun saveBox(box: BoxEntity?)
    {
        this.box = box
    }

    interface OnChangeListener {
        fun onParentChanged(box: BoxEntity?)
    }

    /**
     * Recurses up to the root first and appends on the way back. The root contributes a box name,
     * and each level except the first call appends its quoted title. Example: task T with
     * parentTask P, where P has no parent and effective box Home, gives Home > "P".
     */
    fun getTaskPath(builder: StringBuilder, task: TaskEntity?, firstCall: Boolean): StringBuilder
    {
        val parentTask = parentTask
        val box = box

        // On the first call a set parentTask replaces the task's own parent, so a newly chosen
        // parent drives the path.
        val sb = if (parentTask != null && task != parentTask && firstCall)
        {
            getTaskPath(builder, parentTask, false)
        }
        else if (task?.getParentTask() != null)
        {
            val pt = task.getParentTask()
            getTaskPath(builder, pt, false)
        }
        else
        {
            // The box field names the root only for a parentless task on the first call; otherwise
            // the root's effective box or the default box is used.
            if (parentTask == null && box != null && firstCall)
            {
                builder.append(box.name)
            }
            else
            {
                builder.append(task?.effectiveBox?.name ?: DataStorage.getDefaultBox(mRealm).name)
            }
        }

        if (!firstCall)
        {
            sb.append(" > ")
                    .append('"')
                    .append(task?.title)
                    .append('"')
        }

        return sb
    }





    fun showChangeBoxDialog() {

        val c = mContext?.get() ?: return

        var parentTask = parentTask

        val adapter = ArrayAdapter<String>(c, R.layout.layout_select_dialog_text)
        val boxes = DataStorage.getAllBoxes(mRealm)
        val parents = ArrayList<Parent>()

        // adapter and parents grow in the same order, so a dialog row index maps directly to its
        // Parent.
        boxes.forEach {


            // The box holding parentTask is labelled with the full task path instead of its bare
            // name.
            if (parentTask != null && DataStorage.findBox(mRealm, parentTask)!!.id() == it.id())
            {
                adapter.add(getTaskPath(StringBuilder(), mTask, true).toString())
                parents.add(Parent(it.id(), it.name, true))
            }
            else
            {
                adapter.add(StringBuilder(it.name).toString())
                parents.add(Parent(it.id(), it.name, true))
            }

        }





        // One listener handles both the cancel button and the rows, telling them apart by the
        // which value.
        val clickListener = getSelectPathDialogClickListener(parents)

        val builder = AlertDialog.Builder(c)
        builder.setTitle(R.string.info_action_select_path)
        builder.setNegativeButton(getResString(R.string.info_action_cancel), clickListener)
        builder.setAdapter(adapter, clickListener)
        builder.show()

    }

    fun getSelectPathDialogClickListener(parents: MutableList<Parent>): (DialogInterface, Int) -> Unit {
        return { dialog, which ->
            if (which != DialogInterface.BUTTON_NEGATIVE)
            {
                val parent = parents[which]
                mOnChangeListener?.let {
                    // box changes here only when an OnChangeListener is set.
                    box = DataStorage.getBoxById(mRealm, parent.mId)
                    it.onParentChanged(box)
                }


                // Rebuilt with the same rule as the dialog rows, so the label matches the chosen
                // row.
                val mParentPathBuilder = StringBuilder()
                if (parentTask != null && DataStorage.findBox(mRealm, parentTask!!)!!.id() == parent.mId)
                {
                    mParentPathBuilder.append(getTaskPath(StringBuilder(), mTask, true).toString())
                }
                else
                {
                    mParentPathBuilder.append(StringBuilder(parent.mName).toString())
                }
                mPathTextView?.text = Utils.getUnderline(mParentPathBuilder)
                mStarOnChangeListener?.onChange()
            }
        }
    }



    fun setStarOnChangeListener(starOnChangeListener: IOnChangeListener) {
        this.mStarOnChangeListener = starOnChangeListener
    }

    data class Parent(internal var mId: String, internal var mName: String, internal var mIsBox: Boolean)
}
