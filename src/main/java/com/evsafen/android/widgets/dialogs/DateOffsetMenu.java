/*
 * Shows a menu of day offsets as a dialog fragment and reports the chosen number through
 * HideUntilDueDateListener. The show() inherited from BlockDialogFragment keeps a second copy from
 * opening. ButterKnife.bind in onCreateView wires each button to its handler, which passes its
 * fixed offset to the listener and then dismisses, letting onDestroyView lift the block.
 */
package com.evsafen.android.widgets.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evsafen.android.R;

public class DateOffsetMenu extends BlockDialogFragment  {
    /**
     * The click handlers do not null-check this, so setListener must run before any button can be
     * pressed.
     */
    public HideUntilDueDateListener mListener;

    public interface HideUntilDueDateListener {
        void onSet(int newOffset);
    }

    public void setListener(HideUntilDueDateListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment adds the returned view to its dialog itself.
        View view = inflater.inflate(R.layout.dialog_date_offset, container, false);
        ButterKnife.bind(this, view);

        getDialog().setTitle(R.string.info_title_date_offset);

        return view;
    }

    @OnClick(R.id.date_offset_0)
    public void onDateOffset0Click() {
        // Listener first, then dismiss(); every offset handler keeps this order.
        mListener.onSet(0);
        dismiss();
    }

    @OnClick(R.id.date_offset_1)
    public void onDateOffset1Click() {
        mListener.onSet(1);
        dismiss();
    }

    @OnClick(R.id.date_offset_2)
    public void onDateOffset2Click() {
        mListener.onSet(2);
        dismiss();
    }

    @OnClick(R.id.date_offset_3)
    public void onDateOffset3Click() {
        mListener.onSet(3);
        dismiss();
    }

    @OnClick(R.id.date_offset_4)
    public void onDateOffset4Click() {
        mListener.onSet(4);
        dismiss();
    }

    @OnClick(R.id.date_offset_5)
    public void onDateOffset5Click() {
        mListener.onSet(5);
        dismiss();
    }

    @OnClick(R.id.date_offset_6)
    public void onDateOffset6Click() {
        mListener.onSet(6);
        dismiss();
    }

    @OnClick(R.id.date_offset_7)
    public void onDateOffset7Click() {
        mListener.onSet(7);
        dismiss();
    }

    /**
     * After 7 the choices jump to 14, 21, 30, 60 and 90 days.
     */
    @OnClick(R.id.date_offset_14)
    public void onDateOffset14Click() {
        mListener.onSet(14);
        dismiss();
    }

    @OnClick(R.id.date_offset_21)
    public void onDateOffset21Click() {
        mListener.onSet(21);
        dismiss();
    }

    @OnClick(R.id.date_offset_30)
    public void onDateOffset30Click() {
        mListener.onSet(30);
        dismiss();
    }

    @OnClick(R.id.date_offset_60)
    public void onDateOffset60Click() {
        mListener.onSet(60);
        dismiss();
    }

    @OnClick(R.id.date_offset_90)
    public void onDateOffset90Click() {
        mListener.onSet(90);
        dismiss();
    }
}
